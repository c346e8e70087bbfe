package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDException;

/**
 * Stand-in for the platform: calls a service of an app by name. Each app has a ServiceFactory
 * whose static getService(name) makes the service; the method is found by name and argument
 * count. scm/im is this module; the others are the replacements in stubs/.
 */
public class DispatchServiceHelper {

    private static final Map<String, String> FACTORIES = new HashMap<>();

    static {
        FACTORIES.put("scm/im", "kd.scmc.im.mservice.ServiceFactory");
        FACTORIES.put("scm/pur", "stub.pur.ServiceFactory");
        FACTORIES.put("fi/ap", "stub.ap.ServiceFactory");
        FACTORIES.put("fi/ar", "stub.ar.ServiceFactory");
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        String factory = FACTORIES.get(cloud + "/" + app);
        if (factory == null) {
            throw new KDException("no service factory for " + cloud + "/" + app);
        }
        try {
            Object target = Class.forName(factory).getMethod("getService", String.class).invoke(null, service);
            if (target == null) {
                throw new KDException("no service " + service + " in " + cloud + "/" + app);
            }
            for (Method candidate : target.getClass().getMethods()) {
                if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                    return candidate.invoke(target, args);
                }
            }
            throw new KDException("no method " + method + " in service " + service);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new KDException(String.valueOf(e.getCause()));
        } catch (ReflectiveOperationException e) {
            throw new KDException(e.toString());
        }
    }
}
