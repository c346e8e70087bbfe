package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Stand-in for the platform: one row of a {@link DataSet}, read by field name (case-insensitive)
 * or by 0-based index. Numbers convert freely; a null value stays null, but a null Boolean is false.
 */
public class Row {

    private final RowMeta meta;

    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String name) {
        int index = meta.indexOf(name);
        if (index < 0) {
            throw new IllegalArgumentException("no field " + name + " in the data set");
        }
        return values[index];
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public Long getLong(int index) {
        return toLong(get(index));
    }

    public Long getLong(String name) {
        return toLong(get(name));
    }

    public Integer getInteger(String name) {
        Long value = toLong(get(name));
        return value == null ? null : value.intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }

    public Boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    private static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }
}
