/*
 * Creates a balance log and returns its id, and balances inventory as described by a parameter
 * map.
 */
package kd.scmc.im.mservice.api.balanceinv;

import java.util.Map;

/**
 * 库存结算服务
 */
public interface IBalanceInventoryService {

    Long createBalanceInvLog(Map<String, Object> param);

    void balanceInventory(Map<String, Object> balanceParamMap);
}
