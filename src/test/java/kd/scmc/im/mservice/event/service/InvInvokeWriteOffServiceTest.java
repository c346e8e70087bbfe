/*
 * Checks that InvInvokeWriteOffService, on the "audit" of red bills, writes verify records that
 * pair each red bill (target) with its blue source bill. Purchase-in bills go to ap_verifyrecord
 * and sales-out bills to ar_verifyrecord. reset() prepares a clean store with an org and an
 * enabled KC0005 call config. blue() and red() build the source and red bills, audit() runs the
 * service, and records() reduces the stored records to id sets.
 */
package kd.scmc.im.mservice.event.service;

import static java.util.Arrays.asList;
import static kd.scmc.im.mservice.TestData.obj;
import static kd.scmc.im.mservice.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.mservice.TestData;

class InvInvokeWriteOffServiceTest {

    /**
     * Set by reset() and used by blue() and red() for the bills' org.
     */
    private DynamicObject org;

    /**
     * Kept so a test can disable this config and check that auditing then writes nothing.
     */
    private DynamicObject kc5;

    private void reset() {
        TestData.reset();
        // Clears any stored iswriteoffplan row so its value does not carry over into these tests.
        DB.execute(DBRoute.of("scm"), "delete from t_im_invdbparam where fkey = 'iswriteoffplan'");
        org = save("bos_org", "number", "O1");
        kc5 = save("sbs_intersystemcallconf", "number", "KC0005", "enable", true);
    }

    private static DynamicObjectCollection entries(DynamicObject... rows) {
        DynamicObjectCollection entries = new DynamicObjectCollection();
        entries.addAll(asList(rows));
        return entries;
    }

    private DynamicObject blue(String form, boolean colla) {
        // Two entries, one with 5 unverified and one with 0. The supplier's issuppcolla flag makes
        // the source collaborative or not.
        return save(form, "org", org, "supplier", obj("bd_supplier", "issuppcolla", colla),
                "billentry", entries(obj("e", "unverifyqty", 5), obj("e", "unverifyqty", 0)));
    }

    private DynamicObject red(String form, DynamicObject src, Object... more) {
        DynamicObject bill = obj(form, more);
        bill.set("org", org);
        // The single entry points back to the source through srcbillentity and srcbillid; the
        // service finds the blue bill this way.
        bill.set("billentry", entries(obj("e", "srcbillentity", form, "srcbillid", src.getPkValue())));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /** "sources|targets" of the saved verify records. */
    private static String records(String entity) {
        // TreeSets make the text independent of query order and duplicates, giving e.g. "[b1,
        // b2]|[r1, r2]".
        Set<Object> sources = new TreeSet<>();
        Set<Object> targets = new TreeSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "sourceid,targetid", null)) {
            sources.add(row.get("sourceid"));
            targets.add(row.get("targetid"));
        }
        return sources + "|" + targets;
    }

    private static void audit(String form, DynamicObject... bills) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject bill : bills) {
            ids.add(bill.getPkValue());
        }
        new InvInvokeWriteOffService(form, "audit", ids).invoke();
    }

    @Test
    void purInAuditVerifiesAgainstTheBlueSources() {
        reset();
        DynamicObject b1 = blue("im_purinbill", false);
        DynamicObject b2 = blue("im_purinbill", false);
        DynamicObject r1 = red("im_purinbill", b1);
        DynamicObject r2 = red("im_purinbill", b2);
        // A charge-off red bill is expected to produce no record, for neither itself nor its
        // source.
        DynamicObject chargeOff = red("im_purinbill", blue("im_purinbill", false), "ischargeoff", true);
        audit("im_purinbill", r1, r2, chargeOff);
        assertEquals(new TreeSet<>(asList(b1.getPkValue(), b2.getPkValue())) + "|"
                + new TreeSet<>(asList(r1.getPkValue(), r2.getPkValue())), records("ap_verifyrecord"));
    }

    @Test
    void reconciledCollaborativeSourceLeftOutAndSwitchOffCallsNothing() {
        reset();
        save("sbs_intersystemcallconf", "number", "KC0004", "enable", true);
        DynamicObject b1 = blue("im_purinbill", true);
        DynamicObject b2 = blue("im_purinbill", false);
        // A reconciliation row on b1's first entry, together with a collaborative supplier and
        // KC0004 enabled, is expected to keep b1 out, leaving only b2 as a source.
        save("pur_reconciliation", "billid", b1.getPkValue(),
                "entryid", b1.getDynamicObjectCollection("billentry").get(0).getPkValue());
        DynamicObject r1 = red("im_purinbill", b1);
        DynamicObject r2 = red("im_purinbill", b2);
        audit("im_purinbill", r1, r2);
        assertTrue(records("ap_verifyrecord").startsWith("[" + b2.getPkValue() + "]|"));

        DeleteServiceHelper.delete("ap_verifyrecord", null);
        // With KC0005 disabled, the same audit is expected to write no records.
        kc5.set("enable", false);
        SaveServiceHelper.save(new DynamicObject[]{kc5});
        audit("im_purinbill", r1, r2);
        assertEquals("[]|[]", records("ap_verifyrecord"));
    }

    @Test
    void redSalOutVerifiedUnlessSalAutoVerifyOff() {
        reset();
        DynamicObject s1 = red("im_saloutbill", blue("im_saloutbill", false), "invscheme", obj("im_biztype", "bizdirection", "1"));
        DynamicObject sb2 = blue("im_saloutbill", false);
        // s1 has business direction "1" and s2 has "0"; only s1 is expected to be verified against
        // its source.
        DynamicObject s2 = red("im_saloutbill", sb2, "invscheme", obj("im_biztype", "bizdirection", "0"));
        audit("im_saloutbill", s1, s2);
        Object source = s1.getDynamicObjectCollection("billentry").get(0).get("srcbillid");
        assertEquals("[" + source + "]|[" + s1.getPkValue() + "]", records("ar_verifyrecord"));

        DeleteServiceHelper.delete("ar_verifyrecord", null);
        // Setting salautoverify to "0" is expected to stop sales-out verification.
        save("im_invdbparam", "key", "salautoverify", "value", "0");
        audit("im_saloutbill", s1, s2);
        assertEquals("[]|[]", records("ar_verifyrecord"));
    }
}
