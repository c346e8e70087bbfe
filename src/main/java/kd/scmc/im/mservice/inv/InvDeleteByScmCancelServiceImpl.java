/*
 * Deletes inventory bills pushed down from supply chain documents by passing the parameter map to
 * ScmPurDownPushInvHelper and returning its result map unchanged.
 */
package kd.scmc.im.mservice.inv;

import java.util.Map;

import kd.scmc.im.business.helper.ScmPurDownPushInvHelper;
import kd.scmc.im.mservice.api.inv.InvDeleteByScmCancelService;

public class InvDeleteByScmCancelServiceImpl implements InvDeleteByScmCancelService {


    @Override
    public Map<String, Object> deleteScmDownInvBill(Map<String, Object> param) {
        return ScmPurDownPushInvHelper.deleteScmDownInvBill(param);
    }
}
