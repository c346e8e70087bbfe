/*
 * Each method reads DataStore, by pk through get or by filters through find, so the cache-named
 * methods read the store directly, and the map forms key objects by pk in find order.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform: loads whole entity objects from the stand-in's {@link DataStore}.
 * Every load returns copies; the selected fields are not narrowed.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return DataStore.get(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> found = DataStore.find(entity, filters, null);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, fields, filters);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return DataStore.find(entity, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        return loadFromCache(entity, fields, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters, String orderBy) {
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        for (DynamicObject object : DataStore.find(entity, filters, orderBy)) {
            objects.put(object.getPkValue(), object);
        }
        return objects;
    }
}
