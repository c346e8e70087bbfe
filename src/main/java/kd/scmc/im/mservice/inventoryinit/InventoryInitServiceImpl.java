/*
 * Exposes inventory initialization operations: setting the organization warehouse setup date,
 * running initialization for one organization and warehouse, and running it in batch. Each method
 * turns its string inputs into a date, long ids or a parsed JSON map. It then hands them to
 * OrgWarehouseSetupHelper or InitExecHelper and returns the helper's JSON result.
 */
package kd.scmc.im.mservice.inventoryinit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scmc.im.business.helper.InitExecHelper;
import kd.scmc.im.business.helper.OrgWarehouseSetupHelper;
import kd.scmc.im.mservice.api.inventoryinit.InventoryInitService;

public class InventoryInitServiceImpl implements InventoryInitService {

    @Override
    public JSONObject setOrgWarehouseSetup(String setupDate, String idsString) {
        JSONObject result = new JSONObject();
        Date setupDateTime;
        try {
            // getDateInstance uses the default locale's default date style, so the accepted text
            // format depends on the JVM locale.
            setupDateTime = DateFormat.getDateInstance().parse(setupDate);
        } catch (ParseException e) {
            // A parse failure is reported in the result object with isSuccess false rather than
            // thrown.
            result.put("errorMessage", String.format(
                ResManager.loadKDString("启用日期格式错误：%s。", "InitServiceImpl_0", "scmc-im-mservice"),
                e.getMessage()));
            result.put("isSuccess", Boolean.FALSE);
            return result;
        }

        result = OrgWarehouseSetupHelper.setOrgWarehouseSetup(setupDateTime, idsString);

        return result;
    }

    @Override
    public JSONObject initExecute(String orgId, String whsId, String execId, String executeType) {

        // Long.parseLong throws NumberFormatException for a null or non-numeric org or warehouse
        // id.
        return InitExecHelper.initExecute(Long.parseLong(orgId), Long.parseLong(whsId), execId, executeType);
    }

    public JSONArray batchInitExecute(String orgIdWhsIdMapStr, String execId, String executeType){
        // A null or empty string yields an empty array without calling the helper.
        if(StringUtils.isEmpty(orgIdWhsIdMapStr)) {
            return new JSONArray();
        }
        // The cast is unchecked; the string must parse to a JSON object whose values are lists, or
        // the helper will fail when it reads them.
        Map<String, List<String>> orgIdWhsIdMap = (Map<String, List<String>>) JSON.parse(orgIdWhsIdMapStr);

        return InitExecHelper.batchInitExecute(orgIdWhsIdMap, execId, executeType);
    }

}
