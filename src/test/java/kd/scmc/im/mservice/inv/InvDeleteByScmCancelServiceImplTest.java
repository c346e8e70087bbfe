/*
 * Checks that deleteScmDownInvBill deletes the purchase-in bills whose entries come from the given
 * source bill ids. When any matching bill is audited, it refuses the whole request and deletes
 * nothing. The answer is a map with "success" and, on refusal, "message".
 */
package kd.scmc.im.mservice.inv;

import static java.util.Arrays.asList;
import static kd.scmc.im.mservice.TestData.invoke;
import static kd.scmc.im.mservice.TestData.obj;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.mservice.TestData;

class InvDeleteByScmCancelServiceImplTest {

    /** A purchase-in bill whose entry rows come from those source bills; its id. */
    private static Object bill(String billno, String status, long... srcBillIds) {
        DynamicObject bill = obj("im_purinbill", "billno", billno, "billstatus", status);
        for (long srcBillId : srcBillIds) {
            bill.getDynamicObjectCollection("billentry").addNew().set("srcbillid", srcBillId);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill.getPkValue();
    }

    private static Map<?, ?> delete(Long... srcBillIds) {
        // The service takes the target form under "entityNumber" and the cancelled sources under
        // "srcBillIds".
        Map<String, Object> param = new HashMap<>();
        param.put("entityNumber", "im_purinbill");
        param.put("srcBillIds", asList(srcBillIds));
        return (Map<?, ?>) invoke("InvDeleteByScmCancelService", "deleteScmDownInvBill", param);
    }

    @Test
    void billsOfCancelledSourcesAreDeleted() {
        TestData.reset();
        Object a = bill("IN1", "A", 100L);
        // IN2 comes from 102 and 101; matching 101 alone is expected to delete the whole bill.
        // IN3's source 103 is not requested, so IN3 stays.
        Object b = bill("IN2", "B", 102L, 101L);
        Object kept = bill("IN3", "C", 103L);

        assertEquals(Boolean.TRUE, delete(100L, 101L).get("success"));
        assertNull(BusinessDataServiceHelper.loadSingle(a, "im_purinbill"));
        assertNull(BusinessDataServiceHelper.loadSingle(b, "im_purinbill"));
        assertNotNull(BusinessDataServiceHelper.loadSingle(kept, "im_purinbill"));
    }

    @Test
    void anAuditedBillRefusesAndNothingIsDeleted() {
        TestData.reset();
        Object a = bill("IN1", "A", 200L);
        Object b = bill("IN2", "C", 201L);

        // IN2 is audited (status C), so the call fails, naming IN2. The unaudited IN1 also
        // survives, because nothing is deleted.
        Map<?, ?> result = delete(200L, 201L);
        assertEquals(Boolean.FALSE, result.get("success"));
        assertEquals("下游库存单据IN2已审核，不能删除。", result.get("message"));
        assertNotNull(BusinessDataServiceHelper.loadSingle(a, "im_purinbill"));
        assertNotNull(BusinessDataServiceHelper.loadSingle(b, "im_purinbill"));
    }
}
