package kd.bos.kdtx.common;

import java.util.HashMap;

/**
 * Stand-in for the platform: the parameter of a distributed-transaction service.
 */
public class CommonParam extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public long getLong(String key) {
        Object value = get(key);
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value));
    }
}
