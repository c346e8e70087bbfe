package kd.scmc.im.mservice.bill;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDException;
import kd.scmc.im.business.helper.InvBillStatusHelper;
import kd.scmc.im.mservice.api.bill.InvBillStatusService;

/**
 * Each check delegates to InvBillStatusHelper unchanged, so null, empty or reversed date arguments
 * behave as that helper handles them.
 */
public class InvBillStatusServiceImpl implements InvBillStatusService {

	/**
	 * 检测库存单据是否已审核
	 * 
	 * @param ownerID
	 *            货主
	 * @param beginDate
	 *            开始时间
	 * @param endDate
	 *            结束时间
	 * @return 未审核的单据
	 * @throws KDException
	 */
	@Override
	public Map<String, String> invBizBillStatusCheck(Long ownerID, Date beginDate, Date endDate) throws KDException {
		return InvBillStatusHelper.getUnAuditBill(ownerID, beginDate, endDate);
	}

	/**
	 * 检测业务单据是否已审核
	 * 
	 * @param queryInfo
	 *            查询信息
	 * @throws KDException
	 */
	@Override
	public Map<String, Set<Long>> bizBillStatusCheck(Map<String, Object> queryInfo) throws KDException {
		return InvBillStatusHelper.checkBizBillStatus(queryInfo);

	}

	/**
	 * 检测业务单据的结算状态
	 * 
	 * @param queryInfo
	 *            查询信息
	 * @throws KDException
	 */
	@Override
	public Map<String, Set<Long>> bizBillSettleCheck(Map<String, Object> queryInfo) throws KDException {
		return InvBillStatusHelper.checkBillSettleStatus(queryInfo);
	}

	/**
	 * 校验关联是采购入库单的委外发料冲减明细是否存在
	 *
	 * @param startDate
	 *            单据开始时间
	 * @param endDate
	 *            单据结束时间
	 * @param onwerIds
	 *            货主
	 * @param top
	 *            最多查询条数
	 */
	@Override
	public Map<Long, Map<String, Object>> chechOsPurinBill(Date startDate, Date endDate, List<Long> onwerIds,
			int top) {
		// The top limit is not checked here; zero or negative values go to the helper as given.
		return InvBillStatusHelper.chechOsPurinBill(startDate, endDate, onwerIds, top);
	}
}
