/*
 * save returns the passed objects, which now hold their assigned ids.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

/**
 * Stand-in for the platform: writes entity objects to the stand-in's {@link DataStore}.
 */
public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        Object[] saved = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            DataStore.save(objects[i]);
            saved[i] = objects[i];
        }
        return saved;
    }

    public static void update(DynamicObject object) {
        DataStore.save(object);
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }
}
