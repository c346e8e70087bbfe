/*
 * Checks InventoryInitService. setOrgWarehouseSetup sets a start date on listed warehouse setups,
 * and initExecute and batchInitExecute finish or undo initialisation per org and warehouse,
 * stamping an exec id. call() turns the results into "ok" or error text per item, and state()
 * reads back the stored setup, so each test compares both.
 */
package kd.scmc.im.mservice.inventoryinit;

import static kd.scmc.im.mservice.TestData.date;
import static kd.scmc.im.mservice.TestData.obj;
import static kd.scmc.im.mservice.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.DateFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.mservice.TestData;

class InventoryInitServiceImplTest {

    /**
     * The date is passed as text in the JVM's default date format, not a fixed pattern.
     */
    private static final String DAY = DateFormat.getDateInstance().format(date("2024-03-01"));

    private static DynamicObject setup(long whs, Object start, boolean finished) {
        // Every setup is in org 1, and warehouse name "W" + id is what the error texts show, e.g.
        // W22.
        return save("im_warehousesetup", "org", obj("bos_org", "id", 1L), "warehouse", obj("bd_warehouse", "id", whs, "name", "W" + whs),
                "startdate", start, "isfinishinit", finished);
    }

    /** The setup as stored: start date, finished, exec id. */
    private static String state(DynamicObject setup) {
        DynamicObject s = BusinessDataServiceHelper.loadSingle(setup.getPkValue(), "im_warehousesetup");
        // "0301 " when the start date is 2024-03-01, otherwise "- ", followed by the finished flag
        // and the exec id, e.g. "0301 false null".
        return (date("2024-03-01").equals(s.getDate("startdate")) ? "0301 " : "- ") + s.getBoolean("isfinishinit") + " " + s.getString("execid");
    }

    /** The results as "ok" or the error message, each followed by ";". */
    private static String call(String method, Object... args) {
        Object result = TestData.invoke("InventoryInitService", method, args);
        StringBuilder text = new StringBuilder();
        // The service may return one JSONObject or a list of them, and both are read as a list.
        for (Object r : result instanceof JSONObject ? new Object[]{result} : ((List<?>) result).toArray()) {
            text.append(((JSONObject) r).getBooleanValue("isSuccess") ? "ok" : ((JSONObject) r).getString("errorMessage")).append(';');
        }
        return text.toString();
    }

    @Test
    void startDatesAreSet() {
        TestData.reset();
        DynamicObject a = setup(21L, null, false), b = setup(22L, date("2023-01-01"), false);
        // Ids go as one comma-joined string; b's earlier date 2023-01-01 is overwritten.
        assertEquals("ok;", call("setOrgWarehouseSetup", DAY, a.getPkValue() + "," + b.getPkValue()));
        assertEquals("0301 false null", state(a));
        assertEquals("0301 false null", state(b));
    }

    @Test
    void aBadDateAndAFinishedWarehouseAreRefused() {
        TestData.reset();
        DynamicObject a = setup(21L, null, false), b = setup(22L, date("2023-01-01"), true);
        assertEquals("启用日期格式错误：Unparseable date: \"x\"。;", call("setOrgWarehouseSetup", "x", a.getPkValue().toString()));
        // Only the finished W22 is reported, and a still gets the new date while b keeps no
        // 2024-03-01 date.
        assertEquals("仓库W22已结束初始化，不能修改启用日期。;", call("setOrgWarehouseSetup", DAY, a.getPkValue() + "," + b.getPkValue()));
        assertEquals("0301 false null", state(a));
        assertEquals("- true null", state(b));
    }

    @Test
    void initialisationIsFinishedAndUndone() {
        TestData.reset();
        DynamicObject a = setup(21L, date("2024-03-01"), false), b = setup(22L, date("2024-03-01"), false);
        // Arguments are org id, warehouse id, exec id and "finish".
        assertEquals("ok;", call("initExecute", "1", "21", "e1", "finish"));
        assertEquals("0301 true e1", state(a));
        // The batch JSON maps org to warehouses and gives one result per warehouse. W21, already
        // finished, is refused, while W22 is finished under e2.
        assertEquals("仓库W21已结束初始化。;ok;", call("batchInitExecute", "{\"1\":[\"21\",\"22\"]}", "e2", "finish"));
        assertEquals("0301 true e2", state(b));
        // Numeric warehouse ids are accepted too; "unfinish" clears the flag and stamps e3.
        assertEquals("ok;ok;", call("batchInitExecute", "{\"1\":[21,22]}", "e3", "unfinish"));
        assertEquals("0301 false e3", state(a));
    }

    @Test
    void aMissingSetupOrStartDateOrStateIsRefused() {
        TestData.reset();
        DynamicObject a = setup(21L, null, false);
        setup(22L, date("2024-03-01"), false);
        // W21 lacks a start date and warehouse 23 has no setup, so both are refused and a stays
        // unchanged.
        assertEquals("仓库W21未设置启用日期。;组织1的仓库23没有仓库设置。;", call("batchInitExecute", "{\"1\":[\"21\",\"23\"]}", "e1", "finish"));
        assertEquals("- false null", state(a));
        // Undoing a setup that was never finished is refused.
        assertEquals("仓库W22未结束初始化。;", call("initExecute", "1", "22", "e1", "unfinish"));
    }
}
