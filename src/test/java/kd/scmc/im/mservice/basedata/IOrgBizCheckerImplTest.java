/*
 * Verifies that checkBizClear returns a blocking message for an org whose stock start record has
 * status B.
 */
package kd.scmc.im.mservice.basedata;

import static kd.scmc.im.mservice.TestData.invoke;
import static kd.scmc.im.mservice.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.scmc.im.mservice.TestData;

class IOrgBizCheckerImplTest {

    @Test
    void onlyAnOrgWithStockStartedIsBlocked() {
        TestData.reset();
        save("im_invstart", "org", 11L, "startstatus", "B");
        save("im_invstart", "org", 12L, "startstatus", "A");

        assertEquals("该库存组织已启用库存，请先到库存管理应用下反启用该库存组织相关的库存。",
                invoke("IOrgBizChecker", "checkBizClear", 11L));
        // With status A the check passes and returns null.
        assertNull(invoke("IOrgBizChecker", "checkBizClear", 12L));
    }
}
