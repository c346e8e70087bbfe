/*
 * Takes business-group records of im_transinbill through their whole life: creation from two
 * bills, marking completed, then deletion. Bill a has two entry rows and bill b one, so three
 * records are expected, one per entry row.
 */
package kd.scmc.im.mservice.bizgroup;

import static kd.scmc.im.mservice.TestData.obj;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.mservice.TestData;

class BizGroupRecordServiceImplTest {

    private static final String BILL = "im_transinbill";

    @Test
    void recordsAreCreatedOnceFoundMarkedAndDeleted() {
        TestData.reset();
        DynamicObject a = bill(2), b = bill(1);
        long e1 = entry(a, 0), e2 = entry(a, 1), e3 = entry(b, 0);
        Set<Long> ids = set((Long) a.getPkValue(), (Long) b.getPkValue());
        Map<String, Set<Long>> map = Collections.singletonMap(BILL, ids);

        assertEquals(ids, call("createRecord", map, true));
        // A second create returns the same ids and adds no records, as the next check shows.
        assertEquals(ids, call("createRecord", map, true));
        assertEquals("[" + e1 + "=false, " + e2 + "=false, " + e3 + "=false]", records());

        // Marking bill a completed for charge-off sets e1 and e2 true. The next call sets e3 true
        // and e1 back to false, so the order of these two calls decides e1.
        call("setBizGroupCompleted4Chargeoff", set((Long) a.getPkValue()), set());
        call("setBizGroupCompleted", ids, set(e3), set(e1));
        String marked = "[" + e1 + "=false, " + e2 + "=true, " + e3 + "=true]";
        assertEquals(marked, records());

        // With isDel false the ids are only reported, and the records stay.
        assertEquals(ids, call("deleteRecord", map, false));
        assertEquals(marked, records());
        assertEquals(ids, call("deleteRecord", map, true));
        assertEquals("[]", records());
        // Once the records are deleted nothing is found, so the result is an empty set.
        assertEquals(set(), call("deleteRecord", map, true));
    }

    private static Object call(String method, Object... args) {
        return TestData.invoke("BizGroupRecordService", method, args);
    }

    private static DynamicObject bill(int rows) {
        DynamicObject bill = obj(BILL);
        for (int i = 0; i < rows; i++) {
            bill.getDynamicObjectCollection("billentry").addNew().set("qty", i + 1);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    private static long entry(DynamicObject bill, int index) {
        return bill.getDynamicObjectCollection("billentry").get(index).getLong("id");
    }

    /**
     * Lists this form's records made by destination as bizentryid=iscompleted, sorted so the text
     * does not depend on query order.
     */
    private static String records() {
        List<String> rows = new ArrayList<>();
        for (DynamicObject r : QueryServiceHelper.query("im_bizgrouprecord", "bizentryid,iscompleted",
                new QFilter("entity", "=", BILL).and("isbydest", "=", true).toArray())) {
            rows.add(r.getLong("bizentryid") + "=" + r.getBoolean("iscompleted"));
        }
        Collections.sort(rows);
        return rows.toString();
    }

    private static Set<Long> set(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }
}
