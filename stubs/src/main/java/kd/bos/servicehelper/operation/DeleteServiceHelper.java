package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

/**
 * Stand-in for the platform: deletes the entity objects that match filters.
 */
public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject object : DataStore.find(entity, filters, null)) {
            DataStore.delete(entity, object.getPkValue());
            count++;
        }
        return count;
    }
}
