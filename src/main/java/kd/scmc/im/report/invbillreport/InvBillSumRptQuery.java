package kd.scmc.im.report.invbillreport;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;

/**
 * 物料收发汇总表查询
 */
public class InvBillSumRptQuery {

    public DataSet query(ReportQueryParam reportQueryParam, Object selectedObj) throws Throwable {
        throw new UnsupportedOperationException("issue 6");
    }
}
