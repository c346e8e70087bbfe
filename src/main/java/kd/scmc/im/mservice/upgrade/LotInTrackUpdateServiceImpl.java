/*
 * Backfills fmaterialmasterid in t_im_lotintrack wherever it is 0, using the master id stored
 * against the row's material in t_bd_materialinvinfo. Lot rows are streamed from the scm route,
 * and the fid to fmaterialid pairs that need work are gathered into a map. Each time the map holds
 * BATCH_SIZE entries, updateLotInTrack looks up the master ids on the sys route. It then writes
 * them back in one batch inside a new transaction, and the map is cleared.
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
 * 升级服务，在升级的时候，把所有未升级的物料主数据补齐
 */
public class LotInTrackUpdateServiceImpl implements IUpgradeService {

  /**
   * This is the flush threshold; a batch is sent when the pending map reaches exactly this size.
   */
  public static final int BATCH_SIZE = 5000;

  @Override
  public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
      String sqlFileName) {
    UpgradeResult result = new UpgradeResult();
    DBRoute scmRoute = new DBRoute("scm");

    String querySql = "select fid,fmaterialid,fmaterialmasterid from t_im_lotintrack";
    // 收集物料数据
    Map<Long,Long> idToMaterialMap = new HashMap<>();
    try(DataSet dataSet =DB.queryDataSet(LotInTrackUpdateServiceImpl.class.getName(), scmRoute, querySql)) {
      for (Row row : dataSet) {
        // Columns by index are 0 fid, 1 fmaterialid and 2 fmaterialmasterid, and only rows whose
        // master id is 0 are collected.
        if( 0L == row.getLong(2)){
          // 需要更新物料主数据的行
          idToMaterialMap.put(row.getLong(0), row.getLong(1));
        }
        // The map grows by at most one entry per row, so equality fires exactly at 5000. For
        // 12,000 pending rows, flushes happen at 5000 and 10000, and the last 2000 are sent after
        // the loop.
        if (idToMaterialMap.size() == BATCH_SIZE) {
          updateLotInTrack(idToMaterialMap);
          // 清空
          idToMaterialMap.clear();
        }
      }
    }

    // 更新最后一批数据
    if (!idToMaterialMap.isEmpty()) {
      // Rows left after the last full batch are sent here; an empty map is skipped.
      updateLotInTrack(idToMaterialMap);
    }

    result.setSuccess(true);
    result.setLog("lotintrack update success.");
    return result;
  }

  private void updateLotInTrack(Map<Long, Long> idToMaterialMap) {
    // Lot rows that share a material give one id here, so the IN list holds distinct ids.
    Set<Long> materialInvIds = new HashSet<>(idToMaterialMap.values());
    // 查询物料基础资料ids
    StringBuilder idBuilder = new StringBuilder(BATCH_SIZE);
    // The ids are Longs joined with commas straight into the IN literal.
    for (Long materialInvId : materialInvIds) {
      if (idBuilder.length() > 0) {
        idBuilder.append(",");
      }
      idBuilder.append(materialInvId);
    }
    StringBuilder sqlBuilder = new StringBuilder(1000);
    sqlBuilder.append("select fid,fmasterid  from t_bd_materialinvinfo")
        .append(" where fid in(").append(idBuilder).append(")");
    // 收集物料主数据与物料基础资料的对应信息
    Map<Long,Long> idToMasterMap = new HashMap<>(BATCH_SIZE);
    // Material info is read from the sys route, while the lot rows are updated on scm.
    try(DataSet dataSet =DB.queryDataSet(LotInTrackUpdateServiceImpl.class.getName(), DBRoute.of("sys"), sqlBuilder.toString())) {
      for (Row row : dataSet) {
        idToMasterMap.put(row.getLong(0), row.getLong(1));
      }
    }

    List<Object[]> paramList = new ArrayList<>(idToMaterialMap.size());

    // 更新业务数据
    for (Map.Entry<Long, Long> idEntry : idToMaterialMap.entrySet()) {
      // A material with no t_bd_materialinvinfo row gets master id 0, so its lot row is still
      // picked up by the next run.
      paramList.add(new Object[] {idToMasterMap.getOrDefault(idEntry.getValue(), 0L),idEntry.getKey()});
    }
    String updateSql = "update t_im_lotintrack set fmaterialmasterid = ? where fid = ?";
    // The batch runs in its own new transaction, which the handle ends when the try block closes.
    try (TXHandle txHandle = TX.requiresNew()) {
      DB.executeBatch(DBRoute.of("scm"), updateSql, paramList);
    }
  }
}
