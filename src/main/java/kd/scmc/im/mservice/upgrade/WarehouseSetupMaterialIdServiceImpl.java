/*
 * Fills fmaterialmasterid in the material default warehouse table and the warehouse setup material
 * entry table from the master id of each row's material inventory info record.
 * beforeExecuteSqlWithResult scans each table on the scm route, grouping row ids by material id
 * into its own map. It hands each batch to upgradeMatDef, which looks up master ids on the sys
 * route and runs batched updates. A batch is flushed once 1000 row ids are collected, and
 * leftovers from both scans are flushed after the second scan ends, all under one new transaction
 * handle.
 */
package kd.scmc.im.mservice.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * @Description 按物料库存信息回写物料默认仓库及仓库设置物料分录的物料主档id
 */
public class WarehouseSetupMaterialIdServiceImpl implements IUpgradeService {
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Material id to the fid values of t_im_materdefaultwh rows that reference it.
        Map<Long, Set<Long>> matDefMap = new HashMap<>(16);
        // Material id to the fentryid values of t_im_warehousesetup_mater entries that reference
        // it.
        Map<Long, Set<Long>> warHSetMatMap = new HashMap<>(16);
        DBRoute scmRoute = new DBRoute("scm");
        // Both queries skip rows whose material id is 0 or below.
        String selectMatDefSql = "select fid, fmaterialid  from t_im_materdefaultwh where fmaterialid > 0 ";
        String selectwarehouseSetupSql = "select  fentryid,fmaterialid  from t_im_warehousesetup_mater where fmaterialid > 0 ";
        DBRoute sysRoute = new DBRoute("sys");
        // upgradeMatDef completes this with an IN list of material ids.
        String selectMatSql = "select fid,fmasterid from t_bd_materialinvinfo where fid in ";
        // requiresNew opens a new transaction for the reads and updates, and the handle closes
        // when the block ends.
        try (TXHandle ignored = TX.requiresNew(this.getClass().getName())) {
            try (DataSet matDefData = DB.queryDataSet(this.getClass().getName(), scmRoute,
                selectMatDefSql)) {
                Set<Long> updIds = new HashSet<>(1024);
                for (Row row : matDefData) {
                    Long materialId = row.getLong("fmaterialid");
                    Long id = row.getLong("fid");
                    Set<Long> ids = matDefMap.get(materialId);
                    if (ids == null) {
                        ids = new HashSet<>(16);
                        matDefMap.put(materialId, ids);
                    }
                    ids.add(id);
                    updIds.add(id);
                    // Counting row ids rather than materials caps each batch at 1000 rows; the IN
                    // list then holds one value per distinct material, e.g. 1000 rows over 40
                    // materials give 40 values.
                    if (updIds.size() >= 1000) {
                        // Only matDefMap is passed, so this call writes t_im_materdefaultwh alone;
                        // both collections are cleared so the next batch starts empty.
                        this.upgradeMatDef(scmRoute, sysRoute, selectMatSql, matDefMap.keySet(), matDefMap, null);
                        matDefMap.clear();
                        updIds.clear();
                    }
                }
            }
            try (DataSet warehouseSetupData = DB.queryDataSet(this.getClass().getName(), scmRoute,
                selectwarehouseSetupSql)) {
                Set<Long> updEntryIds = new HashSet<>(1024);
                for (Row row : warehouseSetupData) {
                    Long materialId = row.getLong("fmaterialid");
                    Long entryId = row.getLong("fentryid");
                    Set<Long> entryIds = warHSetMatMap.get(materialId);
                    if (entryIds == null) {
                        entryIds = new HashSet<>(16);
                        warHSetMatMap.put(materialId, entryIds);
                    }
                    entryIds.add(entryId);
                    updEntryIds.add(entryId);
                    if (updEntryIds.size() >= 1000) {
                        // Only warHSetMatMap is passed, so this call writes
                        // t_im_warehousesetup_mater alone.
                        this.upgradeMatDef(scmRoute, sysRoute, selectMatSql, warHSetMatMap.keySet(), null, warHSetMatMap);
                        updEntryIds.clear();
                        warHSetMatMap.clear();
                    }
                }
            }

            // Leftover batches under 1000 from either scan are flushed only here, after both
            // scans; empty maps are skipped, so upgradeMatDef never receives an empty id set.
            if (!matDefMap.isEmpty()) {
                this.upgradeMatDef(scmRoute, sysRoute, selectMatSql, matDefMap.keySet(), matDefMap, null);
            }
            if (!warHSetMatMap.isEmpty()) {
                this.upgradeMatDef(scmRoute, sysRoute, selectMatSql, warHSetMatMap.keySet(), null, warHSetMatMap);
            }
        }
        result.setSuccess(true);
        result.setLog("data update successfully.");
        return result;
    }

    /**
     * Queries t_bd_materialinvinfo on the sys route and pairs each returned fmasterid with every
     * row id grouped under that material id, so material ids with no match there produce no
     * update. Every caller passes exactly one non-null map, which decides the table written.
     */
    private void upgradeMatDef(DBRoute scmRoute, DBRoute sysRoute, String selectMatSql, Set<Long> matInfoIds,
                               Map<Long, Set<Long>> matDefMap, Map<Long, Set<Long>> warHSetMatMap) {
        StringBuilder sb = new StringBuilder(selectMatSql);
        sb.append("(");
        int i = 0;
        for (Long matInfoId : matInfoIds) {
            // Commas go only between ids, e.g. ids 7 and 9 give (7,9).
            if (i > 0) {
                sb.append(",");
            }
            sb.append(matInfoId);
            i++;
        }

        sb.append(")");
        List<Object[]> matDefParams = new ArrayList<>(16);
        List<Object[]> warHSetMatParams = new ArrayList<>(16);
        try (DataSet matInfoData = DB.queryDataSet(this.getClass().getName(), sysRoute,
            sb.toString())) {
            for (Row row : matInfoData) {
                Long masterId = row.getLong("fmasterid");
                Long mId = row.getLong("fid");
                if (matDefMap != null && !matDefMap.isEmpty()) {
                    Set<Long> matIds = matDefMap.get(mId);
                    if (matIds != null && !matIds.isEmpty()) {
                        // Parameter order matches the update statements: master id first, then the
                        // row key.
                        matIds.forEach(v -> matDefParams.add(new Object[]{masterId, v}));
                    }
                }
                if (warHSetMatMap != null && !warHSetMatMap.isEmpty()) {
                    Set<Long> matIds = warHSetMatMap.get(mId);
                    if (matIds != null && !matIds.isEmpty()) {
                        matIds.forEach(v -> warHSetMatParams.add(new Object[]{masterId, v}));
                    }
                }
            }
        }
        // Each table gets one batch update, skipped when no parameters were collected.
        if (!matDefParams.isEmpty()) {
            String matDefUpdSql = "update t_im_materdefaultwh set fmaterialmasterid = ? where fid = ?";
            DB.executeBatch(scmRoute, matDefUpdSql, matDefParams);
        }
        if (!warHSetMatParams.isEmpty()) {
            String warehouseSetupUpdSql = "update t_im_warehousesetup_mater set fmaterialmasterid = ? where fentryid = ?";
            DB.executeBatch(scmRoute, warehouseSetupUpdSql, warHSetMatParams);
        }
    }
}
