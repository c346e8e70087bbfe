/*
 * Picks an organisation's default owner: its accounting org when one is set, otherwise the given
 * org id, which is also returned when no org record is found.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 货主工具
 */
public class OwnerHelper {

    /**
     * @return 组织的默认货主：其核算组织，没有时为组织本身
     */
    public static Object getOwnerDefValue(Long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        if (org == null || org.get("accountorg") == null) {
            return orgId;
        }
        return org.getLong("accountorg");
    }
}
