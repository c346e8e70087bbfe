/*
 * Sets the org warehouse setup date for a string of ids and runs initialization; both return JSON
 * results.
 */
package kd.scmc.im.mservice.api.inventoryinit;

import com.alibaba.fastjson.JSONObject;

/**
 * 库存初始化服务
 */
public interface InventoryInitService {

    JSONObject setOrgWarehouseSetup(String setupDate, String idsString);

    JSONObject initExecute(String orgId, String whsId, String execId, String executeType);
}
