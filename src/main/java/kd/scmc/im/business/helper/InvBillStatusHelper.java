package kd.scmc.im.business.helper;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 库存单据状态检查
 */
public class InvBillStatusHelper {

    public static Map<String, String> getUnAuditBill(Long ownerID, Date beginDate, Date endDate) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static Map<String, Set<Long>> checkBizBillStatus(Map<String, Object> queryInfo) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static Map<String, Set<Long>> checkBillSettleStatus(Map<String, Object> queryInfo) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static Map<Long, Map<String, Object>> chechOsPurinBill(Date startDate, Date endDate, List<Long> onwerIds, int top) {
        throw new UnsupportedOperationException("issue 3");
    }
}
