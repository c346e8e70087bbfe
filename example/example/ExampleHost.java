/*
 * Seeds an organisation, a warehouse setup, a default count-bill type, a material with its
 * inventory info and two real-balance rows, then runs three flows in order and prints each result.
 * First it sets the warehouse's start date and finishes its initialisation by calling the
 * inventory init service by method name. Then it saves and audits a count scheme for the
 * organisation and lists the count bills loaded by that scheme's id. Last it writes rows to the
 * scm database, runs the sales-out upgrade and reads the entries back. The later steps reuse the
 * organisation and setup objects saved first, so the seeding must run before them.
 */
package example;

import java.text.DateFormat;
import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.mservice.count.InvCountSchemeAuditServiceImpl;
import kd.scmc.im.mservice.upgrade.SalOutBillUpgradeServiceImpl;

/**
 * Example host: does the platform's part on the platform stand-in. It puts a little data into the
 * stand-in, sets a warehouse's start date and finishes its initialisation through the services
 * by name, audits a count scheme, runs one upgrade, and prints what came back.
 */
public class ExampleHost {

    public static void main(String[] args) {
        // The organisation is saved with the explicit id 1001, and the balance rows and the
        // initExecute call refer to it by that raw number, so these ids must stay in step
        // (likewise warehouse 2001 and material 3001).
        DynamicObject org = save("bos_org", "id", 1001L, "number", "ORG-1", "name", "Example org");
        DynamicObject setup = save("im_warehousesetup", "org", org, "warehouse", 2001L);
        save("bos_billtype", "billformid", "im_invcountbill", "isdefault", Boolean.TRUE);
        DynamicObject material = save("bd_material", "id", 3001L, "number", "M-1", "name", "Bolt");
        save("bd_materialinventoryinfo", "masterid", material, "createorg", org, "status", "C", "ctrlstrategy", "5");
        // This row and the next have the same org, warehouse, material and units, with quantities
        // 12 and -3, so summing them gives 9.
        save("im_inv_realbalance", "org", 1001L, "warehouse", 2001L, "material", 3001L, "unit", 1L, "baseunit", 1L,
                "qty", 12, "baseqty", 12, "qty2nd", 0);
        save("im_inv_realbalance", "org", 1001L, "warehouse", 2001L, "material", 3001L, "unit", 1L, "baseunit", 1L,
                "qty", -3, "baseqty", -3, "qty2nd", 0);

        // 1. the warehouse's start date, then the end of its initialisation, by service name
        String startDate = DateFormat.getDateInstance().format(new Date(0));
        // The start date is passed as text: the epoch day formatted in the default locale. The
        // setup id is passed as one string, the same comma-separated id form that
        // OrgWarehouseSetupHelper.setOrgWarehouseSetup splits.
        System.out.println("setOrgWarehouseSetup: " + invoke("setOrgWarehouseSetup", startDate, setup.getPkValue().toString()));
        // This call runs after the start date is set, because InitExecHelper.initExecute refuses a
        // setup whose start date is empty.
        System.out.println("initExecute: " + invoke("initExecute", "1001", "2001", "exec-1", "finish"));

        // 2. auditing a count scheme over the finished warehouse
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("im_invcountscheme");
        scheme.set("billno", "PD-001");
        scheme.set("org", org);
        scheme.set("billstatus", "C");
        scheme.set("gencountstatus", "A");
        scheme.set("backupcondition", "invacc");
        scheme.set("enddate", new Date());
        scheme.set("countzeroinv", Boolean.FALSE);
        scheme.set("enablecheck", Boolean.TRUE);
        scheme.set("defaultvalue", "A");
        scheme.getDynamicObjectCollection("dimensionentity").addNew().set("dimension", "warehouse");
        // The scheme is saved before the audit so that it has a primary key. That key goes into
        // the audit parameter and into the filter for the generated count bills.
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        CommonParam param = new CommonParam();
        param.put("id", scheme.getPkValue());
        new InvCountSchemeAuditServiceImpl().execute(param, null);
        // Loads the count bills whose schemeid is this scheme's key, with their billentry
        // collection, so the dotted paths below can be read from each bill and entry.
        for (DynamicObject bill : BusinessDataServiceHelper.load("im_invcountbill", "billentry",
                new QFilter("schemeid", "=", scheme.getPkValue()).toArray())) {
            System.out.println("count bill of scheme " + bill.get("schemenumber") + ", org " + bill.get("org.number"));
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                System.out.println("  entry " + entry.get("seq") + ": warehouse " + entry.get("warehouse") + ", material "
                        + entry.get("material.masterid.name") + ", qtyacc " + entry.get("qtyacc") + ", qty " + entry.get("qty")
                        + ", checkqty " + entry.get("checkqty") + ", gainqty " + entry.get("gainqty"));
            }
        }
        // The scheme is reloaded by key rather than read from the local object, because the audit
        // received only the id.
        System.out.println("scheme gencountstatus: " + BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "im_invcountscheme").get("gencountstatus"));

        // 3. one upgrade: kit pids of sales-out entries, with the kit parameter on
        DBRoute scm = DBRoute.of("scm");
        // Enables the parameter row before the upgrade runs, so the upgrade finds it on.
        DB.execute(scm, "insert into t_sbs_scmcapplevelparam (fnumber, fenable) values (?, ?)", new Object[]{"KIT0001", "1"});
        // Two sales-out entries: entry 1 with pid 0, and entry 2 with pid 1, which is entry 1's
        // id.
        DB.execute(scm, "insert into t_im_saloutbillentry (fentryid, fpid) values (?, ?), (?, ?)", new Object[]{1L, 0L, 2L, 1L});
        UpgradeResult result = new SalOutBillUpgradeServiceImpl().beforeExecuteSqlWithResult("1.0", null, "scm", null);
        System.out.println("upgrade: " + result.getLog());
        // try-with-resources closes the DataSet after the rows are printed.
        try (DataSet rows = DB.queryDataSet("example", scm, "select fentryid, fkitpid from t_im_saloutbillentry order by fentryid")) {
            for (Row row : rows) {
                System.out.println("  sales-out entry " + row.get("fentryid") + ": fkitpid " + row.get("fkitpid"));
            }
        }
    }

    /**
     * Builds a new object of the entity, sets properties from alternating name/value arguments,
     * saves it at once and returns it so later calls can link to it. Names must be Strings. An odd
     * argument count throws ArrayIndexOutOfBoundsException at the last name.
     */
    private static DynamicObject save(String entity, Object... nameValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            object.set((String) nameValues[i], nameValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    /**
     * Every call goes to the InventoryInitService of "scm"/"im", with the method chosen by name
     * and the arguments passed positionally.
     */
    private static Object invoke(String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("scm", "im", "InventoryInitService", method, args);
    }
}
