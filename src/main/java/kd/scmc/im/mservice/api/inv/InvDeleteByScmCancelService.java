/*
 * Deletes downstream inventory bills described by a parameter map and returns a result map.
 */
package kd.scmc.im.mservice.api.inv;

import java.util.Map;

/**
 * 采购取消时删除下游库存单据服务
 */
public interface InvDeleteByScmCancelService {

    Map<String, Object> deleteScmDownInvBill(Map<String, Object> param);
}
