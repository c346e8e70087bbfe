/*
 * Builds the inventory as of a count scheme's end date. It queries im_invacc rows before a cut-off
 * time, using the caller's filters, then groups them by every dimension field except the
 * quantities and biztime, summing the three quantity fields.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.consts.InvCountSchemeConst;
import kd.scmc.im.utils.DateUtils;

/**
 * 盘点方案审核：截止业务日期库存
 */
public class InvCountSchemeAuditHelper {

    private static final String ALGO_KEY = InvCountSchemeAuditHelper.class.getName();

    /**
     * 按盘点方案的过滤条件汇总截止业务日期的库存
     *
     * @param invCountScheme 盘点方案
     * @param filters        过滤条件
     * @return 按库存维度汇总了数量、基本数量、辅助数量的库存
     */
    public static DataSet handleEndDateInvAccToInvCountOp(DynamicObject invCountScheme, Set<QFilter> filters) {
        // 截止时点：取数节点为期初时取截止日期当天0点，否则取次日0点
        Date endTime = DateUtils.getDayStartTime(invCountScheme.getDate("enddate"));
        // For day D: accessnode "start" gives a cut-off of D 00:00, which excludes day D. Any
        // other value, including null, gives D+1 00:00, which includes day D.
        if (!"start".equals(invCountScheme.getString("accessnode"))) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(endTime);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            endTime = calendar.getTime();
        }
        // Copies the filters so the caller's set is not changed by the added date condition.
        List<QFilter> qFilters = new ArrayList<>(filters);
        qFilters.add(new QFilter("biztime", "<", endTime));
        // 查询截止时点前的库存流水
        Set<String> fields = InvCountSchemeConst.getDymaccModelDimension();
        DataSet invAcc = QueryServiceHelper.queryDataSet(ALGO_KEY, "im_invacc", String.join(",", fields),
                qFilters.toArray(new QFilter[0]), null);
        // 除数量和业务日期外的字段为汇总维度
        fields.removeAll(Arrays.asList("qty", "baseqty", "qtyunit2nd", "biztime"));
        // Because biztime is dropped from the grouping, rows from different days merge into one
        // total per dimension combination.
        return invAcc.groupBy(fields.toArray(new String[0])).sum("qty").sum("baseqty").sum("qtyunit2nd").finish();
    }
}
