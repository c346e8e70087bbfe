/*
 * When purchase receipt or sales issue bills are audited, calls the payables or receivables
 * auto-verify service. invoke checks the form, the operation and the KC0005 parameter. autoVerify
 * then narrows the audited ids by per-bill rules and the org exclusion list, finds their direct
 * source bills of the same form through BOTP tracking, and stops if those sources have nothing
 * left to verify. For receipts it also drops sources already reconciled. The instance holds its
 * form, operation and ids, plus a per-org parameter cache that lives as long as the instance.
 */
package kd.scmc.im.mservice.event.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.botp.ConvertDataService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scmc.im.business.helper.SystemCallParamHelper;
import kd.scmc.im.business.helper.logisticsbill.LogisticsBillHelper;

/**
 * 采购入库单、销售出库单审核时调用应付/应收的自动核销接口
 */
public class InvInvokeWriteOffService {

    private static final Log logger = LogFactory.getLog(InvInvokeWriteOffService.class);
    /**
     * Caches puriniswithbluedocauto by org pk, so bills of one org read it once; a null value
     * can't be told from a miss and is loaded again.
     */
    private Map<Object, Object> apAutoVerifyParameterCache = new HashMap<>(8);

    private String formId;
    private String operate;
    private List<Object> pkIds;

    public InvInvokeWriteOffService (String formId, String operate, List<Object> pkIds){
        this.formId = formId;
        this.operate = operate;
        this.pkIds = pkIds;
    }

    /**
     * 审核采购入库单或销售出库单时调用自动核销
     */
    public void invoke() {

        // Receipts always qualify; sales issues qualify only while salautoverify is not "0".
        // Short-circuiting means notAutoSalRBVerify runs only for im_saloutbill.
        boolean isPurInOrSaleOutBill = "im_purinbill".equals(formId) || ( "im_saloutbill".equals(formId) && ! notAutoSalRBVerify());

        boolean isAuditOp = "audit".equalsIgnoreCase(operate);

        if (isPurInOrSaleOutBill && isAuditOp){

            Boolean isUseWriteOut = SystemCallParamHelper.isEnable("sbs_intersystemcallconf", "KC0005");
            //是否启用了库存和应收应付系统联用参数
            if (isUseWriteOut) {
                autoVerify();
            } else {
                logger.info("库存与应收应付系统联用参数未启用,不调用应收应付的服务：" + formId + "|" + operate + "|" + pkIds);
            }
        }
    }

    /**
     * @return true-不自动核销， false-自动核销
     */
    private boolean notAutoSalRBVerify() {

        // With no salautoverify row, or any value other than "0", auto verify stays on.
        DynamicObject result = QueryServiceHelper.queryOne("im_invdbparam", "value",
                new QFilter("key", "=", "salautoverify").toArray());
        if (result != null){

            return "0".equals(result.getString("value"));
        }
        return false;
    }

    /**
     *    得到需要自动核销或反核销的单据
     *     调用应收/应付提供的核销/反核销接口
     */
    private void autoVerify(){

        // An empty filtered list ends here, before any tracking lookup or remote call.
        List<Long> curBillPksParam = getCurBillPksParamList();
        if (curBillPksParam.isEmpty()){
            return;
        }
        // billIsWfPlan removes ids from this list in place, so it must run before the list is
        // copied into billIds.
        billIsWfPlan(curBillPksParam);
        Long[] billIds = curBillPksParam.toArray(new Long[0]);
        Map<Long, List<BFRow>> findDirtSourceBills = BFTrackerServiceHelper.findDirtSourceBills(formId, billIds);

        ConvertDataService reader = new ConvertDataService();
        Set<Long> sourcePurBillPks = new HashSet<>(billIds.length);
        // Only source rows whose entity equals formId are kept, so receipts count only receipt
        // sources and sales issues only sales issue sources. Example: sources receipt 100 and a
        // bill of another form give {100}.
        for (List<BFRow> bfRow : findDirtSourceBills.values()) {
            for (BFRow row : bfRow) {
                BFRowId sId = row.getSId();
                String entityNumber = reader.loadTableDefine(sId.getTableId()).getEntityNumber();
                if (formId.equals(entityNumber)) {
                    sourcePurBillPks.add(sId.getBillId());
                }
            }
        }
        if (sourcePurBillPks == null || sourcePurBillPks.isEmpty()) {
            return;
        }

        // If every source entry already has zero unverified quantity, nothing is called.
        boolean isAllEntryEmpty = isAllEntryEmpty(sourcePurBillPks);

        if(isAllEntryEmpty){
            return;
        }

        if ("im_purinbill".equals(formId)) {
            logger.info("采购入库单审核调用AP，AutoVerify接口开始");
            // filterBlueBill may empty the set, in which case the AP call is skipped.
            filterBlueBill(sourcePurBillPks);
            if (! sourcePurBillPks.isEmpty()){
                DispatchServiceHelper.invokeBizService("fi", "ap",
                        "purself", "autoVerifyById", new Object[] {new ArrayList<>(sourcePurBillPks), curBillPksParam});
            }
            logger.info("采购入库单审核调用AP，AutoVerify接口结束");
        } else if ("im_saloutbill".equals(formId)) {
            logger.info("InvInvokeCalService:销售出库单审核调用应收核销接口开始");
            // Sales issues go to AR without the reconciliation filter; both calls pass the source
            // ids as a new list and the filtered current ids.
            DispatchServiceHelper.invokeBizService("fi", "ar",
                    "salself", "autoVerifyById", new Object[] {new ArrayList<>(sourcePurBillPks), curBillPksParam});
            logger.info("InvInvokeCalService:销售出库单审核调用应收核销接口结束");
        }
    }

    /**
     * 这些单据是否需要自动核销、反核销
     * @param curBillPksParam 核销的下游单据id
     */
    private void billIsWfPlan(List<Long> curBillPksParam){
        //如果配置了组织，那么组织的单据不需要自动核销反核销
        String sql = "select fid,forgid from t_im_invdbparam where fkey = 'iswriteoffplan' and fvalue = '1'";
        // Collects the orgs with iswriteoffplan set to '1'; bills of these orgs are excluded from
        // auto verify.
        DBRoute route = new DBRoute("scm");
        Set<Long> orgSet = new HashSet<>(16);
        try (DataSet queryDataSet = DB.queryDataSet("InvInvokeWriteOffService", route, sql)) {
            while (queryDataSet.hasNext()){
                Row param = queryDataSet.next();
                orgSet.add(param.getLong("forgid"));
            }
        }
        if (orgSet.isEmpty()){
            return;
        }
        // Org id 0 in the configuration excludes every bill.
        if (orgSet.contains(0L)){
            curBillPksParam.clear();
        }

        if ("im_purinbill".equals(formId) || "im_saloutbill".equals(formId)){
            QFilter qFilter = new QFilter("id","in",curBillPksParam);
            DynamicObject[] bills = BusinessDataServiceHelper.load(formId, "id,org", qFilter.toArray());
            for (DynamicObject bill : bills) {
                DynamicObject org = bill.getDynamicObject("org");
                if (org != null){
                    Long id = org.getLong("id");
                    if (orgSet.contains(id)){
                        // Bills whose org is in the set are removed; bills with no org stay.
                        curBillPksParam.remove((Long) bill.getPkValue());
                    }
                }
            }
        }
    }

    /**
     * 过滤对账后不能取消核销的单据
     * @param sourcePurBillPks 待自动核销的源单（采购入库单）id集合
     */
    private void filterBlueBill(Set<Long> sourcePurBillPks){

        // With KC0004 off, no reconciliation check is made and all sources are kept.
        boolean isEnable = SystemCallParamHelper.isEnable("sbs_intersystemcallconf", "KC0004");
        if (! isEnable){
            return;
        }

        // 取出需要参与判断的数据
        DataSet bills  = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "im_purinbill",
                "id, supplier.issuppcolla as issuppcolla, billentry.id as entryid",
                new QFilter("id", "in", sourcePurBillPks).toArray(), "");
        // 单据id与分录id的映射
        Map<Long, List<Long>> billIdMap = new HashMap<>(sourcePurBillPks.size());
        // 已经判断过不是协同供应商的单据, 无需再判断
        Set<Long> unSuppcollaBill = new HashSet<>(sourcePurBillPks.size());

        try {
            // Each row is one entry. Once a bill's supplier is found non-collaborative, its later
            // rows are skipped, so billIdMap holds every entry of collaborative-supplier bills but
            // only the first of others. Example: non-collaborative bill 1 with entries 11, 12
            // gives {1:[11]}.
            while (bills.hasNext()){
                Row bill = bills.next();

                Long billId = bill.getLong("id");
                if (unSuppcollaBill.contains(billId)){
                    continue;
                }

                Boolean isSuppColla = bill.getBoolean("issuppcolla");
                if (! isSuppColla){
                    unSuppcollaBill.add(billId);
                }
                Long entryId = bill.getLong("entryid");
                List<Long> entryIds = billIdMap.computeIfAbsent(billId, k -> new ArrayList<>(8));
                entryIds.add(entryId);
            }
        } finally {
            bills.close();
        }

        Map<String, Object> validatorInfo = new HashMap<>(8);
        validatorInfo.put("entityName","im_purinbill");
        validatorInfo.put("entryKey","billentry");
        validatorInfo.put("billIds", billIdMap);

        // 调用采购的接口验证对账状态
        Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("scm",
                "pur","ICancelVerifyService", "CanCancelVerify", new Object[]{validatorInfo});
        Boolean success = (Boolean) resultMap.get("succed");
        // 不允许取消核销的单据映射
        Map<Long,List<Long>> reconciliation = (Map<Long,List<Long>>)resultMap.get("data");

        // Otherwise every bill id keyed in data is removed from the caller's set, which autoVerify
        // then checks for emptiness.
        if (success || reconciliation.isEmpty()){
            //都允许取消核销
            return;
        }
        logger.info("本次蓝字入库单准备核销单据："+sourcePurBillPks);
        logger.info("以下蓝字入库单已对账，不自动核销："+reconciliation.keySet());
        sourcePurBillPks.removeAll(reconciliation.keySet());
    }

    /**
     * The load in getCurBillPksParamList selects exactly these properties, so any field read from
     * curBill there or in isOpenAutoVerify and isRedBill belongs in this list.
     */
    private String getVerifyFields(){

        List<String> verifyFields = new ArrayList<>(16);
        verifyFields.add("ischargeoff");
        verifyFields.add("org");
        verifyFields.add("invscheme");

        verifyFields.add("id");
        verifyFields.add("billno");
        verifyFields.add("billentry.id");
        verifyFields.add("billentry.logisticsbill");
        verifyFields.add("billentry.unverifyqty");

        return String.join(",", verifyFields);
    }

    /**
     * 源单所有分录的未核销数量是否都为0
     * @return true-无需核销
     */
    private boolean isAllEntryEmpty(Set<Long> sourcePurBillPks){

        QFilter qf = new QFilter("id","in",sourcePurBillPks);
        DynamicObject[] sourceBillObject = BusinessDataServiceHelper.load(formId, "id,billentry.unverifyqty", qf.toArray());

        // True when every entry compares equal to zero (0.00 counts as zero through compareTo) and
        // also when no source bill loads; every entry is scanned.
        boolean isAllEntryEmpty = true;
        for (DynamicObject bill : sourceBillObject) {

            DynamicObjectCollection entryList = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entryList) {

                BigDecimal unVerifyQty = entry.getBigDecimal("unverifyqty");
                if (unVerifyQty.compareTo(BigDecimal.ZERO) != 0) {
                    isAllEntryEmpty = false;
                }
            }
        }
        return isAllEntryEmpty;
    }


    /**
     * 过滤出需要自动核销、反核销的下游单据
     * @return 下游单据
     */
    private List<Long> getCurBillPksParamList(){

        // A bill is kept only when its form rule passes (receipt: auto verify on for its org;
        // sales issue: red bill), it is not charge-off and it is not a logistics bill. Ids that
        // load no bill are dropped.
        QFilter qFilter = new QFilter("id","in",pkIds);
        DynamicObject[] curBills = BusinessDataServiceHelper.load(formId, getVerifyFields(), qFilter.toArray());
        List<Long> curBillPksParam = new ArrayList<>(curBills.length);
        for (DynamicObject curBill : curBills) {
            boolean isAutoVerifyOrRedBill = getAutoVerifyOrRedBill(curBill);
            boolean isChargeOff = curBill.getBoolean("ischargeoff");
            boolean isLogisticsBill = LogisticsBillHelper.isLogisticsBill(curBill);
            //物流入库单据审核时不进行核销或反核销操作
            if (isAutoVerifyOrRedBill && ! isChargeOff && ! isLogisticsBill){
                curBillPksParam.add(curBill.getLong("id"));
            }
        }
        return curBillPksParam;
    }

    /**
     * 采购入库单 || 销售出库单
     *  ↓                  ↓
     * 已开启                     红单
     * 自动核销
     */
    private boolean getAutoVerifyOrRedBill (DynamicObject curBill) {

        // Any form other than im_purinbill is treated as a sales issue.
        if ("im_purinbill".equals(formId)) {

            return isOpenAutoVerify(curBill);
        } else {
            // 销售出库单
            return isRedBill(curBill);
        }
    }

    /**
     *
     * @param dynamicObject 采购入库单
     * @return true - 开启自动核销
     */
    private boolean isOpenAutoVerify (DynamicObject dynamicObject){

        // Starts true, so any parameter value other than "1", including null, leaves auto verify
        // on.
        boolean isOpenAutoVerify = true;

        DynamicObject org = (DynamicObject) dynamicObject.get("org");
        Object orgid = org.getPkValue();
        String billNo = dynamicObject.getString("billno");
        // 核销规则参数
        AppParam appParam = new AppParam();
        // The parameter is read for this fixed app id and the bill's org, while the cache is keyed
        // by the org pk alone.
        appParam.setAppId("=9Q86DR2P+Q");
        appParam.setOrgId(Long.valueOf(orgid.toString()));
        Object writeOff = apAutoVerifyParameterCache.get(orgid);
        if (writeOff == null) {

            writeOff = SystemParamServiceHelper.loadAppParameterFromCache(appParam, "puriniswithbluedocauto");
            apAutoVerifyParameterCache.put(orgid, writeOff);
        }
        // 不启用
        if ("1".equals(writeOff)) {

            isOpenAutoVerify = false;
            logger.info("采购入库单审核操作:【" + org.get("number") + "】组织未开启和蓝单自动核销，"+ billNo
                    + "不调用反核销接口");
        }
        return isOpenAutoVerify;
    }

    /**
     * @param bill 销售出库单
     * @return true-红字
     */
    private boolean isRedBill(DynamicObject bill){

        // A bizdirection of "1" means red; any other value is treated as not red.
        DynamicObject invScheme = bill.getDynamicObject("invscheme");
        String bizDirection = invScheme.getString("bizdirection");

        return "1".equals(bizDirection);
    }
}
