/*
 * Checks that the book-date upgrade writes the date recorded for a deployed script into every row
 * of a scratch table and then sets its parameter flag to '1'. It does this both in a single run
 * and when BATCH_EXEC_NUMS forces split runs. A helper resets the flag and the seven rows before
 * each run, then reads back every date plus the flag, so each assertion compares one eight-item
 * list. The test also checks that a failing run reports failure without affecting the run after
 * it.
 */
package kd.scmc.im.mservice.upgrade.bookdateupgrade;

import static kd.scmc.im.mservice.TestData.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;
import kd.scmc.im.mservice.TestData;

class BaseBookDateUpgradeServiceImplTest {

    static void sql(String sql, Object... params) {
        DB.execute(DBRoute.of("scm"), sql, params);
    }

    /** 初始化开关和待更新表，返回更新后的单据日期 */
    static List<Object> upgrade() {
        sql("delete from t_im_invdbparam where fkey = 'BookDateTestParam'");
        sql("insert into t_im_invdbparam (fid, fkey, fvalue) values (9501, 'BookDateTestParam', '0')");
        sql("delete from t_im_bookdatetest");
        // Seven rows with ids 10 to 70 and no book date, so every date read back afterwards was
        // written by the upgrade.
        for (long id = 1; id <= 7; id++) {
            sql("insert into t_im_bookdatetest (fid) values (?)", id * 10);
        }
        BaseBookDateUpgradeServiceImpl service = new BaseBookDateUpgradeServiceImpl();
        service.serviceName = "bookdatetest";
        // The split statement bounds an id range with ?1 inclusive and ?2 exclusive and sets ?3 as
        // the book date.
        assertTrue(service.doUpgrade("t_im_bookdatetest", "BookDateTestParam", "update t_im_bookdatetest set fbookdate = ?",
                "update t_im_bookdatetest set fbookdate = ?3 where fid >= ?1 and fid < ?2", "fid").isSuccess());
        List<Object> values = new ArrayList<>();
        // The union lists the seven dates first and the flag value last, matching the order of the
        // expected list.
        try (DataSet dataSet = DB.queryDataSet("test", DBRoute.of("scm"),
                "select cast(fbookdate as varchar) from t_im_bookdatetest union all select fvalue from t_im_invdbparam where fkey = 'BookDateTestParam'")) {
            for (Row row : dataSet) {
                values.add(row.get(0).toString());
            }
        }
        return values;
    }

    @Test
    void everyRowGetsTheBookDateInOneRunAndInSplitRuns() {
        TestData.reset();
        sql("create table if not exists t_im_bookdatetest (fid bigint primary key, fbookdate timestamp)");
        sql("delete from t_bas_deployinfodetail where ffilename = 'kd_1.5.116_im_billimporttemplateupdate.sql'");
        sql("insert into t_bas_deployinfodetail values ('kd_1.5.116_im_billimporttemplateupdate.sql', ?)", date("2021-03-04"));
        List<Object> expected = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            expected.add("2021-03-04 00:00:00");
        }
        expected.add("1");
        assertEquals(expected, upgrade());

        // BATCH_EXEC_NUMS is static, so the finally block restores it; otherwise later tests would
        // run with a batch size of 2.
        int batch = BaseBookDateUpgradeServiceImpl.BATCH_EXEC_NUMS;
        BaseBookDateUpgradeServiceImpl.BATCH_EXEC_NUMS = 2;
        try {
            assertEquals(expected, upgrade());

            // a failed split run's error stays with that run
            BaseBookDateUpgradeServiceImpl failed = new BaseBookDateUpgradeServiceImpl();
            failed.serviceName = "bookdatefailed";
            // Resets the flag to '0', as upgrade() does before each run.
            sql("update t_im_invdbparam set fvalue = '0' where fkey = 'BookDateTestParam'");
            // An empty whole-table statement and a split statement on a table that does not exist
            // make this run fail; the upgrade() after it shows that a new service still succeeds.
            UpgradeResult failure = failed.doUpgrade("t_im_bookdatetest", "BookDateTestParam", "", "update t_im_nosuchtable set fbookdate = ?3", "fid");
            assertFalse(failure.isSuccess());
            assertEquals(expected, upgrade());
            // The flag is '1' after the preceding upgrade(), and a fresh service given empty
            // statements then reports no error info.
            assertNull(new BaseBookDateUpgradeServiceImpl().doUpgrade("t_im_bookdatetest", "BookDateTestParam", "", "", "fid").getErrorInfo());
        } finally {
            BaseBookDateUpgradeServiceImpl.BATCH_EXEC_NUMS = batch;
        }
    }
}
