package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;

/**
 * Stand-in for the platform: app parameters, kept in memory per app, org and key.
 * {@link #saveAppParameter} is how a host (a test, the example) sets one.
 */
public class SystemParamServiceHelper {

    private static final Map<String, Object> PARAMETERS = new ConcurrentHashMap<>();

    private static String key(AppParam appParam, String name) {
        return appParam.getAppId() + "/" + appParam.getOrgId() + "/" + name;
    }

    public static void saveAppParameter(AppParam appParam, String name, Object value) {
        PARAMETERS.put(key(appParam, name), value);
    }

    public static Object loadAppParameterFromCache(AppParam appParam, String name) {
        return PARAMETERS.get(key(appParam, name));
    }
}
