/*
 * Checks several upgrade services. Each runs through beforeExecuteSqlWithResult with fixed
 * arguments against rows written with plain SQL on the scm route. The tests check the rewritten
 * rows and the result's success and log. Where a service is guarded by a t_im_invdbparam flag,
 * flag() seeds it at "0", and a successful run is expected to set it to "1" and make the next run
 * log "no need to update".
 */
package kd.scmc.im.mservice.upgrade;

import static java.util.Arrays.asList;
import static kd.scmc.im.mservice.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Row;
import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.scmc.im.mservice.TestData;

class UpgradeServicesTest {

    static void sql(String sql, Object... params) {
        DB.execute(DBRoute.of("scm"), sql, params);
    }

    static List<Object> col(String sql, Object... params) {
        List<Object> values = new ArrayList<>();
        // Collects the first column of each row; try-with-resources closes the data set even if
        // reading fails.
        try (DataSet dataSet = DB.queryDataSet("test", DBRoute.of("scm"), sql, params)) {
            for (Row row : dataSet) {
                values.add(row.get(0));
            }
        }
        return values;
    }

    static UpgradeResult run(IUpgradeService service) {
        return service.beforeExecuteSqlWithResult("1.0", "1", "scm", "x.sql");
    }

    static void flag(String key) {
        sql("delete from t_im_invdbparam where fkey = ?", key);
        // The id comes from the key's hash, and the delete beforehand leaves exactly one row per
        // key.
        sql("insert into t_im_invdbparam (fid, fkey, fvalue) values (?, ?, '0')", (long) key.hashCode(), key);
    }

    static void param(String form, long billTypeId, String number, String entries) {
        // Removes any earlier bill type and parameter with this id, then writes both again with
        // the given entry JSON.
        sql("delete from t_bas_billtypeparameter where fbilltypeid = ?", billTypeId);
        sql("delete from T_BAS_BILLTYPE where fid = ?", billTypeId);
        sql("insert into T_BAS_BILLTYPE (fid, fnumber) values (?, ?)", billTypeId, number);
        sql("insert into t_bas_billtypeparameter (fformid, fbilltypeid, fdata) values (?, ?, ?)", form, billTypeId,
                "{\"entryentity\":[" + entries + "]}");
    }

    /** 分录：业务类型编码=指定属性值 */
    static List<String> entries(long billTypeId, String key) {
        // Reads the stored JSON and returns "biztype number=value of key" for each entry in order,
        // e.g. "510=false".
        List<String> values = new ArrayList<>();
        String fdata = (String) col("select fdata from t_bas_billtypeparameter where fbilltypeid = ?", billTypeId).get(0);
        for (Object entry : JSON.parseObject(fdata).getJSONArray("entryentity")) {
            JSONObject row = (JSONObject) entry;
            values.add(row.getJSONObject("biztypenumber").getString("number") + "=" + row.get(key));
        }
        return values;
    }

    /** 物料库存信息 7101、7102，物料主档 7201、7202 */
    static void materialInvInfos() {
        sql("delete from t_bd_materialinvinfo where fid in (7101, 7102)");
        // Inventory info 7101 maps to master 7201 and 7102 to 7202; the master-id upgrades look
        // these up.
        sql("insert into t_bd_materialinvinfo (fid, fmasterid) values (7101, 7201), (7102, 7202)");
    }

    static String entry(String number, String more) {
        return "{\"biztypenumber\":{\"number\":\"" + number + "\"}," + more + "}";
    }

    @Test
    void salOutKitPidIsCopiedOnlyWhenKitIsEnabled() {
        TestData.reset();
        sql("delete from t_im_saloutbillentry");
        // Kit parent ids start at 0. With KIT0001 disabled they stay 0, and once it is enabled
        // they are copied from fpid (11, 12).
        sql("insert into t_im_saloutbillentry (fentryid, fpid, fkitpid) values (1, 11, 0), (2, 12, 0)");
        sql("delete from t_sbs_scmcapplevelparam where fnumber = 'KIT0001'");
        sql("insert into t_sbs_scmcapplevelparam (fnumber, fenable) values ('KIT0001', '0')");
        run(new SalOutBillUpgradeServiceImpl());
        assertEquals(asList(0L, 0L), col("select fkitpid from t_im_saloutbillentry order by fentryid"));

        sql("update t_sbs_scmcapplevelparam set fenable = '1' where fnumber = 'KIT0001'");
        assertEquals("kit is enable, data upgraded", run(new SalOutBillUpgradeServiceImpl()).getLog());
        assertEquals(asList(11L, 12L), col("select fkitpid from t_im_saloutbillentry order by fentryid"));
    }

    @Test
    void lotTrackMasterIdsAreFilledForRowsAtZero() {
        TestData.reset();
        materialInvInfos();
        sql("delete from t_im_lotintrack");
        // Rows holding master id 0 get it from the inventory info, while the row already at 999 is
        // left alone.
        sql("insert into t_im_lotintrack values (1, 7101, 0), (2, 7102, 0), (3, 7101, 999)");
        assertTrue(run(new LotInTrackUpdateServiceImpl()).isSuccess());
        assertEquals(asList(7201L, 7202L, 999L), col("select fmaterialmasterid from t_im_lotintrack order by fid"));
    }

    @Test
    void adjustDefaultMovesFrom510To515Once() {
        TestData.reset();
        flag("AdjustDefBizParam");
        param("im_adjustbill", 9301L, "im_Adjustbill_STD_BT_S",
                entry("510", "\"isdefault\":true") + "," + entry("515", "\"isdefault\":false"));
        // Without an enabled business type 515, the run fails with a log and changes nothing.
        UpgradeResult disabled = run(new AdjustDefaultBizTypeUpgradeServiceImpl());
        assertEquals("已禁用其他转换的业务类型。", disabled.getLog());
        assertFalse(disabled.isSuccess());

        save("bd_biztype", "number", "515", "enable", "1");
        // Once 515 exists and is enabled, the default moves from 510 to 515 and the flag becomes
        // "1".
        assertTrue(run(new AdjustDefaultBizTypeUpgradeServiceImpl()).isSuccess());
        assertEquals(asList("510=false", "515=true"), entries(9301L, "isdefault"));
        assertEquals(asList("1"), col("select fvalue from t_im_invdbparam where fkey = 'AdjustDefBizParam'"));
        assertEquals("no need to update", run(new AdjustDefaultBizTypeUpgradeServiceImpl()).getLog());
    }

    @Test
    void mappedBizTypeBecomesDefaultWhereNoneWas() {
        TestData.reset();
        // In the first parameter no entry is default, and the mapped entry "2" is expected to
        // become default. The second already has a default and is expected to stay as it was.
        param("im_purinbill", 697678838297318400L, "a",
                "{\"biztypenumber\":{\"number\":\"1\"},\"biztypenumber_id\":1,\"isdefault\":false},"
                + "{\"biztypenumber\":{\"number\":\"2\"},\"biztypenumber_id\":688864881516276736,\"isdefault\":false}");
        param("im_saloutbill", 508390081774497792L, "b",
                "{\"biztypenumber\":{\"number\":\"1\"},\"biztypenumber_id\":1,\"isdefault\":true},"
                + "{\"biztypenumber\":{\"number\":\"2\"},\"biztypenumber_id\":422889961931423744,\"isdefault\":false}");
        assertTrue(run(new InvDefaultBizTypeUpgradeServiceImpl()).isSuccess());
        assertEquals(asList("1=false", "2=true"), entries(697678838297318400L, "isdefault"));
        assertEquals(asList("1=true", "2=false"), entries(508390081774497792L, "isdefault"));
    }

    @Test
    void osPurBizType1152IsAddedAfterThePresets() {
        TestData.reset();
        flag("OsPurBillTypeParam");
        // An audited business type 1152 that the upgrade inserts into the outsourcing purchase-in
        // parameter.
        save("bd_biztype", "number", "1152", "status", "C", "name", "委外", "masterid", 1152L);
        param("im_ospurinbill", 9401L, "im_ospurinbill_BT_S", entry("1101", "\"ispreset\":true,\"seq\":1") + ","
                + entry("9001", "\"ispreset\":false,\"seq\":2") + "," + entry("1102", "\"ispreset\":true,\"seq\":3"));
        param("im_purreceivebill", 9402L, "im_purreceivebill_WW_BT_S", entry("1152", "\"ispreset\":true,\"seq\":1"));
        assertTrue(run(new OsPurBizTypeUpgradeServiceImpl()).isSuccess());
        // Preset entries keep their seq (1 and 3) and 1152 goes in after them with seq 3. The
        // non-preset 9001 is renumbered to follow, as 4. The receive bill, which already has 1152,
        // stays unchanged.
        assertEquals(asList("1101=1", "1102=3", "1152=3", "9001=4"), entries(9401L, "seq"));
        assertEquals(asList("1152=1"), entries(9402L, "seq"));
        assertEquals(asList("1"), col("select fvalue from t_im_invdbparam where fkey = 'OsPurBillTypeParam'"));
        assertEquals("no need to update", run(new OsPurBizTypeUpgradeServiceImpl()).getLog());

        // without business type 1152 only the non-preset entries are renumbered
        TestData.reset();
        flag("OsPurBillTypeParam");
        param("im_ospurinbill", 9401L, "im_ospurinbill_BT_S", entry("1101", "\"ispreset\":true,\"seq\":1") + ","
                + entry("9001", "\"ispreset\":false,\"seq\":5"));
        assertTrue(run(new OsPurBizTypeUpgradeServiceImpl()).isSuccess());
        // Without type 1152, the non-preset entry's seq is renumbered straight after the single
        // preset, from 5 to 2.
        assertEquals(asList("1101=1", "9001=2"), entries(9401L, "seq"));
    }

    @Test
    void warehouseSetupTablesGetMasterIds() {
        TestData.reset();
        materialInvInfos();
        sql("delete from t_im_materdefaultwh");
        // Row 3 points at inventory info 0, which has no master, so it is expected to stay 0.
        sql("insert into t_im_materdefaultwh values (1, 7101, 0), (2, 7102, 0), (3, 0, 0)");
        sql("delete from t_im_warehousesetup_mater");
        sql("insert into t_im_warehousesetup_mater values (1, 7102, 0), (2, 7101, 0)");
        assertTrue(run(new WarehouseSetupMaterialIdServiceImpl()).isSuccess());
        assertEquals(asList(7201L, 7202L, 0L), col("select fmaterialmasterid from t_im_materdefaultwh order by fid"));
        assertEquals(asList(7202L, 7201L), col("select fmaterialmasterid from t_im_warehousesetup_mater order by fentryid"));
    }

    @Test
    void warnSchemeTextIsCorrectedAndLanguagesAddedOnce() {
        TestData.reset();
        sql("delete from t_warn_schedule");
        String fdata = "<root><WarnSchedule><WarnSchedule><MessageConfig><WarnMessageConfig><Content>在订货点</Content>"
                + "</WarnMessageConfig></MessageConfig></WarnSchedule></WarnSchedule></root>";
        // Both schedules start with the same XML; only the one sorting second by fid is expected
        // to get its content text corrected.
        sql("insert into t_warn_schedule values (854807900726721536, ?), (846108395168812032, ?)", fdata, fdata);
        assertTrue(run(new WarnScheduleUpdateServiceImpl()).isSuccess());
        // A second run must not add another language block.
        assertTrue(run(new WarnScheduleUpdateServiceImpl()).isSuccess());
        List<Object> data = col("select fdata from t_warn_schedule order by fid");
        assertTrue(data.get(1).toString().contains("<Content>再订货点</Content>"));
        assertTrue(data.get(0).toString().contains("<Content>在订货点</Content>"));
        for (Object text : data) {
            // Splitting with limit −1 keeps trailing parts, so parts − 1 is the number of
            // "<MulilangConfigs>" occurrences, expected to be exactly 1.
            assertEquals(1, text.toString().split("<MulilangConfigs>", -1).length - 1);
            assertTrue(text.toString().contains("</Content><MulilangConfigs>"));
        }
    }
}
