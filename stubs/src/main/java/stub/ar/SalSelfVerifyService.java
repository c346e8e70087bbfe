package stub.ar;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in replacement for the receivables application's "salself" service: auto
 * verification, recorded in the stand-in's store as ar_verifyrecord objects.
 */
public class SalSelfVerifyService {

    /** Saves one ar_verifyrecord (sourceid, targetid) per source and target pair. */
    public void autoVerifyById(List<Object> sourceIds, List<Object> targetIds) {
        List<DynamicObject> records = new ArrayList<>();
        for (Object sourceId : sourceIds) {
            for (Object targetId : targetIds) {
                DynamicObject record = BusinessDataServiceHelper.newDynamicObject("ar_verifyrecord");
                record.set("sourceid", sourceId);
                record.set("targetid", targetId);
                records.add(record);
            }
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }
}
