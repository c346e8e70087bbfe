package kd.bos.dataentity.utils;

/**
 * Stand-in for the platform: string checks.
 */
public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isNotBlank(String text) {
        return text != null && !text.trim().isEmpty();
    }
}
