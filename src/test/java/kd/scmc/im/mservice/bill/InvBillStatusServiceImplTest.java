/*
 * Tests the bill status service against small sets of saved bills, each with one entry row that
 * carries its owner. Status C counts as done: bills in status A or B are reported as not audited,
 * and any settlestatus other than C as not settled. The write-off cases check that purchase-in
 * bills are found only through write-off details within the given owners and dates, and that top
 * keeps the earliest bills.
 */
package kd.scmc.im.mservice.bill;

import static java.util.Arrays.asList;
import static kd.scmc.im.mservice.TestData.date;
import static kd.scmc.im.mservice.TestData.invoke;
import static kd.scmc.im.mservice.TestData.obj;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.mservice.TestData;

class InvBillStatusServiceImplTest {

    /** A bill with one entry row of that owner, saved; its id. */
    private static long bill(String form, String billno, String status, String settle, long owner, String biztime) {
        DynamicObject bill = obj(form, "billno", billno, "billstatus", status, "settlestatus", settle, "biztime", date(biztime));
        // The owner is set on the entry row, so filtering by owner has to reach into billentry.
        bill.getDynamicObjectCollection("billentry").addNew().set("owner", owner);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill.getLong("id");
    }

    @Test
    void unauditedInventoryBillsOfOwnerAndPeriod() {
        TestData.reset();
        bill("im_purinbill", "P1", "A", "A", 1L, "2024-01-05");
        // S1 is dated on the end date itself, and it is expected, so the end of the range is
        // inclusive.
        bill("im_saloutbill", "S1", "B", "A", 1L, "2024-01-31");
        // P2 is audited (C), O1 belongs to owner 2 and S2 lies after the end date, so only P1 and
        // S1 are expected.
        bill("im_purinbill", "P2", "C", "A", 1L, "2024-01-05");
        bill("im_otherinbill", "O1", "A", "A", 2L, "2024-01-05");
        bill("im_saloutbill", "S2", "A", "A", 1L, "2024-02-01");

        Map<String, String> expected = new HashMap<>();
        expected.put("P1", "im_purinbill");
        expected.put("S1", "im_saloutbill");
        // The result maps bill number to form.
        assertEquals(expected, invoke("InvBillStatusService", "invBizBillStatusCheck", 1L, date("2024-01-01"), date("2024-01-31")));
    }

    /** Three purchase-in and two sales-out bills by status; the query of all their ids by form. */
    private static Map<String, Object> billsByStatus(long[] ids) {
        // billstatus and settlestatus for each bill: P1 A/C, P2 C/A, P3 C/C, S1 B/B, S2 C/C.
        ids[0] = bill("im_purinbill", "P1", "A", "C", 1L, "2024-01-05");
        ids[1] = bill("im_purinbill", "P2", "C", "A", 1L, "2024-01-05");
        ids[2] = bill("im_purinbill", "P3", "C", "C", 1L, "2024-01-05");
        ids[3] = bill("im_saloutbill", "S1", "B", "B", 1L, "2024-01-05");
        ids[4] = bill("im_saloutbill", "S2", "C", "C", 1L, "2024-01-05");
        Map<String, Object> billIds = new HashMap<>();
        billIds.put("im_purinbill", new HashSet<>(asList(ids[0], ids[1], ids[2])));
        billIds.put("im_saloutbill", new HashSet<>(asList(ids[3], ids[4])));
        Map<String, Object> queryInfo = new HashMap<>();
        queryInfo.put("billIds", billIds);
        return queryInfo;
    }

    @Test
    void businessBillsNotAudited() {
        TestData.reset();
        long[] ids = new long[5];
        Map<String, Object> queryInfo = billsByStatus(ids);
        Map<String, Set<Long>> expected = new HashMap<>();
        // Only P1 and S1 have a status other than C; P3 and S2 are audited.
        expected.put("im_purinbill", new HashSet<>(asList(ids[0])));
        expected.put("im_saloutbill", new HashSet<>(asList(ids[3])));
        assertEquals(expected, invoke("InvBillStatusService", "bizBillStatusCheck", queryInfo));
    }

    @Test
    void businessBillsNotSettled() {
        TestData.reset();
        long[] ids = new long[5];
        Map<String, Object> queryInfo = billsByStatus(ids);
        Map<String, Set<Long>> expected = new HashMap<>();
        // Only P2 and S1 have a settle status other than C.
        expected.put("im_purinbill", new HashSet<>(asList(ids[1])));
        expected.put("im_saloutbill", new HashSet<>(asList(ids[3])));
        assertEquals(expected, invoke("InvBillStatusService", "bizBillSettleCheck", queryInfo));
    }

    /** Purchase-in bills, four with write-off details; the ids of P1 (01-05) and P2 (01-10). */
    private static long[] purInBillsWithDetails() {
        // P3 has no detail, P4 lies after January, and P5's owner 3 is not queried.
        long p1 = bill("im_purinbill", "P1", "C", "A", 1L, "2024-01-05");
        long p2 = bill("im_purinbill", "P2", "C", "A", 2L, "2024-01-10");
        bill("im_purinbill", "P3", "C", "A", 1L, "2024-01-07");
        long p4 = bill("im_purinbill", "P4", "C", "A", 1L, "2024-02-01");
        long p5 = bill("im_purinbill", "P5", "C", "A", 3L, "2024-01-05");
        // P2 gets two details, yet the result is keyed by bill id, so P2 appears once.
        for (long id : new long[]{p1, p2, p2, p4, p5}) {
            TestData.save("im_oswriteoffdetail", "purinbillid", id);
        }
        return new long[]{p1, p2};
    }

    @Test
    void purchaseInBillsWithOutsourcingWriteOffDetails() {
        TestData.reset();
        long[] ids = purInBillsWithDetails();
        Map<?, ?> found = (Map<?, ?>) invoke("InvBillStatusService", "chechOsPurinBill",
                date("2024-01-01"), date("2024-01-31"), asList(1L, 2L), 10);
        // Only P1 and P2 match the owners, the date range and the need for a detail.
        assertEquals(new HashSet<>(asList(ids[0], ids[1])), found.keySet());
        // Each value is a map of the bill's fields, here billno and biztime.
        Map<?, ?> p2 = (Map<?, ?>) found.get(ids[1]);
        assertEquals("P2", p2.get("billno"));
        assertEquals(date("2024-01-10"), p2.get("biztime"));
    }

    @Test
    void topCutsTheResultToTheEarliestBills() {
        TestData.reset();
        long[] ids = purInBillsWithDetails();
        Map<?, ?> found = (Map<?, ?>) invoke("InvBillStatusService", "chechOsPurinBill",
                date("2024-01-01"), date("2024-01-31"), asList(1L, 2L), 1);
        // With top 1 only P1 remains, because it is dated before P2.
        assertEquals(new HashSet<>(asList(ids[0])), found.keySet());
    }
}
