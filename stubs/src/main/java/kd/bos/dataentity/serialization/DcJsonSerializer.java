package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.param.ParamDcBinder;

/**
 * Stand-in for the platform: an entity object to and from JSON. An object is a map with its type
 * name under "_Type_", a collection a list of such maps (their type is the collection's name).
 */
public class DcJsonSerializer {

    private static final String TYPE = "_Type_";

    private final ParamDcBinder binder;

    public DcJsonSerializer(ParamDcBinder binder) {
        this.binder = binder;
    }

    public void setCallUpdateFuncWhenCreated(boolean callUpdateFunc) {
    }

    public String serializeToString(Object object, Object defaultObject) {
        return JSON.toJSONString(toMap((DynamicObject) object));
    }

    public Object deserializeFromString(String json, Object defaultObject) {
        return toObject(JSON.parseObject(json), binder.getType().getName());
    }

    private static Map<String, Object> toMap(DynamicObject object) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(TYPE, object.getDataEntityType().getName());
        for (Map.Entry<String, Object> value : object.getValues().entrySet()) {
            Object item = value.getValue();
            if (item instanceof DynamicObject) {
                item = toMap((DynamicObject) item);
            } else if (item instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) item) {
                    rows.add(toMap(row));
                }
                item = rows;
            }
            map.put(value.getKey(), item);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject toObject(Map<String, Object> map, String typeName) {
        Object type = map.get(TYPE);
        DynamicObject object = new DynamicObject(new DynamicObjectType(type == null ? typeName : type.toString()));
        for (Map.Entry<String, Object> value : map.entrySet()) {
            Object item = value.getValue();
            if (TYPE.equals(value.getKey())) {
                continue;
            }
            if (item instanceof Map) {
                item = toObject((Map<String, Object>) item, value.getKey());
            } else if (item instanceof List) {
                DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(value.getKey()), object);
                for (Object row : (List<Object>) item) {
                    rows.add(toObject((Map<String, Object>) row, value.getKey()));
                }
                item = rows;
            }
            object.set(value.getKey(), item);
        }
        return object;
    }
}
