/*
 * Checks the mobile property-change service for transfer bills. A bill is built in memory with
 * entry rows, and change() reports which fields changed on which entries. The rows are then
 * inspected for the values the service recomputed or cleared. Rows not named in the change map are
 * expected to stay as they were.
 */
package kd.scmc.im.mservice.mobile;

import static kd.scmc.im.mservice.TestData.invoke;
import static kd.scmc.im.mservice.TestData.obj;
import static kd.scmc.im.mservice.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.scmc.im.mservice.TestData;

class TransApplyPropChangeServiceImplTest {

    /**
     * Short aliases for entity names used throughout.
     */
    private static final String ORG = "bos_org", U = "bd_measureunits", W = "bd_warehouse", L = "bd_location";

    private static DynamicObject ref(String entity, long id) {
        return obj(entity, "id", id);
    }

    /**
     * Takes name/value pairs in turn, so the argument count must be even.
     */
    private static DynamicObject row(DynamicObject bill, Object... nameValues) {
        DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
        for (int i = 0; i < nameValues.length; i += 2) {
            row.set((String) nameValues[i], nameValues[i + 1]);
        }
        return row;
    }

    /** Calls the service with entry id, comma-joined changed fields, … */
    private static Object change(DynamicObject bill, Object... idFields) {
        Map<Long, List<String>> info = new HashMap<>();
        for (int i = 0; i < idFields.length; i += 2) {
            // Maps entry id to the changed field names; "outorg,warehouse" becomes two names.
            info.put((Long) idFields[i], Arrays.asList(((String) idFields[i + 1]).split(",")));
        }
        return invoke("InvPropChange4Mobile", "propChange4Mob", bill, new ArrayList<>(), info);
    }

    private static String ids(DynamicObject row, String fields) {
        StringBuilder ids = new StringBuilder();
        for (String field : fields.split(",")) {
            ids.append(row.get(field + ".id")).append(',');
        }
        return ids.toString();
    }

    private static String qty(DynamicObject row) {
        return row.getBigDecimal("baseqty").stripTrailingZeros().toPlainString() + " " + row.get("amount");
    }

    @Test
    void aQtyChangeRecomputesBaseQtyAndAmount() {
        TestData.reset();
        // For material 51, one unit 61 converts to 12 units 62 (numerator 12, denominator 1).
        save("bd_measureunitconv", "material", ref("bd_material", 51L), "srcunit", ref(U, 61L), "desunit", ref(U, 62L),
                "numerator", 12, "denominator", 1);
        DynamicObject material = obj("bd_materialinventoryinfo", "masterid", ref("bd_material", 51L));
        DynamicObject bill = obj("im_transdirbill", "settlescurrency", obj("bd_currency", "amtprecision", 2));
        // Row a: 3 of unit 61 gives base 36, and amount 3 × 1.005 = 3.015 rounds to 3.02 at the
        // currency's 2 decimals.
        DynamicObject a = row(bill, "id", 1L, "qty", 3, "price", "1.005", "material", material, "unit", ref(U, 61L), "baseunit", ref(U, 62L));
        // Row b converts the other way: 24 of unit 62 gives base 2, with amount 24 × 0.5 = 12.00.
        DynamicObject b = row(bill, "id", 2L, "qty", 24, "price", "0.5", "material", material, "unit", ref(U, 62L), "baseunit", ref(U, 61L));
        // Row c is left out of the change, so its base quantity stays 0 and its amount stays
        // unset.
        DynamicObject c = row(bill, "id", 3L, "qty", 5, "price", 1, "material", material, "unit", ref(U, 61L), "baseunit", ref(U, 62L));

        // The service returns the same bill instance it was given.
        assertEquals(bill, change(bill, 1L, "qty", 2L, "qty"));
        assertEquals("36 3.02", qty(a));
        assertEquals("2 12.00", qty(b));
        assertEquals("0 null", qty(c));
    }

    @Test
    void anOutOrgChangeResetsTheOutSideAndAnInOrgChangeIsRefusedWithinAnOrg() {
        TestData.reset();
        // Org 31 has accounting org 39 and org 33 has none; the owners set after a change come
        // from this.
        save(ORG, "id", 31L, "accountorg", ref(ORG, 39L));
        save(ORG, "id", 33L);
        for (String type : new String[]{"A", "B"}) {
            DynamicObject bill = obj("im_transapply", "transtype", type);
            DynamicObject a = row(bill, "id", 1L, "outorg", ref(ORG, 31L), "inorg", ref(ORG, 32L), "ownertype", ORG, "keepertype", ORG,
                    "inownertype", ORG, "inkeepertype", ORG, "warehouse", ref(W, 71L), "location", ref(L, 81L),
                    "inwarehouse", ref(W, 72L), "inlocation", ref(L, 82L), "inowner", ref(ORG, 32L), "inkeeper", ref(ORG, 32L));
            DynamicObject b = row(bill, "id", 2L, "outorg", ref(ORG, 33L), "ownertype", "bd_supplier", "keepertype", ORG,
                    "warehouse", ref(W, 73L), "location", ref(L, 83L), "owner", ref("bd_supplier", 91L));

            change(bill, 1L, "outorg", 2L, "outorg,warehouse");
            String fields = "inorg,warehouse,location,inwarehouse,inlocation,owner,inowner,keeper,inkeeper";
            // Type A expects the in-side to follow the new out org: in org 31, warehouses and
            // locations cleared, owners 39, keepers 31. Type B expects the out-side reset but the
            // in-side kept.
            assertEquals("A".equals(type) ? "31,null,null,null,null,39,39,31,31," : "32,null,null,72,82,39,32,31,32,", ids(a, fields));
            // Row b, with a supplier owner, keeps its warehouse 73 and loses location and owner;
            // the keeper becomes 33.
            assertEquals("73,null,null,33,", ids(b, "warehouse,location,owner,keeper"));
        }

        DynamicObject bill = obj("im_transapply", "transtype", "A");
        row(bill, "id", 1L, "inorg", ref(ORG, 32L));
        // For type A, changing an entry's in org is refused.
        assertEquals("组织内调拨不允许修改分录调入组织。", assertThrows(KDBizException.class, () -> change(bill, 1L, "inorg")).getMessage());
    }
}
