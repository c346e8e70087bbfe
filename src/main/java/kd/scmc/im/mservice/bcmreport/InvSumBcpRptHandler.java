/*
 * Computes one inventory figure for a report formula by running InvBillSumRptQuery and summing one
 * column of its result. handle first calls resolveDate, which stores a default date window in the
 * commStartDate and commEndDate fields. It then calls setFilter, which reads those fields when a
 * startdate or enddate parameter is blank and writes selectfield and qtyfield. handle then sums
 * the concatenation of selectfield and qtyfield. This order is required, and because the fields
 * live on the instance, values from one call carry into the next call on the same instance. Zero
 * is returned when no filter was built or the query returned no DataSet.
 */
package kd.scmc.im.mservice.bcmreport;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.im.report.invbillreport.InvBillSumRptQuery;

/**
 * 库存取数公式处理类
 * 
 *
 */
public class InvSumBcpRptHandler {

	private static final Log logger = LogFactory.getLog(InvSumBcpRptHandler.class);
	
	/**
	 * Written only when a non-blank selectfield or qtyfield parameter arrives. handle joins the
	 * two into one column name, so an unset one contributes an empty string.
	 */
	private String selectfield = "";

	private String qtyfield = "";
	
	/**
	 * Default window set by resolveDate and used only as the fallback for blank date parameters.
	 */
	private Date commStartDate = null;// 开始日期
	
	private Date commEndDate = null;// 结束日期

	public BigDecimal handle(String formulaName, List<Object> params, List<String> paramNameList, Map<String, Object> commParam) {
		ReportQueryParam reportQueryParam = new ReportQueryParam();
		FilterInfo filterInfo = new FilterInfo();
		
		// 处理财年、期间
		resolveDate(commParam);
		
		// 设置查询条件filter
		setFilter(filterInfo, params, paramNameList);
		// setFilter adds nothing unless both dates are known, so an empty filter means an
		// incomplete date window; zero is returned without querying.
		if (filterInfo.getFilterItems().size() == 0) {
			return BigDecimal.ZERO;
		}
		reportQueryParam.setFilter(filterInfo);
		InvBillSumRptQuery invBillSumRptQuery = new InvBillSumRptQuery();
		DataSet dataSet = null;
		try {
			logger.info("InvSumBcpRptHandler:库存取数公式:开始查询库存物料收发汇总数据。");
			dataSet = invBillSumRptQuery.query(reportQueryParam, new Object());
			logger.info("InvSumBcpRptHandler:库存取数公式:查询库存物料收发汇总数据结束。");
		} catch (Throwable throwable) {
			logger.error("InvSumBcpRptHandler：库存取数公式查询物料收发汇总异常：" + throwable.getMessage() + "。详细信息：", throwable);
			throw new KDBizException(String.format(ResManager.loadKDString("InvSumBcpRptHandler：库存取数公式查询物料收发汇总异常,详细信息：%s。", "InvSumBcpRptHandler_0", "scmc-im-mservice"), throwable.getMessage()));
		}
		if (dataSet == null) {
			logger.info("InvSumBcpRptHandler:库存取数公式:查询库存物料收发汇总数据,返回结果为null");
			return BigDecimal.ZERO;
		}
		// 放到后台汇总
		String select = selectfield + qtyfield;
		BigDecimal res = BigDecimal.ZERO;
		// Both DataSets are closed on exit. groupBy with no keys sums the column over all rows,
		// and the loop keeps the last row read; with no rows, res stays zero.
		try (DataSet queryDataSet = dataSet; DataSet sumDataSet = dataSet.select(select).groupBy().sum(select).finish()) {
			while (sumDataSet.hasNext()) {
				Row next = sumDataSet.next();
				res = next.getBigDecimal(select);
			}
		}
		logger.info("InvSumBcpRptHandler:库存取数公式:查询库存物料收发汇总数据结束。res = " + res);
		return res;
	}

	/**
	 * 处理年度、期间
	 */
	private void resolveDate(Map<String, Object> commParam) { 
		logger.info("InvSumBcpRptHandler:库存取数公式:开始处理财年、期间日期。");
		// Without both fy and period, the fields keep their previous values, which are null on a
		// fresh instance.
		if (commParam.get("fy") == null || commParam.get("period") == null) {
			return;
		}
		// The casts unbox Integer values; any other type throws ClassCastException.
		int fy = (int) commParam.get("fy");
		int month = (int) commParam.get("period");
		String startDateStr = (String)commParam.get("startDate");
		String endDateStr = (String)commParam.get("endDate");
		// Explicit startDate and endDate strings take precedence over the period-derived window,
		// but only when fy and period are also present.
		if (StringUtils.isNotEmpty(startDateStr) && StringUtils.isNotEmpty(endDateStr)) {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			try {
				this.commStartDate = formatter.parse(startDateStr);
				Calendar calendar = Calendar.getInstance();
				// The end date is midnight at the start of the given day; the Calendar round trip
				// leaves it unchanged.
				Date endDate = formatter.parse(endDateStr);
				calendar.setTime(endDate);
				this.commEndDate = calendar.getTime();
			} catch (ParseException e) {
				logger.error("InvSumBcpRptHandler:库存取数公式处理财年、期间日期转换异常:" + e.getMessage() + "。详细信息：", e);
				throw new KDBizException(String.format(ResManager.loadKDString("InvSumBcpRptHandler：库存取数公式处理财年、期间日期转换异常,详细信息：%s。", "InvSumBcpRptHandler_1", "scmc-im-mservice"), e.getMessage()));
			}
		} else {
			Calendar calendar = Calendar.getInstance();
			// Calendar months are zero-based: fy 2024, period 3 gives 2024-03-01 00:00:00.
			calendar.set(fy, month - 1, 1, 0, 0, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			this.commStartDate = calendar.getTime();
			// The end is the first instant of the next month, so fy 2024 with period 12 rolls over
			// to 2025-01-01.
			calendar.add(Calendar.MONTH, 1);
			this.commEndDate = calendar.getTime();
		}
		logger.info("InvSumBcpRptHandler:库存取数公式:处理财年、期间日期结束");
	}

	/**
	 * 设置查询条件filter
	 */
	private void setFilter(FilterInfo filterInfo, List<Object> params, List<String> paramNameList) {
		logger.info("InvSumBcpRptHandler:库存取数公式:开始填充查询条件FilterInfo。");
		String orgNums = null;
		String materialNum = null;
		String invTypeNum = null;
		String invStatusNum = null;
		String ownerNum = null;
		String warehouseNum = null;
		String materialGroupNum = null;
		// These locals shadow the fields; the fields are read only for blank date parameters.
		Date commStartDate = null;// 开始日期
		Date commEndDate = null;// 结束日期
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		List<Map<String, String>> paramList = new ArrayList<>(params.size());
		// params and paramNameList are paired by index, so paramNameList must be at least as long
		// as params, and a null element in params throws on toString.
		for (int i = 0; i < params.size(); i++) {
			String value = params.get(i).toString();
			String number = paramNameList.get(i);
			
			if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(value)) {
				// Only the org, material and warehouse branches fill this map, because those
				// accept several comma-separated numbers and are resolved later by
				// handleMultiFilters.
				Map<String, String> multiFieldParamMap = new HashMap<>(4);// 需要处理"=,in"类型的filter参数
				if ("startdate".equals(number)) {
					try {
						commStartDate = formatter.parse(value);
					} catch (ParseException e) {
						logger.error("InvSumBcpRptHandler:库存取数公式处理手工输入的开始日期转换出现异常：" + e.getMessage() + "。详细信息：", e);
						throw new KDBizException(String.format(ResManager.loadKDString("InvSumBcpRptHandler：库存取数公式处理手工输入的开始日期转换出现异常,详细信息：%s。", "InvSumBcpRptHandler_2", "scmc-im-mservice"), e.getMessage()));
					}
				} else if ("enddate".equals(number)) {
					try {
						commEndDate = formatter.parse(value);
					} catch (ParseException e) {
						logger.error("InvSumBcpRptHandler:库存取数公式处理手工输入的结束日期转换出现异常：" + e.getMessage() + "。详细信息：", e);
						throw new KDBizException(String.format(ResManager.loadKDString("InvSumBcpRptHandler：库存取数公式处理手工输入的结束日期转换出现异常,详细信息：%s。", "InvSumBcpRptHandler_3", "scmc-im-mservice"), e.getMessage()));
					}
				} else if ("org.number".equals(number)) {
					orgNums = value;
					multiFieldParamMap.put("entityname", "bos_org");
					multiFieldParamMap.put("numstr", orgNums);
					multiFieldParamMap.put("fromfield", "multiorghead");
					multiFieldParamMap.put("tofield", "orghead");
				} else if ("entry.material.number".equals(number)) {
					materialNum = value;
					multiFieldParamMap.put("entityname", "bd_material");
					multiFieldParamMap.put("numstr", materialNum);
					multiFieldParamMap.put("fromfield", "materialnumberfrom");
					multiFieldParamMap.put("tofield", "materialnumberto");
				} else if ("entry.invtype.number".equals(number)) {
					// Inventory type, status, owner and material group are single numbers, each
					// looked up by exact match after the loop.
					invTypeNum = value;
				} else if ("entry.invstatus.number".equals(number)) {
					invStatusNum = value;
				} else if ("entry.owner.number".equals(number)) {
					ownerNum = value;
				} else if ("entry.warehouse.number".equals(number)) {
					warehouseNum = value;
					multiFieldParamMap.put("entityname", "bd_warehouse");
					multiFieldParamMap.put("numstr", warehouseNum);
					multiFieldParamMap.put("fromfield", "warehousefrom");
					multiFieldParamMap.put("tofield", "warehouseto");
				} else if ("materialgroup".equals(number)) {
					materialGroupNum = value;
				} else if ("selectfield".equals(number)) {
					// A later selectfield or qtyfield entry in the same list overwrites an earlier
					// one.
					selectfield = value;
				} else if ("qtyfield".equals(number)) {
					qtyfield = value;
				}
				if (!multiFieldParamMap.isEmpty()) {
					paramList.add(multiFieldParamMap);
				}
			} else {
				// A blank date takes the resolveDate default. A date parameter absent from the
				// list altogether leaves its local null, so no filter is built.
				if ("startdate".equals(number)) {
					commStartDate = this.commStartDate;
				} else if ("enddate".equals(number)) {
					commEndDate = this.commEndDate;
				}
			}
		}
		// 开始日期或结束日期为空时不设置查询条件
		if (commStartDate == null || commEndDate == null) {
			return;
		}
		// Multi-value filters are added only after both dates are confirmed, keeping the filter
		// empty whenever the date check fails.
		if (!paramList.isEmpty()) {
			handleMultiFilters(filterInfo, paramList);
		}
		// A lookup that finds no matching number yields null, and the matching collection below
		// stays empty.
		DynamicObject owner = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number",new QFilter("number", "=", ownerNum).toArray());
		DynamicObject invType = BusinessDataServiceHelper.loadSingleFromCache("bd_invtype", "id,number",new QFilter("number", "=", invTypeNum).toArray());
		DynamicObject invStatus = BusinessDataServiceHelper.loadSingleFromCache("bd_invstatus", "id,number",new QFilter("number", "=", invStatusNum).toArray());
		DynamicObject materialGroup = BusinessDataServiceHelper.loadSingleFromCache("bd_materialgroup", "id,number",new QFilter("number", "=", materialGroupNum).toArray());
		DynamicObjectCollection invTypeHead = new DynamicObjectCollection();
		if (invType != null) {
			invTypeHead.add(invType);
		}
		DynamicObjectCollection invStatusHead = new DynamicObjectCollection();
		if (invStatus != null) {
			invStatusHead.add(invStatus);
		}
		DynamicObjectCollection materialGroups = new DynamicObjectCollection();
		if (materialGroup != null) {
			materialGroups.add(materialGroup);
		}
		
		DynamicObjectCollection accountOnwerFrom = new DynamicObjectCollection();
		if (owner != null) { 
			accountOnwerFrom.add(owner);
		}
		
		// The dates added here are the locals, meaning the explicit parameter value or the
		// fallback default.
		filterInfo.addFilterItem("startdate",commStartDate);// 开始日期
		filterInfo.addFilterItem("enddate", commEndDate);// 结束日期
		filterInfo.addFilterItem("ivntypehead", invTypeHead);// 收发类别
		filterInfo.addFilterItem("invstatushead", invStatusHead);// 库存状态
		filterInfo.addFilterItem("materialgroupfrom", materialGroups);// 物料分组
		// The from-side items get a collection, while the to-side items get the single object,
		// which may be null.
		filterInfo.addFilterItem("materialgroupto", materialGroup);
		filterInfo.addFilterItem("accountownerfrom", accountOnwerFrom);// 货主
		filterInfo.addFilterItem("ownerto", owner);
		// The owner type is fixed to bos_org, matching the entity the owner was loaded from.
		filterInfo.addFilterItem("ownertypehead", "bos_org");
		
		// 默认不按单据类型过滤
		filterInfo.addFilterItem("biztypefrom",null); // 单据类型from
		filterInfo.addFilterItem("biztypeto",null);
		
		filterInfo.addFilterItem("invschemefrom",null); // 库存事务类型from
		filterInfo.addFilterItem("invschemeto",null);
		
		filterInfo.addFilterItem("lotnum", null); // 批号
		filterInfo.addFilterItem("project", null); // 项目
		
		filterInfo.addFilterItem("locationfrom",null); // 库位from
		filterInfo.addFilterItem("locationto",null);
		
		filterInfo.addFilterItem("auxpty", 0L);
		
		logger.info("InvSumBcpRptHandler:库存取数公式:填充查询条件FilterInfo结束。filterInfo："+filterInfo.toString());
	}


	/**
	 * 处理多值参数
	 */
	private void handleMultiFilters(FilterInfo filterInfo, List<Map<String, String>> paramList) {
		// A null or empty list adds no items.
		if (paramList != null && paramList.size() != 0) {
			for (Map<String, String> map : paramList) {
				String numStr = map.get("numstr");
				String entityName = map.get("entityname");
				String fromField = map.get("fromfield");
				String toField = map.get("tofield");
				// "A,B" loads both records with an in filter and fills only fromField. A single
				// number "A" sets both fromField and toField to the same record, a range of one.
				if (numStr != null && numStr.split(",").length > 1) {
					Collection<DynamicObject> dynamicObjects = BusinessDataServiceHelper.loadFromCache(entityName, "id,number", new QFilter("number", "in", numStr.split(",")).toArray()).values();
					DynamicObjectCollection filterHead = new DynamicObjectCollection();
					// If no number matches, fromField still receives an empty collection.
					if (dynamicObjects.size() != 0) {
						filterHead.addAll(dynamicObjects);
					}
					filterInfo.addFilterItem(fromField, filterHead);
				} else {
					// The single-value lookup also loads name, and yields null when no record
					// matches.
					DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(entityName, "id,number,name", new QFilter("number", "=", numStr).toArray());
					filterInfo.addFilterItem(fromField, dynamicObject);
					filterInfo.addFilterItem(toField, dynamicObject);
				}
			}
		}
	}

}
