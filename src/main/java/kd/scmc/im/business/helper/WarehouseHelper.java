/*
 * Lists the warehouse ids of im_warehousesetup records in the given orgs whose initialisation has
 * finished.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 仓库工具
 */
public class WarehouseHelper {

    /**
     * @return 组织下已结束初始化的仓库id
     */
    public static List<Long> getAllFinishInitWarehouseIDsByOrgIds(List<Long> orgIds) {
        // No de-duplication is done, so a warehouse with finished setups in two of the orgs
        // appears once per setup.
        QFilter filter = new QFilter("org", "in", orgIds).and("isfinishinit", "=", Boolean.TRUE);
        DynamicObjectCollection setups = QueryServiceHelper.query("im_warehousesetup", "warehouse", filter.toArray());
        List<Long> warehouseIds = new ArrayList<>(setups.size());
        for (DynamicObject setup : setups) {
            warehouseIds.add(setup.getLong("warehouse"));
        }
        return warehouseIds;
    }
}
