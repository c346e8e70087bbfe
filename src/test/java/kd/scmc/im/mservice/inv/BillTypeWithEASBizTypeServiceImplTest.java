/*
 * Checks that saveBillType adds the given business types to the bill-type parameter of the form's
 * default bill type. The entry already there stays, and a second call adds no duplicates.
 */
package kd.scmc.im.mservice.inv;

import static kd.scmc.im.mservice.TestData.invoke;
import static kd.scmc.im.mservice.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.scmc.im.business.helper.BillTypeParameterHelper;
import kd.scmc.im.mservice.TestData;

class BillTypeWithEASBizTypeServiceImplTest {

    private static final String FORM = "im_otherinbill";

    @Test
    void bizTypesAreAddedToTheDefaultBillTypeOnce() {
        TestData.reset();
        long b1 = (Long) save("bd_biztype", "number", "110", "name", "T1").getPkValue();
        long b2 = (Long) save("bd_biztype", "number", "120", "name", "T2").getPkValue();
        long b3 = (Long) save("bd_biztype", "number", "130", "name", "T3").getPkValue();
        // A non-default bill type for the same form that the service is expected to ignore.
        save("bos_billtype", "billformid", FORM, "isdefault", false);
        long billType = (Long) save("bos_billtype", "billformid", FORM, "isdefault", true).getPkValue();
        // Delete then insert, so the form has exactly one parameter row, holding only b1 at seq 1.
        DB.execute(DBRoute.of("sys"), "delete from t_bas_billtypeparameter where fformid = ?", new Object[]{FORM});
        DB.execute(DBRoute.of("sys"), "insert into t_bas_billtypeparameter (fformid, fbilltypeid, fdata) values (?, ?, ?)",
                new Object[]{FORM, billType, "{\"entryentity\":[{\"seq\":1,\"biztypenumber_id\":" + b1 + "}]}"});

        // Two runs with the same expected text show that a repeated call changes nothing.
        for (int run = 0; run < 2; run++) {
            invoke("BillTypeWithEASBizTypeService", "saveBillType", Collections.singletonMap(FORM, Arrays.asList(b1, b2, b3)));
            StringBuilder rows = new StringBuilder();
            for (DynamicObject row : BillTypeParameterHelper.getBillTypeParameter(FORM, billType).getDynamicObjectCollection("entryentity")) {
                // Prints seq, the id offset from b1 and the name. The existing b1 entry reads
                // "10null" (seq 1, offset 0, no name), and b2 and b3 follow as seq 2 and 3 with
                // their names.
                rows.append(row.getInt("seq")).append(row.getLong("biztypenumber_id") - b1)
                        .append(row.getString("biztypenumber.name")).append(';');
            }
            assertEquals("10null;2" + (b2 - b1) + "T2;3" + (b3 - b1) + "T3;", rows.toString());
        }
    }
}
