/*
 * Exposes inventory balancing as a service. createBalanceInvLog hands the parameter map to
 * BalanceInvExecuteHelper and returns the log id it produces. balanceInventory unpacks its map and
 * runs a new BalanceInvStepExecutor.
 */
package kd.scmc.im.mservice.balanceinv;

import java.util.Map;

import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;
import kd.scmc.im.business.balanceinv.BalanceInvStepExecutor;
import kd.scmc.im.mservice.api.balanceinv.IBalanceInventoryService;

/**
 * 库存结算服务类
 *
 */
public class BalanceInventoryServiceImpl implements IBalanceInventoryService {
	
	/**
	 * 创建库存结算日志
	 * 
	 * @param param 结算日志参数
	 */
	@Override
	public Long createBalanceInvLog(Map<String,Object> param) { 
		return BalanceInvExecuteHelper.createBalanceInvLog(param);// 创建结算日志记录
	}
	
	/**
	 * 执行结算
	 * 
	 * @param balanceParamMap 结算参数：entryIds 结算单据分录数组，entityNum 结算单据实体编号，
	 *   balanceOrgId 执行结算组织，balanceLogId 结算日志ID
	 */
	@Override
	public void balanceInventory(Map<String,Object> balanceParamMap) { 
		// The casts require these exact types in the map: a value of another type throws
		// ClassCastException, and a missing key passes null on to the executor.
		Object[] entryIds = (Object[])balanceParamMap.get("entryIds");
		String entityNum = (String)balanceParamMap.get("entityNum");
		Long balanceOrgId = (Long)balanceParamMap.get("balanceOrgId");// 执行结算组织
		Long balanceLogId = (Long)balanceParamMap.get("balanceLogId");// 结算日志ID
		// A new executor is created on every call, so no executor state carries over between
		// balancing runs.
		BalanceInvStepExecutor executor = new BalanceInvStepExecutor();
		executor.execute(entityNum, entryIds, balanceOrgId, balanceLogId); 
	}
	
}
