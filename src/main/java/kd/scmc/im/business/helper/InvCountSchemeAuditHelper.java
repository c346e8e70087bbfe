package kd.scmc.im.business.helper;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 盘点方案审核：截止业务日期库存
 */
public class InvCountSchemeAuditHelper {

    public static DataSet handleEndDateInvAccToInvCountOp(DynamicObject invCountScheme, Set<QFilter> filters) {
        throw new UnsupportedOperationException("issue 5");
    }
}
