package kd.scmc.im.cal.business.bizgroup;

import java.util.Set;

/**
 * 业务成组记录生成
 */
public class BizGroupRecordCreater {

    public BizGroupRecordCreater(Set<Long> bizBillIds, String entity, boolean isByDest) {
    }

    public Set<Long> createRecord() {
        throw new UnsupportedOperationException("issue 4");
    }
}
