/*
 * Queries inventory bills for status checks. One check finds unaudited bills of an owner in a date
 * range across a fixed list of forms. Another finds bills among given ids whose audit or
 * settlement status is not "C". A third finds purchase-in bills in a range that have outsourcing
 * write-off details. Every method here only reads; nothing is saved.
 */
package kd.scmc.im.business.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 库存单据状态检查
 */
public class InvBillStatusHelper {

    /**
     * 参与检查的库存单据
     */
    private static final String[] INV_BILL_FORMS = {"im_purinbill", "im_saloutbill", "im_productinbill", "im_otherinbill",
            "im_otheroutbill", "im_transdirbill", "im_transinbill", "im_transoutbill", "im_materialreqoutbill", "im_adjustbill"};

    /**
     * The value "C" is compared against both billstatus and settlestatus.
     */
    private static final String AUDITED = "C";

    /**
     * @return 期间内分录货主为该货主的未审核库存单据：单据编号 → 单据标识
     */
    public static Map<String, String> getUnAuditBill(Long ownerID, Date beginDate, Date endDate) {
        // Keyed by bill number alone, so when two forms share a number, the form queried later
        // overwrites the earlier one.
        Map<String, String> unAuditBills = new HashMap<>();
        for (String form : INV_BILL_FORMS) {
            // Both date bounds are inclusive. The owner condition is on entries, so a bill matches
            // when any of its entries has that owner.
            QFilter filter = new QFilter("biztime", ">=", beginDate).and("biztime", "<=", endDate)
                    .and("billstatus", "<>", AUDITED).and("billentry.owner", "=", ownerID);
            for (DynamicObject bill : QueryServiceHelper.query(form, "billno", filter.toArray())) {
                unAuditBills.put(bill.getString("billno"), form);
            }
        }
        return unAuditBills;
    }

    /**
     * @param queryInfo billIds：单据标识 → 单据id
     * @return 未审核的单据：单据标识 → 单据id
     */
    public static Map<String, Set<Long>> checkBizBillStatus(Map<String, Object> queryInfo) {
        return checkStatus(queryInfo, "billstatus");
    }

    /**
     * @param queryInfo billIds：单据标识 → 单据id
     * @return 未结算完成的单据：单据标识 → 单据id
     */
    public static Map<String, Set<Long>> checkBillSettleStatus(Map<String, Object> queryInfo) {
        return checkStatus(queryInfo, "settlestatus");
    }

    /**
     * @return 状态字段不为"C"的单据：单据标识 → 单据id，没有这样单据的单据标识不列出
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Set<Long>> checkStatus(Map<String, Object> queryInfo, String statusField) {
        // queryInfo must hold "billIds" as a map from form id to a collection of ids; without that
        // key, billIds is null and the loop throws.
        Map<String, Object> billIds = (Map<String, Object>) queryInfo.get("billIds");
        Map<String, Set<Long>> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : billIds.entrySet()) {
            // Each form is queried separately, with the same status field.
            QFilter filter = new QFilter("id", "in", entry.getValue()).and(statusField, "<>", AUDITED);
            DynamicObjectCollection bills = QueryServiceHelper.query(entry.getKey(), "id", filter.toArray());
            Set<Long> ids = new HashSet<>();
            for (DynamicObject bill : bills) {
                ids.add(bill.getLong("id"));
            }
            // Forms with no offending bill are left out, so an empty result means every given bill
            // has status "C".
            if (!ids.isEmpty()) {
                result.put(entry.getKey(), ids);
            }
        }
        return result;
    }

    /**
     * @return 期间内分录货主在货主范围内、且有委外发料冲减明细的采购入库单，按业务日期取前top张：单据id → 单据编号、业务日期
     */
    public static Map<Long, Map<String, Object>> chechOsPurinBill(Date startDate, Date endDate, List<Long> onwerIds, int top) {
        // Both date bounds are inclusive, and a bill matches when any entry's owner is in the
        // list.
        QFilter filter = new QFilter("biztime", ">=", startDate).and("biztime", "<=", endDate).and("billentry.owner", "in", onwerIds);
        // Sorted by biztime ascending, so the top cut below keeps the earliest bills.
        DynamicObjectCollection bills = QueryServiceHelper.query("im_purinbill", "id,billno,biztime", filter.toArray(), "biztime");
        Set<Long> billIds = new HashSet<>();
        for (DynamicObject bill : bills) {
            billIds.add(bill.getLong("id"));
        }
        Set<Long> writeOffBillIds = new HashSet<>();
        QFilter detailFilter = new QFilter("purinbillid", "in", billIds);
        // A single query over all candidate ids collects the bills that have at least one
        // write-off detail.
        for (DynamicObject detail : QueryServiceHelper.query("im_oswriteoffdetail", "purinbillid", detailFilter.toArray())) {
            writeOffBillIds.add(detail.getLong("purinbillid"));
        }
        // A LinkedHashMap keeps the biztime order of the bills kept.
        Map<Long, Map<String, Object>> result = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            // The limit is checked before each bill, so at most top bills are kept and a top of 0
            // or less gives an empty map. For example, with top 2 and matching bills A, B, C in
            // that order, only A and B are kept.
            if (result.size() >= top) {
                break;
            }
            if (writeOffBillIds.contains(bill.getLong("id"))) {
                Map<String, Object> billInfo = new HashMap<>();
                billInfo.put("billno", bill.getString("billno"));
                billInfo.put("biztime", bill.getDate("biztime"));
                result.put(bill.getLong("id"), billInfo);
            }
        }
        return result;
    }
}
