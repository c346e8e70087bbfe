package kd.scmc.im.cal.business.bizgroup;

import java.util.Set;

/**
 * 业务成组记录完成状态
 */
public class BizGroupRecordCompletedHelper {

    public static void setBizGroupCompleted(Set<Long> billIds, Set<Long> trueEntryIds, Set<Long> falseEntryIds) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static void setBizGroupCompleted4Chargeoff(Set<Long> trueBillIds, Set<Long> falseBillIds) {
        throw new UnsupportedOperationException("issue 4");
    }
}
