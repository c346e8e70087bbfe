/*
 * Blocks the organization business-clear check while the organization has an inventory start
 * record in status B, returning a localized message in that case. Otherwise it returns the
 * interface's default result.
 */
package kd.scmc.im.mservice.basedata;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.org.api.IOrgBizChecker;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织业务可关校验接口实现类
 *
 */
public class IOrgBizCheckerImpl implements IOrgBizChecker {
	
	/**
	 * The class name serves as the algo key passed to queryDataSet.
	 */
	static private String algoKey = IOrgBizCheckerImpl.class.getName();

	@Override
	public String checkBizClear(long orgId) {
		// 检查库存是否已启用
		QFilter qiFilter = new QFilter("org","=",orgId);
		qiFilter.and("startstatus","=","B");// 已启用（B）
		// Only id is selected because only emptiness matters. try-with-resources closes the
		// DataSet on both return paths.
		try (DataSet imInvStartOrgId  = QueryServiceHelper.queryDataSet(algoKey,"im_invstart", "id", qiFilter.toArray(), null)) {
			if (!imInvStartOrgId.isEmpty()) {// 库存初始化已启用！
				return ResManager.loadKDString("该库存组织已启用库存，请先到库存管理应用下反启用该库存组织相关的库存。", "ImOrgBizCheckerImpl_0", "scmc-im-mservice");
			}
			return IOrgBizChecker.super.checkBizClear(orgId);
		}
	}
	
}
