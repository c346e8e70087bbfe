package kd.scmc.im.cal.business.bizgroup;

import java.util.Map;
import java.util.Set;

/**
 * 业务成组记录删除
 */
public class BizGroupRecordDelete4Im {

    public static Set<Long> deleteRecord(Map<String, Set<Long>> form2BizbillidMap, boolean isDel) {
        throw new UnsupportedOperationException("issue 4");
    }
}
