/*
 * Joins text with each argument's string form in order; append("No.", {1, null}) gives "No.1null".
 */
package kd.scmc.im.utils;

/**
 * 字符串工具
 */
public class IMStringUtils {

    /**
     * 在文本后依次拼接参数
     */
    public static String append(String text, Object[] args) {
        StringBuilder sb = new StringBuilder(text);
        for (Object arg : args) {
            sb.append(arg);
        }
        return sb.toString();
    }
}
