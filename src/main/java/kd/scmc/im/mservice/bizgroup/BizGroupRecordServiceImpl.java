/*
 * Implements the business-group record service by handing each call to the group-record helpers.
 * Creation runs one BizGroupRecordCreater per form key and merges the business bill ids they
 * return. Deletion passes its arguments straight to BizGroupRecordDelete4Im. The two completion
 * setters log their id sets and then pass them straight through. No state is kept between calls
 * apart from the logger.
 */
package kd.scmc.im.mservice.bizgroup;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.im.cal.business.bizgroup.BizGroupRecordCompletedHelper;
import kd.scmc.im.cal.business.bizgroup.BizGroupRecordCreater;
import kd.scmc.im.cal.business.bizgroup.BizGroupRecordDelete4Im;
import kd.scmc.im.mservice.api.bizgroup.BizGroupRecordService;

public class BizGroupRecordServiceImpl implements BizGroupRecordService {

    private static Log log = LogFactory.getLog(BizGroupRecordServiceImpl.class);

    /**
     * 根据参数生成业务成组记录
     *
     * @param form2BizbillidMap  单据标识与业务单据id集合的映射
     * @param isByDest           来自目标单还是源单
     * @return 所有生成记录返回的业务单据id, 参数为空时返回null
     */
    @Override
    public Set<Long> createRecord(Map<String, Set<Long>> form2BizbillidMap, boolean isByDest) {
        // Null or empty input logs an error and returns null rather than an empty set, so callers
        // must handle null.
        if (form2BizbillidMap == null || form2BizbillidMap.isEmpty()) {
            log.error("业务成组传入参数为空" + form2BizbillidMap);
            return null;
        }
        try {
            // Ids returned for every form go into one set, so an id returned by two forms appears
            // once. Example: forms returning {1,2} and {2,3} give {1,2,3}.
            Set<Long> allBizBillids = new HashSet<>(16);
            for (Map.Entry<String, Set<Long>> entry : form2BizbillidMap.entrySet()) {
                Set<Long> bizbillids = entry.getValue();
                String entity = entry.getKey();
                allBizBillids.addAll(new BizGroupRecordCreater(bizbillids, entity, isByDest).createRecord());
            }
            return allBizBillids;
        } catch (Exception e) {
            // A failure in any form is logged and rethrown unchanged, so the remaining forms are
            // not processed and no partial set is returned.
            log.error(e);
            throw e;
        }

    }

    @Override
    public Set<Long> deleteRecord(Map<String, Set<Long>> form2BizbillidMap, boolean isDel) {
        // Unlike createRecord, no null or empty check is done here, so handling of such input
        // rests with BizGroupRecordDelete4Im.
        return BizGroupRecordDelete4Im.deleteRecord(form2BizbillidMap, isDel);
    }

    @Override
    public void setBizGroupCompleted(Set<Long> transInBillIds, Set<Long> trueEntryIds, Set<Long> falseEntryIds) {
        log.info("transInBillIds"+transInBillIds+"trueEntryIds"+trueEntryIds+"falseEntryIds"+falseEntryIds);
        BizGroupRecordCompletedHelper.setBizGroupCompleted(transInBillIds, trueEntryIds, falseEntryIds);

    }

    @Override
    public void setBizGroupCompleted4Chargeoff(Set<Long> trueIds, Set<Long> falseIds) {
        log.info("trueIds"+trueIds+"falseIds"+falseIds);
        BizGroupRecordCompletedHelper.setBizGroupCompleted4Chargeoff(trueIds, falseIds);

    }
}
