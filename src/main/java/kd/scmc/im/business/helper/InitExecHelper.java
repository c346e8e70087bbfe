/*
 * Finishes or reverses a warehouse's initialisation by setting isfinishinit on its
 * im_warehousesetup record and stamping the execution id. Each call returns a JSON object with
 * isSuccess and, when refused, errorMessage. Nothing is saved when the setup is missing, has no
 * start date, or is already in the requested state. The batch method runs the single method for
 * each org and warehouse pair and collects the results.
 */
package kd.scmc.im.business.helper;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 仓库结束初始化/反结束初始化
 */
public class InitExecHelper {

    /**
     * Any executeType other than "finish", including null, is treated as a reversal.
     */
    private static final String FINISH = "finish";

    /**
     * 结束（finish）或反结束（unfinish）组织下仓库的初始化
     *
     * @return isSuccess：是否执行；errorMessage：不能执行的原因
     */
    public static JSONObject initExecute(long orgId, long whsId, String execId, String executeType) {
        JSONObject result = new JSONObject();
        QFilter filter = new QFilter("org", "=", orgId).and("warehouse", "=", whsId);
        DynamicObject setup = BusinessDataServiceHelper.loadSingle("im_warehousesetup", "id,warehouse,startdate,isfinishinit,execid",
                filter.toArray());
        if (setup == null) {
            return fail(result, ResManager.loadKDString("组织{0}的仓库{1}没有仓库设置。", "InitExecHelper_0", "scmc-im-business",
                    orgId, whsId));
        }
        String warehouseName = setup.getString("warehouse.name");
        if (setup.getDate("startdate") == null) {
            return fail(result, ResManager.loadKDString("仓库{0}未设置启用日期。", "InitExecHelper_1", "scmc-im-business",
                    warehouseName));
        }
        boolean isFinish = FINISH.equals(executeType);
        // A request for the state the setup already has is refused; for example, finish on a
        // finished warehouse gets the "already finished" message.
        if (setup.getBoolean("isfinishinit") == isFinish) {
            String message = isFinish ? ResManager.loadKDString("仓库{0}已结束初始化。", "InitExecHelper_2", "scmc-im-business", warehouseName)
                    : ResManager.loadKDString("仓库{0}未结束初始化。", "InitExecHelper_3", "scmc-im-business", warehouseName);
            return fail(result, message);
        }

        setup.set("isfinishinit", isFinish);
        setup.set("execid", execId);
        SaveServiceHelper.save(new DynamicObject[]{setup});
        result.put("isSuccess", Boolean.TRUE);
        return result;
    }

    /**
     * 按组织及其仓库逐个执行，返回每个仓库的执行结果
     */
    public static JSONArray batchInitExecute(Map<String, List<String>> orgIdWhsIdMap, String execId, String executeType) {
        JSONArray results = new JSONArray();
        for (Map.Entry<String, List<String>> orgWhs : orgIdWhsIdMap.entrySet()) {
            // Org and warehouse ids must be numeric strings; otherwise NumberFormatException stops
            // the batch partway, after earlier warehouses were already saved.
            long orgId = Long.parseLong(orgWhs.getKey());
            // 仓库id可能是字符串也可能是数字
            for (Object whsId : orgWhs.getValue()) {
                // One result is added per warehouse id, in map iteration order. The results carry
                // no org or warehouse id, so callers can only match them by position.
                results.add(initExecute(orgId, Long.parseLong(String.valueOf(whsId)), execId, executeType));
            }
        }
        return results;
    }

    /**
     * Writes isSuccess false and the message into the given object and returns it, so each check
     * can return in one step.
     */
    private static JSONObject fail(JSONObject result, String message) {
        result.put("isSuccess", Boolean.FALSE);
        result.put("errorMessage", message);
        return result;
    }
}
