/*
 * Collects, per form, the ids of business bills that have business-group records, and deletes
 * those records when isDel is true. Each map entry becomes one filter on the form key and its bill
 * ids. The same filter drives both the query and the delete, so the ids returned are the ones
 * found before removal.
 */
package kd.scmc.im.cal.business.bizgroup;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 业务成组记录删除
 */
public class BizGroupRecordDelete4Im {

    /**
     * 查找有业务成组记录的单据，isDel为真时删除这些记录
     *
     * @param form2BizbillidMap 单据标识与业务单据id集合的映射
     * @param isDel             是否删除记录
     * @return 有记录的业务单据id
     */
    public static Set<Long> deleteRecord(Map<String, Set<Long>> form2BizbillidMap, boolean isDel) {
        Set<Long> recordBillIds = new HashSet<>(16);
        for (Map.Entry<String, Set<Long>> entry : form2BizbillidMap.entrySet()) {
            QFilter[] filters = new QFilter("entity", "=", entry.getKey()).and("bizbillid", "in", entry.getValue()).toArray();
            // Runs before the delete so the records are still there to be read; a bill with
            // several records adds its id once because the result is a set.
            for (DynamicObject record : QueryServiceHelper.query(BizGroupRecordCreater.BIZ_GROUP_RECORD, "bizbillid", filters)) {
                recordBillIds.add(record.getLong("bizbillid"));
            }
            if (isDel) {
                DeleteServiceHelper.delete(BizGroupRecordCreater.BIZ_GROUP_RECORD, filters);
            }
        }
        return recordBillIds;
    }
}
