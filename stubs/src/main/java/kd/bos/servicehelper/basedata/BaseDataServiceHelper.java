package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform: base data an org may use are the audited ones (status C) that the
 * org created or that are shared to all (ctrlstrategy 5).
 */
public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("status", "=", "C")
                .and(new QFilter("createorg", "=", orgId).or("ctrlstrategy", "=", "5"));
    }
}
