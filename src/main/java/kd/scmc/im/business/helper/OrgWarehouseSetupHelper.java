/*
 * Sets the start date on a batch of im_warehousesetup records given as comma-separated ids,
 * skipping any setup whose initialisation has finished. The others are saved together. The JSON
 * result reports success only when none was skipped, and it joins the skipped warehouse names in
 * the error message.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 仓库启用日期设置
 */
public class OrgWarehouseSetupHelper {

    private static final String WAREHOUSE_SETUP = "im_warehousesetup";

    /**
     * 设置仓库的启用日期，已结束初始化的仓库不修改
     *
     * @param setupDate 启用日期
     * @param idsString 逗号分隔的仓库设置id
     * @return isSuccess：没有仓库被拒绝；errorMessage：被拒绝的仓库
     */
    public static JSONObject setOrgWarehouseSetup(Date setupDate, String idsString) {
        List<Long> ids = new ArrayList<>(16);
        // Each part is trimmed; an empty or non-numeric part, as in "1,,2", throws
        // NumberFormatException before anything is loaded or saved.
        for (String id : idsString.split(",")) {
            ids.add(Long.parseLong(id.trim()));
        }

        // Ids with no record simply do not appear and do not make isSuccess false.
        DynamicObject[] setups = BusinessDataServiceHelper.load(WAREHOUSE_SETUP, "id,warehouse,startdate,isfinishinit",
                new QFilter("id", "in", ids).toArray());
        List<DynamicObject> updateSetups = new ArrayList<>(setups.length);
        List<String> finishedWarehouses = new ArrayList<>(16);
        for (DynamicObject setup : setups) {
            // 已结束初始化的仓库不允许修改启用日期
            if (setup.getBoolean("isfinishinit")) {
                finishedWarehouses.add(setup.getString("warehouse.name"));
                continue;
            }
            setup.set("startdate", setupDate);
            updateSetups.add(setup);
        }
        // The save runs even when some setups are rejected, so a false isSuccess can still mean
        // the other setups were updated.
        SaveServiceHelper.save(updateSetups.toArray(new DynamicObject[0]));

        JSONObject result = new JSONObject();
        result.put("isSuccess", finishedWarehouses.isEmpty());
        if (!finishedWarehouses.isEmpty()) {
            result.put("errorMessage", ResManager.loadKDString("仓库{0}已结束初始化，不能修改启用日期。", "OrgWarehouseSetupHelper_0",
                    "scmc-im-business", String.join("，", finishedWarehouses)));
        }
        return result;
    }
}
