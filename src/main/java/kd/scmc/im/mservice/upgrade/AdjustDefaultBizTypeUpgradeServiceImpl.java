/*
 * Switches the default business type from 510 to 515 in the bill type parameters of the standard
 * adjustment bill type, and does so at most once. A flag row in t_im_invdbparam under
 * AdjustDefBizParam is read first by checkUpgrade and set to '1' only at the end. In between, the
 * method confirms that type 515 exists and is enabled. It then reads the JSON parameters, rewrites
 * the entries in memory and writes them back in one batch.
 */
package kd.scmc.im.mservice.upgrade;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AdjustDefaultBizTypeUpgradeServiceImpl implements IUpgradeService {
    /**
     * Passed to appendIn, so the query returns parameter rows only for these form ids.
     */
    private static String[] billFormIds = { "im_adjustbill" };
    /**
     * Only the parameter row whose joined bill type number equals this value is rewritten; every
     * other row is skipped.
     */
    private static final String DEFAULTBILL_TYPE = "im_Adjustbill_STD_BT_S";
    /**
     * Key of the t_im_invdbparam row that records completion, read by checkUpgrade and written at
     * the end.
     */
    private static final String IM_INVDBPARAM_KEY = "AdjustDefBizParam";
    private static final String MATERIAL_TRANS_BIZ_NUM = "510";
    private static final String OTHER_TRANS_BIZ_NUM = "515";
    private static Log logger = LogFactory.getLog(AdjustDefaultBizTypeUpgradeServiceImpl.class);


    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();

        // The select and the batch update of bill type parameters both use the sys route, while
        // the completion flag lives on scm.
        DBRoute sysRoute = new DBRoute("sys");

        // 是否执行过更新脚本
        if (checkUpgrade()) {
            result.setSuccess(true);
            result.setLog("no need to update");
            return result;
        }

        // 启用的其他业务类型
        QFilter qFilter = new QFilter("number", QCP.equals, OTHER_TRANS_BIZ_NUM).and("enable", QCP.equals, "1");
        // loadSingle gives null when no enabled business type numbered 515 exists; the method then
        // returns before setSuccess is called, and nothing is written.
        DynamicObject otherBiz = BusinessDataServiceHelper.loadSingle("bd_biztype", "id", qFilter.toArray());
        if (otherBiz == null) {
            // 已禁用其他转换的业务类型
            result.setLog(ResManager.loadKDString("已禁用其他转换的业务类型。","AdjustDefaultBizTypeUpgradeServiceImpl_0",
                    "scmc-im-mservice"));
            return result;
        }

        SqlBuilder sqlBuilder = new SqlBuilder();
        // With the left join, a parameter row that has no matching T_BAS_BILLTYPE row gets a null
        // fnumber and fails the equals check below.
        sqlBuilder.append("select a.fformid,a.fbilltypeid,a.fdata,b.fnumber ")
                .append("from t_bas_billtypeparameter a left join T_BAS_BILLTYPE b on a.fbilltypeid = b.fid where ")
                .appendIn("a.fformid", billFormIds);

        logger.info("开始查询库存单据类型。");
        // 需要更新的单据类型参数
        DataSet billTypeDataSet = DB.queryDataSet(this.getClass().getName(), sysRoute, sqlBuilder);
        logger.info("查询库存单据类型结束。");
        List<Object[]>  paramList = new ArrayList<>(32);

        boolean changeDefault = false;
        logger.info("开始处理批量更新的参数。");
        try {
            // The finally block closes the DataSet however the loop ends, including when JSON
            // parsing or a cast throws.
            for (Row row : billTypeDataSet) {
                Object number = row.get("fnumber");
                if (!DEFAULTBILL_TYPE.equals(number)) {
                    continue;
                }
                Object billTypeId = row.get("fbilltypeid");
                String fdata = row.getString("fdata");
                // fdata must be a JSON object whose entryentity is a list of maps, each holding a
                // Boolean isdefault and a biztypenumber map with a number.
                Map<String, Object> bizTypeMap = (Map) JSON.parse(fdata);
                List<Map<Object, Object>> entryList = (List) bizTypeMap.get("entryentity");

                // 默认业务类型是否为物料转换
                for (Map<Object, Object> entryEntity : entryList) {
                    // The first pass only asks whether the entry currently marked default is
                    // business type 510.
                    Boolean isDefault = (Boolean) entryEntity.get("isdefault");
                    Map<Object, Object> biztypenumberMap = (Map) entryEntity.get("biztypenumber");
                    Object bizNum = biztypenumberMap.get("number");
                    if (isDefault && MATERIAL_TRANS_BIZ_NUM.equals(bizNum)) {
                        changeDefault = true;
                        break;
                    }
                }

                // changeDefault is declared outside the row loop, and the same flag later decides
                // whether any update runs at all.
                if (changeDefault) {
                    // In the second pass, 510 entries lose the default and 515 entries gain it,
                    // while other entries are untouched. For example, [510 default, 515, 520]
                    // becomes [510 false, 515 true, 520 unchanged].
                    for (Map<Object, Object> entryEntity : entryList) {
                        Map<Object, Object> biztypenumberMap = (Map) entryEntity.get("biztypenumber");
                        Object bizNum = biztypenumberMap.get("number");
                        if (MATERIAL_TRANS_BIZ_NUM.equals(bizNum)) {
                            entryEntity.put("isdefault", Boolean.FALSE);
                        } else if (OTHER_TRANS_BIZ_NUM.equals(bizNum)) {
                            entryEntity.put("isdefault", Boolean.TRUE);
                        }
                    }

                    // The entries were changed in place, so this puts back the same list.
                    bizTypeMap.put("entryentity", entryList);
                    JSONObject jsonObject = new JSONObject(bizTypeMap);
                    // The array order matches the placeholders: the new fdata first, then the
                    // fbilltypeid for the where clause.
                    paramList.add(new Object[] {jsonObject.toString(),billTypeId});
                }
            }
        } finally {
            billTypeDataSet.close();
        }

        // If no standard row had 510 as its default, the method returns without updating anything
        // and without setting the flag, so a later run checks again.
        if (!changeDefault) {
            result.setLog(ResManager.loadKDString("默认的业务类型不是物料转换。","AdjustDefaultBizTypeUpgradeServiceImpl_1",
                    "scmc-im-mservice"));
            return result;
        }
        logger.info("处理批量更新的参数结束。");
        // The batch update runs in its own new transaction, rolled back when it fails. A close
        // failure is attached to the original error rather than hiding it.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                logger.info("开始执行更新，执行SQL语句为：【update t_bas_billtypeparameter set fdata = ? where fbilltypeid = ?】；更新参数是：【" + paramList.toString() + "】。");
                // executeBatch runs the update once for each array in paramList.
                DB.executeBatch(sysRoute, "update t_bas_billtypeparameter set fdata = ? where fbilltypeid = ?", paramList);
                logger.info("执行更新成功。");
            } catch (Throwable error) {
                handle.markRollback();
                throw error;
            }
        }

        // The flag is written only after the batch transaction closes. A failing batch rethrows
        // before reaching this line, so the flag stays unset and the step can run again.
        DB.execute(new DBRoute("scm"), "update t_im_invdbparam set fvalue = '1' where fkey = ?", new Object[]{IM_INVDBPARAM_KEY});

        result.setSuccess(true);
        result.setLog("data update successfully.");
        return result;
    }

    /**
     * 校验是否执行过更新
     */
    private boolean checkUpgrade() {
        // checkUpgrade returns true only when some row for the key holds '1'; no row, or any other
        // value, means not yet done.
        String switchSql = "select fvalue as value from t_im_invdbparam where fkey = ?";
        boolean flag = false;
        try (DataSet switchSet = DB.queryDataSet(getClass().getName(), new DBRoute("scm"), switchSql, new Object[] {IM_INVDBPARAM_KEY})) {
            for (Row row : switchSet) {
                String value = row.getString("value");
                if ("1".equals(value)) {
                    flag = true;
                    break;
                }
            }

            return flag;
        }
    }
}
