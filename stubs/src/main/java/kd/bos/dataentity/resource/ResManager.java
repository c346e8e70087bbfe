package kd.bos.dataentity.resource;

/**
 * Stand-in for the platform: multi-language texts. It gives the text itself, "{0}"… filled from
 * the parameters.
 */
public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... params) {
        String result = text;
        for (int i = 0; params != null && i < params.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(params[i]));
        }
        return result;
    }
}
