package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/**
 * Stand-in for the platform: JSON text to an object of a class.
 */
public class SerializationUtils {

    public static <T> T fromJsonString(String json, Class<T> type) {
        return json == null || json.isEmpty() ? null : JSON.parseObject(json, type);
    }
}
