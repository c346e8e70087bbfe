/*
 * Each form runs DataStore.query; query turns each row into an object whose properties are the
 * field names or aliases, and queryOne keeps the first or null.
 */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform: flat queries over the stand-in's {@link DataStore}. The fields are a
 * comma list of dotted paths, each with an optional "as alias".
 */
public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return DataStore.query(entity, fields, filters, orderBy);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        DynamicObjectType type = new DynamicObjectType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        try (DataSet dataSet = DataStore.query(entity, fields, filters, orderBy)) {
            String[] names = dataSet.getRowMeta().getFieldNames();
            for (Row row : dataSet) {
                DynamicObject flat = rows.addNew();
                for (int i = 0; i < names.length; i++) {
                    flat.set(names[i], row.get(i));
                }
            }
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
