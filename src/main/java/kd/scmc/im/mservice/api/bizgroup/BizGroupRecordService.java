/*
 * Creates, finds and deletes business-group records for bill ids grouped by form, and sets their
 * completed flags from sets of ids.
 */
package kd.scmc.im.mservice.api.bizgroup;

import java.util.Map;
import java.util.Set;

/**
 * 业务成组记录服务
 */
public interface BizGroupRecordService {

    Set<Long> createRecord(Map<String, Set<Long>> form2BizbillidMap, boolean isByDest);

    Set<Long> deleteRecord(Map<String, Set<Long>> form2BizbillidMap, boolean isDel);

    void setBizGroupCompleted(Set<Long> transInBillIds, Set<Long> trueEntryIds, Set<Long> falseEntryIds);

    void setBizGroupCompleted4Chargeoff(Set<Long> trueIds, Set<Long> falseIds);
}
