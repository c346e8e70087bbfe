/*
 * Copies fpid into fkitpid on sales out bill entries when the kit parameter KIT0001 is enabled,
 * run as an upgrade step on the scm route.
 */
package kd.scmc.im.mservice.upgrade;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * @Description 销售出库单-升级服务
 */
public class SalOutBillUpgradeServiceImpl implements IUpgradeService {

    // 查询是否开启套件的sql
    private static final String SELECT_IS_ENABLE_KIT = "select fenable from t_sbs_scmcapplevelparam where fnumber = 'KIT0001'";

    // 套件开启的情况下套件子件标识为套件父件分录的pid
    private static final String UPGRADE_KIT_PID = "update t_im_saloutbillentry set fkitpid = fpid";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        DBRoute scmRoute = new DBRoute("scm");
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), scmRoute, SELECT_IS_ENABLE_KIT, null)) {
            // Only the first parameter row is checked; a row whose fenable is not '1' leaves the
            // log unset and changes nothing.
            if (dataSet.hasNext()) {
                Row next = dataSet.next();
                String fEnable = next.getString("fenable");
                if ("1".equalsIgnoreCase(fEnable)) {
                    result.setLog("kit is enable, data upgrading");
                    // The update has no where clause, so each run overwrites fkitpid on all rows
                    // of t_im_saloutbillentry.
                    DB.execute(scmRoute, UPGRADE_KIT_PID);
                    result.setLog("kit is enable, data upgraded");
                }
            } else {
                result.setLog("kit is unable");
            }
        }
        return result;
    }
}
