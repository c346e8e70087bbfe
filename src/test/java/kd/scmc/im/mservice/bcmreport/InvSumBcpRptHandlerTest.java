/*
 * Exercises the handler's single figure for org O1, a material list, a column and a quantity
 * field. The period comes either from a fiscal year and period or from explicit dates. The data
 * hold M1 movements before, inside and after the March period, plus rows that must never count: a
 * supplier-owned M1 row and an M1 row of org O2.
 */
package kd.scmc.im.mservice.bcmreport;

import static java.util.Arrays.asList;
import static kd.scmc.im.mservice.TestData.date;
import static kd.scmc.im.mservice.TestData.invoke;
import static kd.scmc.im.mservice.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.mservice.TestData;

class InvSumBcpRptHandlerTest {

    private static void acc(DynamicObject org, DynamicObject material, String day, int qty) {
        // baseqty is always twice qty, so every baseqty expectation is double the matching qty
        // figure.
        save("im_invacc", "org", org, "ownertype", "bos_org", "material", material, "biztime", date(day),
                "qty", BigDecimal.valueOf(qty), "baseqty", BigDecimal.valueOf(qty * 2L));
    }

    private static void fill() {
        TestData.reset();
        DynamicObject org = save("bos_org", "number", "O1");
        DynamicObject m1 = save("bd_material", "number", "M1");
        DynamicObject m2 = save("bd_material", "number", "M2");
        acc(org, m1, "2024-02-10", 10);
        acc(org, m1, "2024-03-05", 5);
        acc(org, m1, "2024-03-20", -3);
        acc(org, m1, "2024-04-01", 9);
        acc(org, m1, "2024-04-02", 7);
        save("im_invacc", "org", org, "ownertype", "bd_supplier", "material", m1, "biztime", date("2024-03-08"),
                "qty", BigDecimal.valueOf(40), "baseqty", BigDecimal.valueOf(80));
        acc(org, m2, "2024-03-06", 100);
        acc(save("bos_org", "number", "O2"), m1, "2024-03-07", 1000);
    }

    private static Object figure(Map<String, Object> comm, String start, String end, String materials, String select, String qty) {
        // The org number is fixed to O1, so the 1000 booked under O2 never counts.
        return invoke("InvSumBcpRptHandler", "handle", "INV", asList(start, end, materials, "O1", select, qty),
                asList("startdate", "enddate", "entry.material.number", "org.number", "selectfield", "qtyfield"), comm);
    }

    private static Map<String, Object> fiscal(int fy, int period) {
        Map<String, Object> comm = new HashMap<>();
        comm.put("fy", fy);
        comm.put("period", period);
        return comm;
    }

    @Test
    void figureOfTheFiscalPeriod() {
        fill();
        // Opening 10, plus 5, minus 3 gives 12; the supplier-owned 40 and the April rows stay out.
        assertEquals(new BigDecimal(12), figure(fiscal(2024, 3), "", "", "M1", "end", "qty"));
        assertEquals(new BigDecimal(6), figure(fiscal(2024, 3), "", "", "M1", "periodout", "baseqty"));
        // M1's receipt of 5 plus M2's 100.
        assertEquals(new BigDecimal(105), figure(fiscal(2024, 3), "", "", "M1,M2", "periodin", "qty"));
    }

    @Test
    void movementAtThePeriodStartIsPeriodInAndSupplierOwnedIsLeftOut() {
        fill();
        // Both April receipts count, 9 + 7, including the one on the period's first day.
        assertEquals(new BigDecimal(16), figure(fiscal(2024, 4), "", "", "M1", "periodin", "qty"));
        assertEquals(new BigDecimal(5), figure(fiscal(2024, 3), "", "", "M1", "periodin", "qty"));
    }

    @Test
    void explicitDatesBoundThePeriodAndNoDatesGiveZero() {
        fill();
        Map<String, Object> none = new HashMap<>();
        // Only the earlier 10 is opening; the movement on the start date already belongs to the
        // period.
        assertEquals(new BigDecimal(10), figure(none, "2024-03-05", "2024-03-20", "M1", "begin", "qty"));
        // Opening 20 plus the start-date receipt of 10. The issue on the end date falls outside
        // the period, so the result is 30, not 24.
        assertEquals(new BigDecimal(30), figure(none, "2024-03-05", "2024-03-20", "M1", "end", "baseqty"));
        // With neither fiscal data nor dates, the figure is zero.
        assertEquals(BigDecimal.ZERO, figure(none, "", "", "M1", "end", "qty"));
    }
}
