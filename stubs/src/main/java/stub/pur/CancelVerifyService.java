package stub.pur;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in replacement for the purchase application's ICancelVerifyService: tells which bill
 * entries are reconciled, from the stand-in's pur_reconciliation rows (billid, entryid).
 */
public class CancelVerifyService {

    /**
     * info "entityName", "entryKey" and "billIds" (bill id to entry ids). "data" maps each bill
     * that has reconciled entries among the given ones to those entry ids; "succed" is true when
     * no bill has any.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> CanCancelVerify(Map<String, Object> info) {
        Map<Long, List<Long>> billIds = (Map<Long, List<Long>>) info.get("billIds");
        Map<Long, List<Long>> reconciled = new HashMap<>();
        for (Map.Entry<Long, List<Long>> bill : billIds.entrySet()) {
            QFilter filter = new QFilter("billid", "=", bill.getKey()).and("entryid", "in", bill.getValue());
            List<Long> entryIds = new ArrayList<>();
            for (DynamicObject row : QueryServiceHelper.query("pur_reconciliation", "entryid", filter.toArray())) {
                entryIds.add(row.getLong("entryid"));
            }
            if (!entryIds.isEmpty()) {
                reconciled.put(bill.getKey(), entryIds);
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("data", reconciled);
        result.put("succed", reconciled.isEmpty());
        return result;
    }
}
