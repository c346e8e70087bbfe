package kd.scmc.im.business.balanceinv;

import java.util.Map;

/**
 * 库存结算日志
 */
public class BalanceInvExecuteHelper {

    public static Long createBalanceInvLog(Map<String, Object> param) {
        throw new UnsupportedOperationException("issue 3");
    }
}
