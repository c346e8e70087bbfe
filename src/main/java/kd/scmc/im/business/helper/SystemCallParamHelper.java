/*
 * Tells whether a parameter, looked up by number in the given entity, is enabled; a missing record
 * counts as disabled.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 系统联用参数工具
 */
public class SystemCallParamHelper {

    /**
     * @return 该编码的参数是否启用，没有该参数时为否
     */
    public static boolean isEnable(String entity, String number) {
        DynamicObject param = QueryServiceHelper.queryOne(entity, "enable", new QFilter("number", "=", number).toArray());
        return param != null && param.getBoolean("enable");
    }
}
