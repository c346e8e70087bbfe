package kd.bos.util;

/**
 * Stand-in for the platform: string checks.
 */
public class StringUtils {

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }
}
