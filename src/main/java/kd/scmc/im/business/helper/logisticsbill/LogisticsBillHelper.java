/*
 * Reports whether a bill has at least one entry flagged logisticsbill, stopping at the first one;
 * a bill with no entries gives false.
 */
package kd.scmc.im.business.helper.logisticsbill;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 物流单据工具
 */
public class LogisticsBillHelper {

    /**
     * @return 是否有分录为物流单据
     */
    public static boolean isLogisticsBill(DynamicObject bill) {
        for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
            if (entry.getBoolean("logisticsbill")) {
                return true;
            }
        }
        return false;
    }
}
