package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the platform: an entity object of a named type, its values kept in a map.
 * A name may be a dotted path ("org.id"); "x_id" falls back to the pk of x; a missing entry
 * (a name ending in "entry" or "entity", but not "billentity", which names a form) is created
 * empty on first read.
 */
public class DynamicObject {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The stand-in's own view of the values, for the store, the query and the serializer. */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            return "id".equals(rest) ? head : null;
        }
        if (values.containsKey(name)) {
            return values.get(name);
        }
        if (name.endsWith("_id")) {
            Object ref = get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        if (name.endsWith("entry") || name.endsWith("entity") && !name.endsWith("billentity")) {
            return getDynamicObjectCollection(name);
        }
        // A name with no value gives null in this stub, while the platform's DynamicObject throws
        // when the name is not a property of its type.
        return null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value) || "true".equalsIgnoreCase(value.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name), this);
        values.put(name, rows);
        return rows;
    }

    /** A deep copy: entries and referenced objects are copied too. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> value : values.entrySet()) {
            copy.values.put(value.getKey(), copyValue(value.getValue(), copy));
        }
        return copy;
    }

    private static Object copyValue(Object value, DynamicObject parent) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).copy();
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), parent);
            for (DynamicObject row : rows) {
                copy.add(row.copy());
            }
            return copy;
        }
        return value;
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
