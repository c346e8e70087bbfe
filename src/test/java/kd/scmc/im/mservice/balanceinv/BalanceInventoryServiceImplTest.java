/*
 * Checks that a balance log starts in status A, and that balancing through it marks exactly the
 * chosen entry rows and closes the log. Two purchase-in bills get two rows each, and three of the
 * four rows are balanced. The untouched row shows that balancing works on the listed rows, not on
 * whole bills.
 */
package kd.scmc.im.mservice.balanceinv;

import static kd.scmc.im.mservice.TestData.invoke;
import static kd.scmc.im.mservice.TestData.obj;
import static kd.scmc.im.mservice.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.mservice.TestData;

class BalanceInventoryServiceImplTest {

    @Test
    void logCreatedEntriesMarkedLogClosed() {
        TestData.reset();
        long orgId = save("bos_org", "number", "ORG1").getLong("id");
        DynamicObject bill1 = obj("im_purinbill", "billno", "P1");
        DynamicObject bill2 = obj("im_purinbill", "billno", "P2");
        // bill1 and bill2 each appear twice, so each gets two entry rows before saving.
        for (DynamicObject bill : new DynamicObject[]{bill1, bill1, bill2, bill2}) {
            bill.getDynamicObjectCollection("billentry").addNew();
        }
        SaveServiceHelper.save(new DynamicObject[]{bill1, bill2});
        // Read after the save so the rows carry their generated ids.
        DynamicObjectCollection rows1 = bill1.getDynamicObjectCollection("billentry");
        DynamicObjectCollection rows2 = bill2.getDynamicObjectCollection("billentry");

        Map<String, Object> logParam = new HashMap<>();
        // The log parameter uses the key entitynum, while the balance call below uses entityNum.
        logParam.put("entitynum", "im_purinbill");
        Long logId = (Long) invoke("IBalanceInventoryService", "createBalanceInvLog", logParam);
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, "im_balanceinvlog");
        assertEquals("A", log.getString("status"));
        assertEquals("im_purinbill", log.getString("entitynum"));

        Map<String, Object> param = new HashMap<>();
        param.put("entityNum", "im_purinbill");
        // Both rows of P1 and only the second row of P2.
        param.put("entryIds", new Object[]{rows1.get(0).getPkValue(), rows1.get(1).getPkValue(), rows2.get(1).getPkValue()});
        param.put("balanceOrgId", orgId);
        param.put("balanceLogId", logId);
        invoke("IBalanceInventoryService", "balanceInventory", param);

        // Reloaded from the store because the service changes the saved data, not these in-memory
        // objects.
        log = BusinessDataServiceHelper.loadSingle(logId, "im_balanceinvlog");
        assertEquals("B", log.getString("status"));
        // entrycount equals the number of entry ids passed, three.
        assertEquals(3, log.getInt("entrycount"));
        rows1 = BusinessDataServiceHelper.loadSingle(bill1.getPkValue(), "im_purinbill").getDynamicObjectCollection("billentry");
        rows2 = BusinessDataServiceHelper.loadSingle(bill2.getPkValue(), "im_purinbill").getDynamicObjectCollection("billentry");
        for (DynamicObject row : new DynamicObject[]{rows1.get(0), rows1.get(1), rows2.get(1)}) {
            assertEquals(true, row.getBoolean("isbalanced"));
            assertEquals(orgId, row.getLong("balanceorg.id"));
            assertEquals((long) logId, row.getLong("balancelogid"));
        }
        // The first row of P2 keeps its defaults: not balanced, with log id 0.
        assertEquals(false, rows2.get(0).getBoolean("isbalanced"));
        assertEquals(0L, rows2.get(0).getLong("balancelogid"));
    }
}
