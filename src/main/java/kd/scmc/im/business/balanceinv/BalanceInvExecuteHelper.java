/*
 * Creates one settlement log record from a map of field values and saves it, returning its id so
 * that later steps, such as BalanceInvStepExecutor, can close it.
 */
package kd.scmc.im.business.balanceinv;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 库存结算日志
 */
public class BalanceInvExecuteHelper {

    /**
     * 按参数的字段值新建结算日志，状态为"A"（执行中）
     *
     * @return 结算日志id
     */
    public static Long createBalanceInvLog(Map<String, Object> param) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("im_balanceinvlog");
        for (Map.Entry<String, Object> value : param.entrySet()) {
            log.set(value.getKey(), value.getValue());
        }
        // Status is set after the map is copied, so a "status" key in param cannot override "A".
        log.set("status", "A");
        SaveServiceHelper.save(new DynamicObject[]{log});
        return log.getLong("id");
    }
}
