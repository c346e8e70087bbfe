/*
 * Checks that auditing a count scheme through InvCountSchemeAuditServiceImpl turns stock rows into
 * count bills. Each test first calls scheme(), which empties the store and builds the org,
 * materials, warehouse setups and the scheme. It then writes stock with bal (instant balances) or
 * acc (dated movements), calls run, and reads the result back through bills() and genStatus.
 * scheme() has to come before bal and acc, because it resets the data and sets the static org they
 * write with.
 */
package kd.scmc.im.mservice.count;

import static kd.scmc.im.mservice.TestData.date;
import static kd.scmc.im.mservice.TestData.obj;
import static kd.scmc.im.mservice.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.mservice.TestData;

class InvCountSchemeAuditServiceImplTest {

    /**
     * Warehouse and material ids; bills() prints the warehouse id and the material master id, so
     * "201:301" means W1 holding M1.
     */
    private static final long W1 = 201L, W2 = 202L, W3 = 203L, M1 = 301L, M2 = 302L;

    /**
     * Set by each scheme() call and read by bal and acc, so their rows belong to the org of the
     * latest scheme.
     */
    private static DynamicObject org;

    /**
     * Org, default bill type, audited inventory info of M1 and M2, warehouses W1, W2 and W3 with
     * initialisation finished (W3 starts after the end date 2024-03-15), and a scheme split by
     * warehouse, audited, not generated, instant stock, counted at book quantity, checked.
     */
    private static DynamicObject scheme(Object... values) {
        // Every scheme() call starts from an empty store, so each section of a multi-part test
        // sees only its own stock and bills.
        TestData.reset();
        org = save("bos_org", "number", "O1");
        save("bos_billtype", "billformid", "im_invcountbill", "isdefault", true);
        for (long m : new long[]{M1, M2}) {
            save("bd_materialinventoryinfo", "masterid", obj("bd_material", "id", m, "name", "M" + m),
                    "createorg", org, "status", "C");
        }
        for (long w : new long[]{W1, W2, W3}) {
            // W3 starts on 2024-04-01, after the scheme's end date, and whichStockIsCountedAndHow
            // expects its stock to be left out.
            save("im_warehousesetup", "org", org, "warehouse", obj("bd_warehouse", "id", w), "isfinishinit", true,
                    "startdate", date(w == W3 ? "2024-04-01" : "2024-01-01"));
        }
        List<Object> all = new ArrayList<>(Arrays.asList("billno", "S1", "billstatus", "C", "gencountstatus", "A",
                "org", org, "backupcondition", "invacc", "enddate", date("2024-03-15"), "accessnode", "end",
                "defaultvalue", "A", "enablecheck", true, "countzeroinv", false));
        // The caller's pairs go after the defaults, and the tests expect them to win over a
        // default of the same name, e.g. enablecheck=false.
        all.addAll(Arrays.asList(values));
        DynamicObject scheme = obj("im_invcountscheme", all.toArray());
        // A single dimension row on warehouse; the first test expects one bill per warehouse as a
        // result.
        scheme.getDynamicObjectCollection("dimensionentity").addNew().set("dimension", "warehouse");
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        return scheme;
    }

    /** Instant stock: qty q, base qty 2q, second-unit qty 3q. */
    private static void bal(long wh, long mat, int q) {
        // The lot is derived from the warehouse, and the base and second-unit quantities are fixed
        // multiples of q. A test can then tell the fields apart: q=5 gives base 10 and second unit
        // 15.
        save("im_inv_realbalance", "org", org, "warehouse", wh, "material", mat, "lotnum", "L" + wh, "unit", 1L,
                "baseunit", 1L, "unit2nd", 2L, "qty", q, "baseqty", 2 * q, "qty2nd", 3 * q);
    }

    /** A stock movement on the day at the hour. */
    private static void acc(long wh, long mat, int q, String day, int hour) {
        // Movements name their fields lotnumber and qtyunit2nd, unlike the balance's lotnum and
        // qty2nd. biztime is midnight of the day plus the hour, so hour 10 on 2024-03-15 falls
        // inside the end date.
        save("im_invacc", "org", org, "warehouse", wh, "material", mat, "lotnumber", "L" + wh, "unit", 1L,
                "baseunit", 1L, "unit2nd", 2L, "qty", q, "baseqty", 2 * q, "qtyunit2nd", 3 * q,
                "biztime", new Date(date(day).getTime() + hour * 3600_000L));
    }

    private static void run(DynamicObject scheme) {
        CommonParam param = new CommonParam();
        // The service finds the scheme only through the "id" entry of the parameter.
        param.put("id", scheme.getPkValue());
        new InvCountSchemeAuditServiceImpl().execute(param, null);
    }

    private static DynamicObject[] loadBills() {
        // Loads every count bill without a filter, which relies on the reset in scheme() leaving
        // none from earlier runs.
        return BusinessDataServiceHelper.load("im_invcountbill", "id", null);
    }

    /** One text per bill: per entry "warehouse:material qty checkqty lossqty gainqty qtyacc;". */
    private static List<String> bills() {
        List<String> bills = new ArrayList<>();
        for (DynamicObject bill : loadBills()) {
            StringBuilder text = new StringBuilder();
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                text.append(entry.get("warehouse")).append(':').append(entry.get("material.masterid.id"));
                for (String field : new String[]{"qty", "checkqty", "lossqty", "gainqty", "qtyacc"}) {
                    text.append(' ').append(entry.getBigDecimal(field));
                }
                text.append(';');
            }
            bills.add(text.toString());
        }
        // Sorting makes the comparison independent of the order in which bills load; entries keep
        // their order within a bill.
        Collections.sort(bills);
        return bills;
    }

    private static String genStatus(DynamicObject scheme) {
        return BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "im_invcountscheme").getString("gencountstatus");
    }

    @Test
    void instantStockGivesOneCountBillPerWarehouse() {
        DynamicObject scheme = scheme();
        bal(W1, M1, 5);
        bal(W2, M1, 7);
        bal(W1, M2, 3);

        run(scheme);

        // Counted at book quantity, so check quantity equals book quantity and both loss and gain
        // are 0. W1's bill holds M1 and M2, and W2's bill holds M1 only.
        assertEquals(Arrays.asList("201:301 5 5 0 0 5;201:302 3 3 0 0 3;", "202:301 7 7 0 0 7;"), bills());
        // The first loaded bill is expected to be W1's. Its first entry has seq 1 and lot L201,
        // check base qty 10 = 2×5 and second-unit qty 15 = 3×5, and it links to a stock row.
        DynamicObject bill = loadBills()[0];
        DynamicObject entry = bill.getDynamicObjectCollection("billentry").get(0);
        assertEquals(Arrays.asList(org.getPkValue(), "S1", 1, "L201", 10, 10, 15, 15, true),
                Arrays.asList(bill.get("org.id"), bill.get("schemenumber"), entry.get("seq"), entry.get("lotnumber"),
                        entry.getInt("checkbaseqty"), entry.getInt("baseqtyacc"), entry.getInt("checkqtyunit2nd"),
                        entry.getInt("qty2ndacc"), entry.getLong("invaccid") != 0));
        // Generating the bills moves the scheme's generate status from A to B.
        assertEquals("B", genStatus(scheme));
    }

    @Test
    void endDateStockSumsMovementsUpToTheEndDate() {
        // counted at zero: the book quantity becomes the loss
        DynamicObject scheme = scheme("backupcondition", "enddateinvacc", "defaultvalue", "B");
        // W1/M1 is 10 − 4 = 6. The −4 is at 10:00 on the end date and counts under access node
        // "end", while the +100 on 03-16 is after the end date.
        acc(W1, M1, 10, "2024-03-01", 0);
        acc(W1, M1, -4, "2024-03-15", 10);
        acc(W1, M1, 100, "2024-03-16", 0);
        acc(W2, M2, 8, "2024-03-10", 0);
        // W2/M1 nets to 2 − 2 = 0, and with zero stock not counted it produces no entry.
        acc(W2, M1, 2, "2024-03-10", 0);
        acc(W2, M1, -2, "2024-03-11", 0);

        run(scheme);

        assertEquals(Arrays.asList("201:301 0 0 6 0 6;", "202:302 0 0 8 0 8;"), bills());
        DynamicObject bill = loadBills()[0];
        assertEquals(date("2024-03-15"), bill.get("invaccdate"));
        // Loss base quantity 12 is twice the loss of 6, following the 2q base quantity written by
        // acc.
        assertEquals(12, bill.getDynamicObjectCollection("billentry").get(0).getInt("baselossqty"));
        assertEquals("B", genStatus(scheme));
    }

    @Test
    void whichStockIsCountedAndHow() {
        // negative stock is a gain, zero stock and W3 (started after the end date) are left out,
        // no check: check quantity 0
        DynamicObject scheme = scheme("enablecheck", false);
        bal(W1, M1, -2);
        bal(W1, M2, 0);
        bal(W3, M1, 9);
        bal(W2, M2, 4);
        run(scheme);
        // W1/M2 at zero and all of W3 are dropped. −2 is expected as gain 2 with book −2, and with
        // check off W2/M2 keeps check quantity 0 and no loss.
        assertEquals(Arrays.asList("201:301 0 0 0 2 -2;", "202:302 4 0 0 0 4;"), bills());

        // zero stock counted when asked
        scheme = scheme("countzeroinv", true);
        bal(W1, M2, 0);
        bal(W2, M1, 1);
        run(scheme);
        assertEquals(Arrays.asList("201:302 0 0 0 0 0;", "202:301 1 1 0 0 1;"), bills());

        // access node "start": movements of the end date itself are left out
        scheme = scheme("backupcondition", "enddateinvacc", "accessnode", "start");
        acc(W1, M1, 10, "2024-03-14", 0);
        // Under access node "start", this −4 at midnight of the end date is excluded, leaving
        // W1/M1 at 10.
        acc(W1, M1, -4, "2024-03-15", 0);
        acc(W2, M2, 3, "2024-03-01", 0);
        run(scheme);
        assertEquals(Arrays.asList("201:301 10 10 0 0 10;", "202:302 3 3 0 0 3;"), bills());
    }

    @Test
    void schemeNotReadyDoesNothing() {
        // An unaudited scheme (billstatus A) and one already generated (gencountstatus B) each
        // yield no bills.
        for (Object[] values : new Object[][]{{"billstatus", "A"}, {"gencountstatus", "B"}}) {
            DynamicObject scheme = scheme(values);
            bal(W1, M1, 5);
            bal(W2, M2, 3);
            run(scheme);
            assertEquals(0, loadBills().length);
        }
    }

    @Test
    void auditStopsOnUnauditedMaterialOrNoStock() {
        DynamicObject scheme = scheme();
        DynamicObject info = BusinessDataServiceHelper.loadSingle("bd_materialinventoryinfo", "id",
                new QFilter("masterid", "=", M2).toArray());
        // Marks M2's inventory info unaudited (status A) so the audit refuses.
        info.set("status", "A");
        SaveServiceHelper.update(info);
        bal(W1, M1, 5);
        bal(W1, M2, 3);
        assertEquals("物料名称“M302”、ID:“302”对应的物料库存信息处于未审核状态，请审核之后再试。",
                assertThrows(KDBizException.class, () -> run(scheme)).getMessage());
        // The refusal leaves no bills behind, and the scheme stays at generate status A.
        assertEquals(0, loadBills().length);
        assertEquals("A", genStatus(scheme));

        DynamicObject empty = scheme();
        // Zero stock with zero counting off gives no usable stock, which is expected to raise an
        // error naming scheme S1.
        bal(W1, M1, 0);
        assertEquals("盘点方案“S1”审核生成盘点表时未发现相关账存信息，请重新设置。",
                assertThrows(KDBizException.class, () -> run(empty)).getMessage());
    }
}
