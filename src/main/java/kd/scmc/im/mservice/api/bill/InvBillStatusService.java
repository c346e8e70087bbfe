/*
 * Status checks for bills: unaudited inventory bills of an owner and date range keyed by bill
 * number; bills not audited or not settled among given ids, grouped by form; and purchase-in bills
 * with write-off details, limited by top.
 */
package kd.scmc.im.mservice.api.bill;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDException;

/**
 * 单据状态检查服务
 */
public interface InvBillStatusService {

    Map<String, String> invBizBillStatusCheck(Long ownerID, Date beginDate, Date endDate) throws KDException;

    Map<String, Set<Long>> bizBillStatusCheck(Map<String, Object> queryInfo) throws KDException;

    Map<String, Set<Long>> bizBillSettleCheck(Map<String, Object> queryInfo) throws KDException;

    Map<Long, Map<String, Object>> chechOsPurinBill(Date startDate, Date endDate, List<Long> onwerIds, int top);
}
