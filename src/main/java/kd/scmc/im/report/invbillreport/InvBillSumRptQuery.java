/*
 * Summarises im_invacc movement rows into one row per org and material, giving opening, period
 * receipts, period issues and closing for both qty and baseqty. The report filter items become a
 * shared list of QFilters. Three queries then split the rows by time and by the sign of qty, and
 * their union is grouped and summed. Every row also carries its signed qty into endqty, so closing
 * equals opening plus receipts minus issues.
 */
package kd.scmc.im.report.invbillreport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 物料收发汇总表查询
 */
public class InvBillSumRptQuery {

    /**
     * These four fields are the only ones read, and the selects below rely on them.
     */
    private static final String ACC_FIELDS = "org,material,qty,baseqty";

    /**
     * 按组织、物料汇总库存流水：期初、本期收入、本期发出、期末的数量和基本数量
     * @param reportQueryParam 查询条件
     * @param selectedObj 暂时无用
     * @return 每个组织、物料一行
     */
    public DataSet query(ReportQueryParam reportQueryParam, Object selectedObj) throws Throwable {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        // Unlike getValue below, these lookups use the filter item directly, so the report filter
        // must define startdate and enddate.
        Date startDate = (Date) filterInfo.getFilterItem("startdate").getValue();
        Date endDate = (Date) filterInfo.getFilterItem("enddate").getValue();
        List<QFilter> filters = new ArrayList<>(16);
        // Each call adds no condition when its items are empty, so an unfiltered report is limited
        // only by the dates.
        addFilter(filters, filterInfo, "org", "multiorghead", "orghead");
        addFilter(filters, filterInfo, "material", "materialnumberfrom", "materialnumberto");
        addFilter(filters, filterInfo, "warehouse", "warehousefrom", "warehouseto");
        addFilter(filters, filterInfo, "owner", "accountownerfrom", "ownerto");
        addFilter(filters, filterInfo, "invtype", "ivntypehead", null);
        addFilter(filters, filterInfo, "invstatus", "invstatushead", null);
        addFilter(filters, filterInfo, "material.group", "materialgroupfrom", "materialgroupto");
        // 货主类型
        String ownerType = (String) getValue(filterInfo, "ownertypehead");
        // A null or empty owner type leaves owner type unrestricted.
        if (StringUtils.isNotEmpty(ownerType)) {
            filters.add(new QFilter("ownertype", "=", ownerType));
        }

        // 期初：开始日期之前的流水
        DataSet begin = queryAcc(filters, new QFilter("biztime", "<", startDate))
                .select("org,material,qty as beginqty,0 as periodinqty,0 as periodoutqty,qty as endqty,"
                        + "baseqty as beginbaseqty,0 as periodinbaseqty,0 as periodoutbaseqty,baseqty as endbaseqty");
        // 本期收入：数量为正的本期流水
        QFilter periodStart = new QFilter("biztime", ">=", startDate);
        // The end date is exclusive. A row dated exactly at endDate is neither opening nor in the
        // period, so it reaches no column.
        QFilter periodEnd = new QFilter("biztime", "<", endDate);
        // Rows are split by the sign of qty, and baseqty follows that split rather than its own
        // sign. A qty of zero lands in neither set, which changes no sum.
        DataSet periodIn = queryAcc(filters, periodStart, periodEnd, new QFilter("qty", ">", 0))
                .select("org,material,0 as beginqty,qty as periodinqty,0 as periodoutqty,qty as endqty,"
                        + "0 as beginbaseqty,baseqty as periodinbaseqty,0 as periodoutbaseqty,baseqty as endbaseqty");
        // 本期发出：数量为负的本期流水，发出数取正数
        DataSet periodOut = queryAcc(filters, periodStart, periodEnd, new QFilter("qty", "<", 0))
                .select("org,material,0 as beginqty,0 as periodinqty,-qty as periodoutqty,qty as endqty,"
                        + "0 as beginbaseqty,0 as periodinbaseqty,-baseqty as periodoutbaseqty,baseqty as endbaseqty");

        // All three selects list the same ten columns in the same order so the sets can be
        // unioned. Example: an opening row of 10, a receipt of 5 and an issue of -3 give beginqty
        // 10, periodinqty 5, periodoutqty 3 and endqty 10 + 5 - 3 = 12.
        return begin.union(periodIn).union(periodOut).groupBy("org", "material")
                .sum("beginqty").sum("periodinqty").sum("periodoutqty").sum("endqty")
                .sum("beginbaseqty").sum("periodinbaseqty").sum("periodoutbaseqty").sum("endbaseqty").finish();
    }

    /**
     * 查询满足条件的库存流水
     */
    private DataSet queryAcc(List<QFilter> filters, QFilter... moreFilters) {
        // Copies the shared list so the extra conditions of one query never leak into the next.
        List<QFilter> accFilters = new ArrayList<>(filters);
        accFilters.addAll(Arrays.asList(moreFilters));
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_invacc", ACC_FIELDS,
                accFilters.toArray(new QFilter[0]), null);
    }

    /**
     * 按过滤项添加条件：集合为 in 条件，单个对象为按编码的起止范围，空值不过滤
     * @param field 库存流水的字段
     * @param fromItem 起始（或多选）过滤项
     * @param toItem 截止过滤项
     */
    private void addFilter(List<QFilter> filters, FilterInfo filterInfo, String field, String fromItem, String toItem) {
        Object from = getValue(filterInfo, fromItem);
        Object to = getValue(filterInfo, toItem);
        // A multi-select value arrives as a collection of DynamicObjects. Their primary keys
        // become an in condition, and an empty selection adds nothing.
        if (from instanceof Collection) {
            Collection<?> objects = (Collection<?>) from;
            if (!objects.isEmpty()) {
                List<Object> ids = new ArrayList<>(objects.size());
                for (Object object : objects) {
                    ids.add(((DynamicObject) object).getPkValue());
                }
                filters.add(new QFilter(field, "in", ids));
            }
        } else if (from instanceof DynamicObject) {
            // A single selection becomes a lower bound on the code (number), compared as text.
            filters.add(new QFilter(field + ".number", ">=", ((DynamicObject) from).getString("number")));
        }
        // The upper bound is added on its own, so a from-collection together with a to-object
        // gives both an in list and an upper code limit.
        if (to instanceof DynamicObject) {
            filters.add(new QFilter(field + ".number", "<=", ((DynamicObject) to).getString("number")));
        }
    }

    private Object getValue(FilterInfo filterInfo, String item) {
        // A null item name, passed where a field has no to-item, or an item missing from the
        // filter yields null, and so no condition.
        FilterItemInfo filterItem = item == null ? null : filterInfo.getFilterItem(item);
        return filterItem == null ? null : filterItem.getValue();
    }
}
