package stub.pur;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in replacement for the purchase application's IBillGenericService: unaudits and deletes
 * bills in the stand-in's store.
 */
public class BillGenericService {

    /**
     * param "entityNumber" and "billIds" (a collection or an array of ids). When a bill is missing
     * nothing is touched and "success" is false with a "message"; else every bill is unaudited
     * (billstatus "A"), then deleted, and "success" is true.
     */
    public Map<String, Object> unAuditAndDeleteBill(Map<String, Object> param) {
        String entity = (String) param.get("entityNumber");
        Object ids = param.get("billIds");
        Collection<?> billIds = ids instanceof Object[] ? Arrays.asList((Object[]) ids) : (Collection<?>) ids;
        Map<String, Object> result = new HashMap<>();
        DynamicObject[] bills = new DynamicObject[billIds.size()];
        int i = 0;
        for (Object id : billIds) {
            bills[i] = BusinessDataServiceHelper.loadSingle(id, entity);
            if (bills[i++] == null) {
                result.put("success", false);
                result.put("message", "Bill " + id + " of " + entity + " does not exist.");
                return result;
            }
        }
        for (DynamicObject bill : bills) {
            bill.set("billstatus", "A");
        }
        SaveServiceHelper.update(bills);
        OperationServiceHelper.executeOperate("delete", entity, bills, null);
        result.put("success", true);
        return result;
    }
}
