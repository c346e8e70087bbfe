package kd.scmc.im.mservice;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The tests' data: objects put into the platform stand-in, and calls made the way the platform makes them.
 */
public final class TestData {

    private TestData() {
    }

    public static void reset() {
        DataStore.clear();
    }

    /** A new object of the entity with the given name/value pairs set. */
    public static DynamicObject obj(String entity, Object... nameValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            object.set((String) nameValues[i], nameValues[i + 1]);
        }
        return object;
    }

    /** As {@link #obj}, then saved; the object has its id. */
    public static DynamicObject save(String entity, Object... nameValues) {
        DynamicObject object = obj(entity, nameValues);
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    /** Calls a service of this module by name, as the platform does. */
    public static Object invoke(String service, String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("scm", "im", service, method, args);
    }

    public static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
