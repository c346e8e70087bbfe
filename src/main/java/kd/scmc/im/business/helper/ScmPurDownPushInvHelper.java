/*
 * Deletes inventory bills of one entity whose entries come from the given source bills. If any
 * loaded bill has status "C", it returns failure listing their bill numbers and deletes nothing.
 * Otherwise it runs the platform delete operation on all of them at once and reports that
 * operation's message on failure. Finding no bills counts as success.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 采购取消时删除下推的库存单据
 */
public class ScmPurDownPushInvHelper {

    /**
     * 删除源单为这些采购单据的库存单据；有已审核的单据时一张也不删
     *
     * @param param entityNumber 库存单据标识，srcBillIds 源单id
     * @return success 是否成功，失败时 message 为原因
     */
    public static Map<String, Object> deleteScmDownInvBill(Map<String, Object> param) {
        String entityNumber = (String) param.get("entityNumber");
        // srcBillIds is passed as it is into an "in" filter, so it must be a value that the filter
        // accepts.
        QFilter filter = new QFilter("billentry.srcbillid", "in", param.get("srcBillIds"));
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityNumber, "id,billno,billstatus", filter.toArray());
        Map<String, Object> result = new HashMap<>();
        List<String> auditedBillNos = new ArrayList<>();
        for (DynamicObject bill : bills) {
            // Every audited bill is collected before returning, so the message lists all of them,
            // not just the first.
            if ("C".equals(bill.getString("billstatus"))) {
                auditedBillNos.add(bill.getString("billno"));
            }
        }
        if (!auditedBillNos.isEmpty()) {
            result.put("success", Boolean.FALSE);
            result.put("message", ResManager.loadKDString("下游库存单据{0}已审核，不能删除。", "ScmPurDownPushInvHelper_0",
                    "scmc-im-business", String.join(",", auditedBillNos)));
            return result;
        }
        // With no bills, the delete operation is skipped and the result is still success.
        if (bills.length > 0) {
            OperationResult opResult = OperationServiceHelper.executeOperate("delete", entityNumber, bills, null);
            if (!opResult.isSuccess()) {
                result.put("success", Boolean.FALSE);
                result.put("message", opResult.getMessage());
                return result;
            }
        }
        result.put("success", Boolean.TRUE);
        return result;
    }
}
