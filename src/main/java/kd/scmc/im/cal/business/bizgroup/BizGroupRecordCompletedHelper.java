/*
 * Sets the iscompleted flag on im_bizgrouprecord records, either for chosen entries within given
 * bills or, in the chargeoff variant, for whole bills. Each group is loaded, changed and saved
 * separately, the true group first and then the false group.
 */
package kd.scmc.im.cal.business.bizgroup;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 业务成组记录完成状态
 */
public class BizGroupRecordCompletedHelper {

    /**
     * 按分录设置单据的业务成组记录是否完成
     *
     * @param billIds       业务单据id
     * @param trueEntryIds  置为完成的分录id
     * @param falseEntryIds 置为未完成的分录id
     */
    public static void setBizGroupCompleted(Set<Long> billIds, Set<Long> trueEntryIds, Set<Long> falseEntryIds) {
        // The bill filter is shared by both updates, so entries outside billIds are never touched.
        QFilter billFilter = new QFilter("bizbillid", "in", billIds);
        setCompleted(new QFilter("bizentryid", "in", trueEntryIds).and(billFilter), true);
        // An entry id present in both sets ends up not completed, because the false update runs
        // second.
        setCompleted(new QFilter("bizentryid", "in", falseEntryIds).and(billFilter), false);
    }

    /**
     * 按单据设置业务成组记录是否完成（冲销）
     *
     * @param trueBillIds  置为完成的业务单据id
     * @param falseBillIds 置为未完成的业务单据id
     */
    public static void setBizGroupCompleted4Chargeoff(Set<Long> trueBillIds, Set<Long> falseBillIds) {
        setCompleted(new QFilter("bizbillid", "in", trueBillIds), true);
        // As above, a bill id present in both sets ends up not completed.
        setCompleted(new QFilter("bizbillid", "in", falseBillIds), false);
    }

    /**
     * Loads only id and iscompleted, then saves every matched record; when nothing matches, an
     * empty array is saved.
     */
    private static void setCompleted(QFilter filter, boolean isCompleted) {
        DynamicObject[] records = BusinessDataServiceHelper.load(BizGroupRecordCreater.BIZ_GROUP_RECORD, "id,iscompleted",
                filter.toArray());
        for (DynamicObject record : records) {
            record.set("iscompleted", isCompleted);
        }
        SaveServiceHelper.save(records);
    }
}
