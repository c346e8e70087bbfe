package kd.bos.param;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Stand-in for the platform: writes bill-type parameters to t_bas_billtypeparameter (route sys).
 */
public class ParameterWriter {

    private static final DBRoute SYS = DBRoute.of("sys");

    public static void saveBillTypeParameter(String formId, Long billTypeId, String data) {
        boolean exists;
        try (DataSet dataSet = DB.queryDataSet(ParameterWriter.class.getName(), SYS,
                "select fbilltypeid from t_bas_billtypeparameter where fformid = ? and fbilltypeid = ?", new Object[]{formId, billTypeId})) {
            exists = !dataSet.isEmpty();
        }
        DB.execute(SYS, exists ? "update t_bas_billtypeparameter set fdata = ? where fformid = ? and fbilltypeid = ?"
                : "insert into t_bas_billtypeparameter (fdata, fformid, fbilltypeid) values (?, ?, ?)", new Object[]{data, formId, billTypeId});
    }

    /** The stand-in keeps no parameter cache, so there is nothing to clear. */
    public static void removeBatchParameterCache(Object key, String appId) {
    }
}
