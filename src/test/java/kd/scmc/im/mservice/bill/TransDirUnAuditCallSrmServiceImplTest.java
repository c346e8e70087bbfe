/*
 * Checks that the service deletes the listed pur_compdeliver bills. It also checks that an unknown
 * id makes the whole call fail with a message naming the bill and entity, leaving the existing
 * bill in place.
 */
package kd.scmc.im.mservice.bill;

import static java.util.Arrays.asList;
import static kd.scmc.im.mservice.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.mservice.TestData;

class TransDirUnAuditCallSrmServiceImplTest {

    /**
     * Puts the entity number and bill ids in a map under the key param of a CommonParam, the shape
     * that execute receives.
     */
    private static CommonParam param(Object... billIds) {
        Map<String, Object> param = new HashMap<>();
        param.put("entityNumber", "pur_compdeliver");
        param.put("billIds", asList(billIds));
        CommonParam commonParam = new CommonParam();
        commonParam.put("param", param);
        return commonParam;
    }

    private static DynamicObject load(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "pur_compdeliver");
    }

    @Test
    void purchaseBillIsDeleted() throws Exception {
        TestData.reset();
        DynamicObject p1 = save("pur_compdeliver", "billno", "P1", "billstatus", "C");
        DynamicObject p2 = save("pur_compdeliver", "billno", "P2", "billstatus", "C");
        // execute returns null on success; only P1 was listed, so P2 remains.
        assertNull(new TransDirUnAuditCallSrmServiceImpl().execute(param(p1.getPkValue()), null));
        assertNull(load(p1));
        assertNotNull(load(p2));
    }

    @Test
    void missingBillRaisesThePurchaseMessage() {
        TestData.reset();
        DynamicObject p1 = save("pur_compdeliver", "billno", "P1", "billstatus", "C");
        KDBizException e = assertThrows(KDBizException.class,
                () -> new TransDirUnAuditCallSrmServiceImpl().execute(param(p1.getPkValue(), 42L), null));
        // Bill 42 was never saved, and the message names both the id and the entity.
        assertEquals("Bill 42 of pur_compdeliver does not exist.", e.getMessage());
        // P1, listed in the same call, is neither deleted nor changed.
        assertEquals("C", load(p1).getString("billstatus"));
    }
}
