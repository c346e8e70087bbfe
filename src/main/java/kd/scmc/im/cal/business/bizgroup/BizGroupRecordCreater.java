/*
 * Creates one im_bizgrouprecord per entry of the given bills of one entity, skipping entries
 * already recorded for that entity, and saves all new records in a single call. Each record holds
 * the entity, bill id, entry id, the isByDest flag and iscompleted false;
 * BizGroupRecordCompletedHelper later sets that flag on the same records. The returned set holds
 * every bill id that the entry query found, including bills whose entries all had records already.
 */
package kd.scmc.im.cal.business.bizgroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 业务成组记录生成
 */
public class BizGroupRecordCreater {

    /**
     * Package-visible so that BizGroupRecordCompletedHelper uses the same entity name.
     */
    static final String BIZ_GROUP_RECORD = "im_bizgrouprecord";

    private final Set<Long> bizBillIds;

    private final String entity;

    private final boolean isByDest;

    public BizGroupRecordCreater(Set<Long> bizBillIds, String entity, boolean isByDest) {
        this.bizBillIds = bizBillIds;
        this.entity = entity;
        this.isByDest = isByDest;
    }

    /**
     * 为单据的每一分录生成一条业务成组记录，已有记录的分录不重复生成
     *
     * @return 单据id
     */
    public Set<Long> createRecord() {
        // 已生成记录的分录
        QFilter recordFilter = new QFilter("entity", "=", entity).and("bizbillid", "in", bizBillIds);
        Set<Long> existEntryIds = new HashSet<>(16);
        for (DynamicObject record : QueryServiceHelper.query(BIZ_GROUP_RECORD, "bizentryid", recordFilter.toArray())) {
            existEntryIds.add(record.getLong("bizentryid"));
        }

        Set<Long> billIds = new HashSet<>(16);
        List<DynamicObject> records = new ArrayList<>(16);
        for (DynamicObject entry : QueryServiceHelper.query(entity, "id,billentry.id as entryid",
                new QFilter("id", "in", bizBillIds).toArray())) {
            // The bill id is added before the skip check, so bills whose entries were all recorded
            // earlier are still returned.
            long billId = entry.getLong("id");
            long entryId = entry.getLong("entryid");
            billIds.add(billId);
            // add returns false for an entry already recorded. Because new ids are added too, an
            // entry id that repeats in the query rows gets only one record.
            if (!existEntryIds.add(entryId)) {
                continue;
            }
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(BIZ_GROUP_RECORD);
            record.set("entity", entity);
            record.set("bizbillid", billId);
            record.set("bizentryid", entryId);
            record.set("isbydest", isByDest);
            record.set("iscompleted", Boolean.FALSE);
            records.add(record);
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        return billIds;
    }
}
