package stub;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in replacement for the auto-verify services of the payables ("purself") and receivables
 * ("salself") applications: a verification is recorded in the stand-in's store as one object of
 * the app's verify-record entity (ap_verifyrecord, ar_verifyrecord).
 */
public class AutoVerifyService {

    private final String recordEntity;

    public AutoVerifyService(String recordEntity) {
        this.recordEntity = recordEntity;
    }

    /** Saves one verify record (sourceid, targetid) per source and target pair. */
    public void autoVerifyById(List<Object> sourceIds, List<Object> targetIds) {
        List<DynamicObject> records = new ArrayList<>();
        for (Object sourceId : sourceIds) {
            for (Object targetId : targetIds) {
                DynamicObject record = BusinessDataServiceHelper.newDynamicObject(recordEntity);
                record.set("sourceid", sourceId);
                record.set("targetid", targetId);
                records.add(record);
            }
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }
}
