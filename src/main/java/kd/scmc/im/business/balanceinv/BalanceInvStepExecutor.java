package kd.scmc.im.business.balanceinv;

/**
 * 库存结算执行
 */
public class BalanceInvStepExecutor {

    public void execute(String entityNum, Object[] entryIds, Long balanceOrgId, Long balanceLogId) {
        throw new UnsupportedOperationException("issue 3");
    }
}
