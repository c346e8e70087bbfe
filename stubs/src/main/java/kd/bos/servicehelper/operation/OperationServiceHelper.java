package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.DataStore;

/**
 * Stand-in for the platform: runs the "save" and "delete" operations on the stand-in's
 * {@link DataStore}. No validator runs, so both succeed.
 */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String operation, String entity, DynamicObject[] objects, OperateOption option) {
        for (DynamicObject object : objects) {
            if ("save".equals(operation)) {
                DataStore.save(object);
            } else if ("delete".equals(operation)) {
                DataStore.delete(entity, object.getPkValue());
            } else {
                throw new UnsupportedOperationException("operation not in the stand-in: " + operation);
            }
        }
        return new OperationResult();
    }
}
