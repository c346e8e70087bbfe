package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the platform: bill types of a form, read from the bos_billtype objects.
 */
public class BillTypeApHelper {

    public static Long getDefaultBillTypeId(String formId) {
        QFilter filter = new QFilter("billformid", "=", formId).and("isdefault", "=", Boolean.TRUE);
        DynamicObject billType = QueryServiceHelper.queryOne("bos_billtype", "id", filter.toArray());
        return billType == null ? null : billType.getLong("id");
    }
}
