package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the platform: org relations, read from the bos_org objects (isadministrative,
 * parent).
 */
public class OrgUnitServiceHelper {

    /** The administrative orgs whose parent is one of the orgs. */
    public static List<Long> getAdminOrgRelation(List<Long> orgIds, boolean onlyDirect) {
        return administrative(new QFilter("parent", "in", orgIds));
    }

    /** The org itself and its children, where they are in the administrative view. */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean includeSelf) {
        return administrative(new QFilter("parent", "=", orgId).or("id", "=", includeSelf ? orgId : null));
    }

    private static List<Long> administrative(QFilter filter) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : BusinessDataServiceHelper.load("bos_org", "id", new QFilter[]{filter})) {
            if (org.getBoolean("isadministrative")) {
                ids.add(org.getLong("id"));
            }
        }
        return ids;
    }
}
