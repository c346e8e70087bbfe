/*
 * Marks the given entries of bills as balanced, recording the settlement org and log id, then
 * saves the bills. After that it loads the log of the kind created by BalanceInvExecuteHelper and
 * closes it with status "B" and the number of entries marked.
 */
package kd.scmc.im.business.balanceinv;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 库存结算执行
 */
public class BalanceInvStepExecutor {

    /**
     * 把单据的这些分录标记为已结算，记下结算组织和结算日志，再关闭结算日志：状态"B"（完成），记下结算分录数
     */
    public void execute(String entityNum, Object[] entryIds, Long balanceOrgId, Long balanceLogId) {
        Set<Long> entryIdSet = new HashSet<>();
        for (Object entryId : entryIds) {
            // Ids go through toString so that Long, Integer or String ids all match getLong below,
            // and duplicates collapse. A non-numeric id throws NumberFormatException before
            // anything is loaded.
            entryIdSet.add(Long.valueOf(entryId.toString()));
        }
        DynamicObject balanceOrg = BusinessDataServiceHelper.loadSingle(balanceOrgId, "bos_org");
        // The filter selects bills rather than entries, so the loop below checks each entry's id
        // against the set again.
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityNum, "id,billentry.id", new QFilter("billentry.id", "in", entryIdSet).toArray());
        int entryCount = 0;
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                if (entryIdSet.contains(entry.getLong("id"))) {
                    entry.set("isbalanced", Boolean.TRUE);
                    entry.set("balanceorg", balanceOrg);
                    entry.set("balancelogid", balanceLogId);
                    // Only matched entries are counted. For example, 3 ids with one not found give
                    // an entrycount of 2.
                    entryCount++;
                }
            }
        }
        SaveServiceHelper.save(bills);
        // The log is updated only after the bills have been saved.
        DynamicObject log = BusinessDataServiceHelper.loadSingle(balanceLogId, "im_balanceinvlog");
        log.set("status", "B");
        log.set("entrycount", entryCount);
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
