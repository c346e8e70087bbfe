/*
 * Gives a fixed set of bill types a default business type when their stored parameter entries have
 * none. A static map pairs each bill type id with the business type id to mark. Its keys limit the
 * query on t_bas_billtypeparameter. Each row whose entryentity list has no entry with isdefault
 * true gets the mapped entry marked and is saved back through
 * ParameterWriter.saveBillTypeParameter. Rows that already have a default are left as they are, so
 * running the step again changes nothing.
 */
package kd.scmc.im.mservice.upgrade;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.ParameterWriter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 为没有默认业务类型的单据类型参数设置默认业务类型
 */
public class InvDefaultBizTypeUpgradeServiceImpl implements IUpgradeService {

  /**
   * Keys are bill type ids and values are the business type id to make default; the map is filled
   * once by the static block.
   */
  private static Map<Long,Long> upDefaultBizTypes = new HashMap<>(5);
  private static Log logger = LogFactory.getLog(InvDefaultBizTypeUpgradeServiceImpl.class);

  @Override
  public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
      String sqlFileName) {
    ParameterWriter.removeBatchParameterCache(null,"bos");
    UpgradeResult result = new UpgradeResult();

    DBRoute sysRoute = new DBRoute("sys");

    SqlBuilder sqlBuilder = new SqlBuilder();
    sqlBuilder.append("select fformid,fbilltypeid,fdata from t_bas_billtypeparameter  where ");
    // The key set is copied into a list for the IN clause, so only mapped bill types are read.
    sqlBuilder.appendIn("fbilltypeid", new ArrayList<>(upDefaultBizTypes.keySet()));

    logger.info("开始查询库存单据类型参数。");

    try (DataSet billTypeDataSet = DB.queryDataSet(this.getClass().getName(), sysRoute, sqlBuilder)) {
      logger.info("查询库存单据类型参数结束。");
      while(billTypeDataSet.hasNext()) {
        Row next = billTypeDataSet.next();
        String formId = next.getString("fformid");
        Long billTypeId = next.getLong("fbilltypeid");
        String fdata = next.getString("fdata");

        //大的参数map
        Map<String, Object> bizTypeMap = (Map) JSON.parse(fdata);

        //entryentity
        List<Map<Object, Object>> entryList = (List) bizTypeMap.get("entryentity");

        boolean hasDefault = false;
        // One entry with isdefault true is enough to leave the whole row unchanged.
        for (Map<Object, Object> entryEntity : entryList) {
          Boolean isDefault = (Boolean) entryEntity.get("isdefault");
          if(isDefault){
            hasDefault = true;
            break;
          }
        }

        if(!hasDefault){
          List<Map<Object, Object>> preEntryList = new ArrayList<>(16);
          // The query is limited to the map's keys, so each returned billTypeId has a mapped value
          // here.
          Long bizType = upDefaultBizTypes.get(billTypeId);
          for (Map<Object, Object> entryEntity : entryList) {
            Object bizTypeId = entryEntity.get("biztypenumber_id");
            // Long.equals matches only when the parsed biztypenumber_id is a Long of the same
            // value; an Integer or a String never matches.
            if(bizType.equals(bizTypeId)){
              entryEntity.put("isdefault", true);
            }
          }
          // The same entry maps, now updated, are copied into a new list that replaces
          // entryentity.
          preEntryList.addAll(entryList);

          bizTypeMap.put("entryentity", preEntryList);
          JSONObject jsonObject = new JSONObject(bizTypeMap);
          // Each row is saved on its own as it is processed; the saves are not batched.
          ParameterWriter.saveBillTypeParameter(formId, billTypeId, jsonObject.toJSONString());
        }
      }
    }

    result.setSuccess(true);
    result.setLog("data update successfully.");
    return result;
  }

  static {
    // The static block runs once when the class loads, so the map is full before any call.
    upDefaultBizTypes.put(697678838297318400L,688864881516276736L);
    upDefaultBizTypes.put(508390081774497792L,422889961931423744L);
    upDefaultBizTypes.put(474446067409107968L,422889961931423744L);
    upDefaultBizTypes.put(366348248593474560L,422857170485263360L);
    upDefaultBizTypes.put(366342412236234752L,738270780932080640L);
  }
}
