/*
 * Generates inventory count bills (im_invcountbill) from an audited count scheme
 * (im_invcountscheme) as a step of a distributed transaction service. doExecute loads the scheme,
 * and handleDetailLogic builds QFilters from the scheme's saved filter, organizations, warehouses,
 * locations, materials and warehouse start dates. It then reads either current balance rows or
 * end-date inventory rows through those filters. The rows are sorted by the scheme's split
 * dimensions plus org, and preInsertInvCountBillByDimensions opens a new bill for each distinct
 * combination of dimension values, filling its header from the scheme and adding one entry per row
 * with quantity, loss and gain values. All bills are saved in one save operation, and only after
 * that succeeds is the scheme marked with gencountstatus B, so a later call skips it.
 */
package kd.scmc.im.mservice.count;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.EnumBillStatus;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillTypeApHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.helper.InvCountSchemeAuditHelper;
import kd.scmc.im.business.helper.InvcountSchemeHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.consts.InvAccConst;
import kd.scmc.im.consts.InvCountSchemeConst;
import kd.scmc.im.enums.InvCountInfoDefultValueEnum;
import kd.scmc.im.utils.DateUtils;
import kd.scmc.im.utils.IMStringUtils;
import kd.sdk.scmc.im.extpoint.IInvCountSchemeAuditExpand;

/**
 * Runs as a distributed-transaction step: doExecute receives a CommonParam holding the scheme id
 * and returns null on every path that does not throw.
 */
public class InvCountSchemeAuditServiceImpl extends BaseECService {
    /**
     * Used as the algo key for the balance-table DataSet query in handleDetailLogic.
     */
    private static final String algoKey = InvCountSchemeAuditServiceImpl.class.getName();
    private static Log logger = LogFactory.getLog(InvCountSchemeAuditServiceImpl.class);

    /**
     * 审核盘点方案时，根据盘点方案生成盘点表
     * 1、备份条件 = 即时库存时：按盘点方案的过滤条件查询即时库存数据
     * 2、备份条件 = 截止业务日期库存时：按盘点方案的过滤条件查询截止业务日期的库存数据
     * 查询出的库存数据按盘点维度分单生成盘点表
     */
    @Override
    protected DtxResponse doExecute(Object param, Object lastReturn) {
        // param must be a CommonParam; the scheme's primary key is read from its id entry.
        CommonParam commonParam = (CommonParam) param;
        // 盘点方案id
        long schemeId = commonParam.getLong("id");
        // 加载当前盘点方案
        DynamicObject invCountScheme = BusinessDataServiceHelper.loadSingle(schemeId, "im_invcountscheme");
        // 盘点表生成状态 B-已生成
        String genCountStatus = invCountScheme.getString("gencountstatus");
        // 单据状态
        String billStatus = invCountScheme.getString("billstatus");
        // 只有已审核且未生成盘点表的盘点方案才生成盘点表。
        if ("B".equals(genCountStatus) || !EnumBillStatus.C.toString().equals(billStatus)) {
            // A scheme already marked B, or one whose bill status is not C, is skipped without
            // error, so calling this again after a success creates no second set of bills.
            return null;
        }
        try {
            // Any failure during generation or saving is logged with the full exception and
            // rethrown as a KDBizException carrying only the original message, and the scheme is
            // then not marked as generated.
            handleLogic(invCountScheme);
        } catch (Exception ex) {
            logger.error(
                    ResManager.loadKDString("审核盘点方案报错,无法生成盘点表，请检查各个盘点方案的设置情况。", "InvCountSchemeAuditServiceImpl_0", "scmc-im-mservice"),
                    ex);
            throw new KDBizException(ex.getMessage());
        }
        // 业务完成后更新为已生成
        invCountScheme.set("gencountstatus", "B");
        // Writes back gencountstatus B together with the billstatus C set in handleDetailLogic;
        // this runs only after handleLogic returned normally.
        SaveServiceHelper.update(invCountScheme);
        return null;
    }

    /**
     * Collects the generated bills and saves them all through a single save operation, so either
     * every bill passes validation or the whole generation fails.
     */
    private void handleLogic(DynamicObject invCountScheme) {
        // 要生成的盘点表集合，批量保存使用
        List<DynamicObject> finallyInvCountData = new ArrayList<>(16);
        finallyInvCountData.addAll(handleDetailLogic(invCountScheme));
        // 批量保存盘点表
        OperationResult result = OperationServiceHelper.executeOperate("save", "im_invcountbill", finallyInvCountData.toArray(new DynamicObject[0]), null);
        // 保存失败时拼接校验错误信息并抛出
        if (result.getMessage() == null || result.getMessage().length() == 0) {
            // A null or empty result message is taken as success; any non-empty message is treated
            // as failure and ends in the throw below.
            return;
        }

        StringBuilder errMsg = new StringBuilder();
        List<ValidateResult> validateErrors = result.getValidateResult().getValidateErrors();
        for (ValidateResult validateError : validateErrors) {
            List<OperateErrorInfo> allErrorInfo = validateError.getAllErrorInfo();
            for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
                String message = operateErrorInfo.getMessage();
                // Skips a message whose text already occurs in the collected text, so the same
                // validation error reported for several bills appears once; messages are joined
                // without a separator.
                if (!errMsg.toString().contains(message)) {
                    errMsg.append(message);
                }
            }
        }
        throw new KDBizException(errMsg.toString());
    }

    /**
     * 审核盘点方案时 详细逻辑实现方法
     *
     * @param invCountSchemeObj 盘点方案
     */
    private List<DynamicObject> handleDetailLogic(DynamicObject invCountSchemeObj) {
        // Sets billstatus C on the in-memory scheme only; it reaches the database through the
        // update in doExecute.
        invCountSchemeObj.set("billstatus", "C");
        // 备份条件
        String backupcondition = invCountSchemeObj.getString("backupcondition");
        /*
          备份条件
          截止业务日期库存：enddateinvacc
          即时库存：invacc
         */
        if ("enddateinvacc".equals(backupcondition)) {
            // 获取动态账存过滤条件集合以后传入不用重复获取
            Set<QFilter> setQFilter = getListQFilterFromInvCountScheme(invCountSchemeObj);
            // 通过过滤条件获取截止业务日期库存
            try (DataSet endDateInvAcc = InvCountSchemeAuditHelper.handleEndDateInvAccToInvCountOp(invCountSchemeObj, setQFilter)) {
                // 过滤掉数量为0的库存。
                return getInvOrEndDateInvAccToInvCountData(invCountSchemeObj, endDateInvAcc.filter("qty <> 0"), setQFilter);
            }
        } else if ("invacc".equals(backupcondition)) {
            // 此处为即时库存，即 直接到动态账存表中获取，获取过滤条件集合以后传入。
            Set<QFilter> listQFilter = getListQFilterFromInvCountScheme(invCountSchemeObj);
            // 通过过滤条件查询即时库存。
            DataSet invCountDataSet = QueryServiceHelper.queryDataSet(algoKey, InvAccConst.getBalTb(), getInvAccQueryField(),
                    listQFilter.toArray(new QFilter[listQFilter.size()]), null);
            // For current balance, zero quantities are excluded by the query itself and only when
            // countzeroinv is off, while the end-date branch above always drops zero rows through
            // the DataSet filter. In both branches the same filter set is passed on.
            return getInvOrEndDateInvAccToInvCountData(invCountSchemeObj, invCountDataSet, listQFilter);
        } else {
            // Any other backup condition, including null, stops generation; doExecute turns this
            // into its logged KDBizException.
            throw new KDBizException(ResManager.loadKDString("只支持数据备份条件为“截止业务日期库存”和“即时库存”两种方式。", "InvCountSchemeAuditServiceImpl_1", "scmc-im-mservice"));
        }
    }

    /**
     * 即时库存/截至业务日期库存 数据获取，依据盘点维度结合库存信息集合 分单
     *
     * @param invCountSchemeObj 盘点方案
     * @param dataSet           库存数据
     * @param listQFilter       查询条件
     * @return 生成后的盘点表
     */
    private List<DynamicObject> getInvOrEndDateInvAccToInvCountData(DynamicObject invCountSchemeObj, DataSet dataSet, Set<QFilter> listQFilter) {
        // 盘点维度
        Set<String> dimensions = getDimenFields(invCountSchemeObj);
        // 物料信息Map key:物料ID，value:物料库存信息
        try (DataSet queryDataSet = dataSet; DataSet copyDataSet = dataSet.copy()) {
            // The original DataSet is still needed for orderBy below, so the material pass reads a
            // copy; both the original and the copy are closed when this try block ends.
            Map<Long, DynamicObject> materialIDAndMaterialInvInfoIdMap = getMatIdAndMatInvIdMap(invCountSchemeObj, copyDataSet);
            // org is added after getDimenFields, so every bill is split at least by organization
            // even when the scheme defines no dimensions, and setHeadValueNewInvCountDys relies on
            // the org id being part of the key. Sorting by the same fields puts rows with equal
            // dimension values next to each other.
            dimensions.add("org");
            // 传入库存，根据分单条件分组排序
            try (DataSet sortedDataSet = dataSet.orderBy(dimensions.toArray(new String[dimensions.size()]))) {
                // 根据库存信息分单并根据分单条件添加分录，返回结果做批量保存或参数传递
                return preInsertInvCountBillByDimensions(sortedDataSet, invCountSchemeObj, dimensions, materialIDAndMaterialInvInfoIdMap);
            }
        }
    }

    /**
     * 生成物料ID与物料库存信息的Map
     *
     * @param invCountSchemeObj 盘点方案
     * @param dataSet           库存信息集合
     * @return 物料信息Map key:物料ID，value:物料库存信息
     */
    private Map<Long, DynamicObject> getMatIdAndMatInvIdMap(DynamicObject invCountSchemeObj, DataSet dataSet) {
        // 物料ID集合
        Set<Long> materialFids = new HashSet<>(16);
        // Every row's material id goes into the set; a null material becomes 0L, the same key
        // setValueForInvCountByRow uses when it looks the material up.
        for (Row row : dataSet) {
            // 物料ID或0L
            Long materialFid = row.getLong("material") == null ? 0L : row.getLong("material");
            materialFids.add(materialFid);
        }
        Map<Long, DynamicObject> materialIDAndMaterialInvInfoIdMap = new HashMap<>(16);
        // Material inventory info is resolved for the scheme's main org, even when the scheme
        // lists several orgs in mulorg.
        DynamicObject org = (DynamicObject) invCountSchemeObj.get("org");
        // 旧模型
        QFilter materialInfoQfilter = new QFilter("ctrlstrategy", "=", "5").or(
                QFilter.sqlExpress("id", "in", "select fdataid from t_bd_materialinvinfo_U where fuseorgid = " + org.getString("id")));
        // Old model: info rows count for the org when ctrlstrategy is 5 or when their id is
        // assigned to the org in t_bd_materialinvinfo_U. For the new base-data model, the
        // platform's filter for the org replaces the old filter entirely.
        if (BaseDataCommonService.isNewModel("bd_materialinventoryinfo")) {
            // 新模型
            materialInfoQfilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", org.getLong("id"));
        }
        // With no rows there is nothing to look up and the empty map is returned. Otherwise the
        // filter is narrowed to the collected master ids, and each loaded info row is keyed by its
        // master material's primary key; if several info rows share a master, the last one
        // iterated wins.
        if (!materialFids.isEmpty()) {
            materialInfoQfilter.and("masterid", "in", materialFids);
            Map<Object, DynamicObject> matInfos = BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo", "id,masterid",
                    materialInfoQfilter.toArray(), "status");
            for (DynamicObject matInfo : matInfos.values()) {
                DynamicObject master = matInfo.getDynamicObject("masterid");
                if (null == master) {
                    continue;
                }
                materialIDAndMaterialInvInfoIdMap.put((Long) master.getPkValue(), matInfo);
            }
            return materialIDAndMaterialInvInfoIdMap;
        }
        return materialIDAndMaterialInvInfoIdMap;
    }

    /**
     * 获取盘点方案上的盘点维度
     *
     * @param invCountSchemeObj 盘点方案
     * @return 获取所有维度
     */
    private Set<String> getDimenFields(DynamicObject invCountSchemeObj) {
        // Each row of dimensionentity must name a field, and a blank row aborts with an error
        // instead of being skipped. Duplicate names collapse in the set, and the set's iteration
        // order decides the order of values in each split key.
        DynamicObjectCollection dimensionInfo = (DynamicObjectCollection) invCountSchemeObj.get("dimensionentity");
        Set<String> dimen = new HashSet<>(2);
        if (dimensionInfo != null && dimensionInfo.size() > 0) {
            for (int i = 0; i < dimensionInfo.size(); i++) {
                String dimension = (String) dimensionInfo.get(i).get("dimension");
                if (null == dimension || dimension.isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("盘点方案分单规则存在空行，请检查后再进行操作。", "InvCountSchemeAuditServiceImpl_2", "scmc-im-mservice"));
                }
                dimen.add(dimensionInfo.get(i).get("dimension").toString());
            }
        }
        return dimen;
    }

    /**
     * 根据分单条件结合库存信息 给盘点表上方信息赋值
     *
     * @param invCountSchemeObj 盘点方案
     * @param invCountObj       盘点表
     * @param sbDimenStr        维度
     */
    private void setHeadValueNewInvCountDys(DynamicObject invCountSchemeObj, DynamicObject invCountObj, String sbDimenStr) {
        // 从盘点方案上获取组织的值
        DynamicObjectCollection mulorgs = invCountSchemeObj.getDynamicObjectCollection("mulorg");
        // The org stored on the bill also decides its dept, through initBizDataByOrg below.
        DynamicObject org = invCountSchemeObj.getDynamicObject("org");
        // 核算组织生成
        if (mulorgs.isEmpty()) {
            invCountObj.set("org", org);
        } else {
            // The key is split on commas (for example "100,200" for org 100 and warehouse 200),
            // and each mulorg id is checked against the parts; the matching org is set, and if
            // more than one id matches, the last one in mulorg wins.
            List<String> splitDimenList = Arrays.asList(sbDimenStr.split(","));
            for (DynamicObject mulorg : mulorgs) {
                String orgIdStr = mulorg.getString("fbasedataid_id");
                if (splitDimenList.contains(orgIdStr)) {
                    invCountObj.set("org", mulorg.get("fbasedataid"));
                }
            }
        }
        invCountObj.set("billstatus", "A");
        // The default bill type of im_invcountbill is looked up for each new bill; if none is
        // configured, generation stops.
        Long billtype = BillTypeApHelper.getDefaultBillTypeId("im_invcountbill");
        if (billtype == null) {
            throw new KDBizException(ResManager.loadKDString("请先设置盘点表的单据类型，稍后再试。", "InvCountSchemeAuditServiceImpl_3", "scmc-im-mservice"));
        }
        invCountObj.set("billtype", billtype);
        invCountObj.set("backupcondition", invCountSchemeObj.get("backupcondition"));
        // initBizDataByOrg must run after org is set above, because it derives dept from the org
        // already on the bill.
        invCountObj.set("creator", RequestContext.get().getUserId());
        // 根据组织填充部门
        initBizDataByOrg(invCountObj);
        invCountObj.set("createtime", new Date());
        invCountObj.set("defaultvalue", invCountSchemeObj.get("defaultvalue"));

        invCountObj.set("counttype", invCountSchemeObj.get("counttype"));
        invCountObj.set("schemenumber", invCountSchemeObj.get("billno"));
        invCountObj.set("schemename", invCountSchemeObj.get("schemename"));
        invCountObj.set("biztime", new Date());
        // invaccdate is the scheme's enddate for end-date inventory and the current time for
        // current balance, matching when the stock figures were read.
        if ("enddateinvacc".equals(invCountSchemeObj.getString("backupcondition"))) {
            invCountObj.set("invaccdate", invCountSchemeObj.getDate("enddate"));
        } else {
            invCountObj.set("invaccdate", new Date());
        }
        // 盘点方案id
        invCountObj.set("schemeid", invCountSchemeObj.getPkValue());
        // 下面为取盘点方案上信息默认值
        invCountObj.set("enablecheck", invCountSchemeObj.get("enablecheck"));
        invCountObj.set("accessnode", invCountSchemeObj.get("accessnode"));
        invCountObj.set("excludeenddate", invCountSchemeObj.get("excludeenddate"));
        invCountObj.set("nogenotherinout", invCountSchemeObj.get("nogenotherinout"));
        // 扩展插件提供的字段映射 key:盘点方案字段，value:盘点表字段
        Map<String, String> fieldMap = getFieldMap();
        for (Map.Entry<String, String> map : fieldMap.entrySet()) {
            String countSchemeFiledKey = map.getKey();
            String countFieldKey = map.getValue();
            invCountObj.set(countFieldKey, invCountSchemeObj.get(countSchemeFiledKey));
        }
    }

    private Map<String, String> getFieldMap() {
        // Loads all plugins registered for the SCMC_IM_INV_COUNTSCHEMEAUDIT extension point; with
        // none, the map stays empty and no extra fields are copied. When two plugins map the same
        // scheme field, the later plugin's target replaces the earlier one.
        PluginProxy<IInvCountSchemeAuditExpand> proxyPlugins = PluginProxy.create(IInvCountSchemeAuditExpand.class, "SCMC_IM_INV_COUNTSCHEMEAUDIT");
        List<IInvCountSchemeAuditExpand> plugins = proxyPlugins.getPlugins();
        Map<String, String> fieldMap = new HashMap<>(16);
        for (IInvCountSchemeAuditExpand plugin : plugins) {
            fieldMap.putAll(plugin.getFieldMap());
        }
        return fieldMap;
    }

    /**
     * 根据组织生成 部门
     *
     * @param invCountObj 盘点表
     */
    private void initBizDataByOrg(DynamicObject invCountObj) {
        DynamicObject org = (DynamicObject) invCountObj.get("org");
        // 组织为空，则默认不赋值
        if (org == null) {
            return;
        }
        // 获取当前用户
        long userId = UserServiceHelper.getCurrentUserId();
        // The org is read from the bill, so the dept depends on which org
        // setHeadValueNewInvCountDys chose.
        Long orgId = (Long) org.getPkValue();
        // 获取组织对应的部门
        initDept(userId, orgId, invCountObj);
    }

    private void initDept(long userId, Long orgId, DynamicObject invCountObj) {
        // First choice is the first administrative org related to the accounting org. Failing
        // that, the org becomes its own dept if it appears among its administrative-view orgs;
        // otherwise dept stays unset. Only the id is set on a new bos_org object, which is the
        // reference stored in dept.
        List<Long> deptIds = OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList(orgId), true);
        DynamicObject orgOrg = BusinessDataServiceHelper.newDynamicObject("bos_org");
        if (deptIds != null && deptIds.size() > 0) {
            orgOrg.set("id", deptIds.get(0));
            invCountObj.set("dept", orgOrg);
            return;
        }
        deptIds = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
                OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), orgId, true);
        if (deptIds != null && deptIds.size() > 0 && deptIds.contains(orgId)) {
            // 部门包含组织
            orgOrg.set("id", orgId);
            invCountObj.set("dept", orgOrg);
            return;
        }
    }

    /**
     * 根据查询出来的结果集数据 盘点维度 进行分单到分录
     *
     * @param dataSet                          库存信息集合
     * @param invCountSchemeObj                盘点方案
     * @param dimensions                       盘点维度
     * @param materialIDAndMaterialInvInfoIdMap 物料ID与物料库存信息映射
     * @return 生成后的盘点表集合
     */
    private List<DynamicObject> preInsertInvCountBillByDimensions(DataSet dataSet, DynamicObject invCountSchemeObj,
                                                                  Set<String> dimensions, Map<Long, DynamicObject> materialIDAndMaterialInvInfoIdMap) {
        //盘点表集合
        List<DynamicObject> listInvCountObj = new ArrayList<>(16);
        // Holds the bill currently receiving entries; because rows arrive sorted by the dimension
        // fields, a key that was already seen is appended to this bill.
        DynamicObject invCountObj = null;
        //盘点表分录
        DynamicObjectCollection billentryCollection = null;
        DynamicObject entryDynamicObject = null;
        StringBuilder sbDimensions = new StringBuilder();
        // 已出现的维度值(各维度值用","隔开)，每个不同的维度值生成一张盘点表
        Set<String> setDimensionsValueHash = new HashSet<>(16);
        // 存放匹配不上物料库存信息的物料ID
        List<Long> materialIdIsProblem = new ArrayList<>(16);
        // 同一盘点表中分录的序号
        int seq = 1;
        // 取结果集字段名称
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();

        while (dataSet.hasNext()) {
            // 获取该行数据
            Row row = dataSet.next();
            // 维度拼接
            for (String dimension : dimensions) {
                // Null dimension values are left out of the key, and each value is followed by a
                // comma that is trimmed below.
                Object valueByDimension = row.get(dimension);
                if (valueByDimension != null) {
                    sbDimensions.append(valueByDimension.toString());
                    sbDimensions.append(",");
                }
            }
            // Drops the trailing comma: values 100 and 200 give "100,200," and then "100,200".
            String sbDimenStr = sbDimensions.substring(0, sbDimensions.lastIndexOf(","));
            // 维度值首次出现时生成新盘点表，否则添加到当前盘点表的分录
            if (setDimensionsValueHash.add(sbDimenStr)) {
                invCountObj = BusinessDataServiceHelper.newDynamicObject("im_invcountbill");
                // 生成盘点表上方信息
                setHeadValueNewInvCountDys(invCountSchemeObj, invCountObj, sbDimenStr);
                // 盘点表上的分录
                billentryCollection = (DynamicObjectCollection) invCountObj.get("billentry");
                // 盘点表分录
                entryDynamicObject = billentryCollection.addNew();
                // 添加盘点表，此时分录内容为空
                listInvCountObj.add(invCountObj);
                // 序号从1开始
                seq = 1;
            } else {
                // For a key seen before, the next entry is appended to the most recently opened
                // bill; the null checks only create a bill object or entry collection when none
                // exists yet.
                if (invCountObj == null) {
                    invCountObj = BusinessDataServiceHelper.newDynamicObject("im_invcountbill");
                }
                if (billentryCollection == null) {
                    entryDynamicObject = ((DynamicObjectCollection) invCountObj.get("billentry")).addNew();
                } else {
                    // 将分录添加到当前盘点表
                    entryDynamicObject = billentryCollection.addNew();
                }
            }
            // 在生成分录后 清空维度
            sbDimensions = new StringBuilder();
            // 给分录赋值，未匹配上物料库存信息的物料ID会加入materialIdIsProblem
            setValueForInvCountByRow(entryDynamicObject, row, invCountSchemeObj, materialIDAndMaterialInvInfoIdMap, materialIdIsProblem, fieldNames);
            // seq numbers the entries of one bill from 1 upward, for example 1, 2 and 3 for three
            // rows with the same key.
            entryDynamicObject.set("seq", seq);
            seq++;
        }
        // Runs after all rows, so every unmatched material is reported in one error; if any
        // material had no inventory info, no bill is returned for saving.
        checkMaterialBeforeSave(materialIdIsProblem);

        // billentryCollection is assigned only when a bill is opened, so null here means the
        // DataSet had no rows.
        if (billentryCollection == null) {
            throw new KDBizException(ResManager.loadKDString("盘点方案“{0}”审核生成盘点表时未发现相关账存信息，请重新设置。", "InvCountSchemeAuditServiceImpl_6", "scmc-im-mservice", new Object[]{invCountSchemeObj.get("billno")}));
        }
        return listInvCountObj;
    }

    /**
     * 校验物料库存信息是否已审核
     *
     * @param materialIdIsProblem 缺少的物料id
     */
    private void checkMaterialBeforeSave(List<Long> materialIdIsProblem) {
        // An empty list means every row matched an inventory info; any entry in the list leads to
        // one of the exceptions below.
        if (materialIdIsProblem.size() == 0) {
            return;
        }
        // Loads the inventory info of the unmatched masters without the org or model filter used
        // in getMatIdAndMatInvIdMap, and each record found adds a message naming the material.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bd_materialinventoryinfo",
                "createorg,createorg.name,masterid,masterid.name",
                new QFilter("masterid", "in", materialIdIsProblem).toArray());

        StringBuilder sb = new StringBuilder();
        for (DynamicObject dynamicObject : dynamicObjects) {
            String append = ResManager.loadKDString("物料名称“{0}”、ID:“{1}”对应的物料库存信息处于未审核状态，请审核之后再试。", "InvCountSchemeAuditServiceImpl_8", "scmc-im-mservice",
                    new Object[]{dynamicObject.get("masterid.name"), dynamicObject.get("masterid.id")});
            sb.append(append);
        }
        // If no inventory info exists for these masters, the message lists the raw ids instead,
        // for example [0] when a row had no material.
        if (sb.toString().isEmpty()) {
            throw new KDBizException(IMStringUtils
                    .append(ResManager.loadKDString("盘点方案审核时出错，请检查对应物料ID：", "InvCountSchemeAuditServiceImpl_9", "scmc-im-mservice"),
                            new Object[]{materialIdIsProblem.toString()}));
        } else {
            throw new KDBizException(sb.toString());
        }
    }

    /**
     * 为分录 设置值
     * 非数量字段取库存数据，数量相关字段按盘点方案设置计算
     *
     * @param entryDynamicObject                分录内容
     * @param row                               当前行内容
     * @param invCountSchemeObj                 盘点方案
     * @param materialIDAndMaterialInvInfoIdMap 物料ID与物料库存信息映射
     * @param materialIdIsProblem               有误物料id集合
     * @param fieldNames                        库存字段
     */
    private void setValueForInvCountByRow(DynamicObject entryDynamicObject, Row row, DynamicObject invCountSchemeObj,
                                          Map<Long, DynamicObject> materialIDAndMaterialInvInfoIdMap, List<Long> materialIdIsProblem,
                                          String[] fieldNames) {
        // 设置分录值
        for (String fieldName : fieldNames) {
            // Every field of the row is copied into the entry under the same name, except org,
            // which is held on the bill header, and material.
            if ("org".equals(fieldName)) {
                // 组织在表头赋值
                continue;
            }
            if ("material".equals(fieldName)) {
                // 物料字段取对应的物料库存信息
                Long materialFid = row.getLong("material") == null ? 0L : row.getLong("material");
                // An unmatched material leaves material null on the entry and records the id for
                // checkMaterialBeforeSave.
                if (materialIDAndMaterialInvInfoIdMap.get(materialFid) == null) {
                    materialIdIsProblem.add(materialFid);
                }
                entryDynamicObject.set("material", materialIDAndMaterialInvInfoIdMap.get(materialFid));
            } else {
                // 其余字段直接取出
                entryDynamicObject.set(fieldName, row.get(fieldName));
            }
        }
        // Marks the entry as generated from a count scheme, with srcbillentity naming
        // im_invcountscheme.
        entryDynamicObject.set("sourceflag", 0);
        entryDynamicObject.set("srcbillentity", "im_invcountscheme");
        entryDynamicObject.set("entrycomment", " ");
        // 截止业务日期库存不存在动态账存id
        String backupcondition = invCountSchemeObj.getString("backupcondition");
        // invaccid is in the selected fields only for the current-balance query (id as invaccid),
        // so end-date rows get 0 instead.
        if (!"enddateinvacc".equals(backupcondition)) {
            entryDynamicObject.set("invaccid", row.get("invaccid"));
        } else {
            entryDynamicObject.set("invaccid", 0);
        }
        setEntriesQtyRelatedValue(entryDynamicObject, row, invCountSchemeObj);
    }

    /**
     * 设置盘点表分录中跟数量相关的值
     *
     * @param entryDynamicObject 分录
     * @param row                账存/月报数据行
     * @param invCountSchemeObj  盘点方案
     */
    private void setEntriesQtyRelatedValue(DynamicObject entryDynamicObject, Row row, DynamicObject invCountSchemeObj) {
        /*
         * 数量处理规则：
         * 账存数量>=0 时：
         *  默认值为【按0盘点】：数量=检查数量=0，盘亏数量=账存数量
         *  其他：数量=账存数量，启用检查时检查数量=账存数量，否则检查数量=0
         * 账存数量<0 时：数量=检查数量=0，盘盈数量=账存数量的绝对值
         */
        BigDecimal qty = row.getBigDecimal("qty");
        boolean enablecheck = (boolean) invCountSchemeObj.get("enablecheck");
        // Worked cases: qty 5 with defaultvalue ZERO gives qty 0, checkqty 0, lossqty 5; with any
        // other default it gives qty 5 and checkqty 5 when enablecheck is on, else 0; qty -3 gives
        // gainqty 3 and zero for the rest.
        if (qty.compareTo(BigDecimal.ZERO) >= 0) {
            // 账存数量 >= 0
            if (InvCountInfoDefultValueEnum.ZERO.getValue().equals(invCountSchemeObj.get("defaultvalue"))) {
                // 添加盘点数量为0
                entryDynamicObject.set("qty", 0);
                entryDynamicObject.set("checkqty", 0);
                entryDynamicObject.set("lossqty", qty);
                entryDynamicObject.set("gainqty", 0);
            } else {
                // 为账存数量或null
                entryDynamicObject.set("qty", qty);
                BigDecimal chechQty = BigDecimal.ZERO;
                if (enablecheck) {
                    // 启用库存检查为“是”时，检查数量都为账存数量
                    chechQty = qty;
                }
                entryDynamicObject.set("checkqty", chechQty);
                entryDynamicObject.set("lossqty", 0);
                entryDynamicObject.set("gainqty", 0);
            }
        } else {
            // 账存数量 < 0
            entryDynamicObject.set("qty", 0);
            entryDynamicObject.set("checkqty", 0);
            entryDynamicObject.set("lossqty", 0);
            entryDynamicObject.set("gainqty", qty.abs());
        }
        // qtyacc always keeps the book quantity, including a negative value such as -3, whichever
        // branch ran.
        entryDynamicObject.set("qtyacc", qty);
        entryDynamicObject.set("unit", row.getLong("unit"));

        // 基本单位数量（baseqty），处理规则同数量
        BigDecimal baseqty = row.getBigDecimal("baseqty");
        // baseqty follows the same rules as qty but is tested on its own sign, so qty and baseqty
        // can take different branches when their signs differ.
        if (baseqty.compareTo(BigDecimal.ZERO) >= 0) {
            // 账存数量 >= 0
            if (InvCountInfoDefultValueEnum.ZERO.getValue().equals(invCountSchemeObj.get("defaultvalue"))) {
                // 添加盘点数量为0
                entryDynamicObject.set("baseqty", 0);
                entryDynamicObject.set("checkbaseqty", 0);
                entryDynamicObject.set("baselossqty", baseqty);
                entryDynamicObject.set("basegainqty", 0);
            } else {
                // 为账存数量或null
                entryDynamicObject.set("baseqty", baseqty);
                BigDecimal baseChechQty = BigDecimal.ZERO;
                if (enablecheck) {
                    // 启用库存检查为“是”时，检查数量都为账存数量
                    baseChechQty = baseqty;
                }
                entryDynamicObject.set("checkbaseqty", baseChechQty);
                entryDynamicObject.set("baselossqty", 0);
                entryDynamicObject.set("basegainqty", 0);
            }
        } else {
            // 账存数量 < 0
            entryDynamicObject.set("baseqty", 0);
            entryDynamicObject.set("checkbaseqty", 0);
            entryDynamicObject.set("baselossqty", 0);
            entryDynamicObject.set("basegainqty", baseqty.abs());
        }
        entryDynamicObject.set("baseqtyacc", baseqty);
        entryDynamicObject.set("baseunit", row.getLong("baseunit"));

        // 辅助数量，单位 第二单位,跟基本数量处理逻辑相同 添加到字段上
        BigDecimal qty2nd = row.getBigDecimal("qtyunit2nd");
        // The second-unit quantity is read from the row as qtyunit2nd and follows the same rules,
        // again on its own sign.
        if (qty2nd.compareTo(BigDecimal.ZERO) >= 0) {
            // 账存数量 >= 0
            if (InvCountInfoDefultValueEnum.ZERO.getValue().equals(invCountSchemeObj.get("defaultvalue"))) {
                // 添加盘点数量为0
                entryDynamicObject.set("qtyunit2nd", 0);
                entryDynamicObject.set("checkqtyunit2nd", 0);
                entryDynamicObject.set("lossqty2nd", qty2nd);
                entryDynamicObject.set("gainqty2nd", 0);
            } else {
                // 为账存数量或null
                entryDynamicObject.set("qtyunit2nd", qty2nd);
                BigDecimal chechQty2nd = BigDecimal.ZERO;
                if (enablecheck) {
                    // 启用库存检查为“是”时，检查数量都为账存数量
                    chechQty2nd = qty2nd;
                }
                entryDynamicObject.set("checkqtyunit2nd", chechQty2nd);
                entryDynamicObject.set("lossqty2nd", 0);
                entryDynamicObject.set("gainqty2nd", 0);
            }
        } else {
            // 账存数量 < 0
            entryDynamicObject.set("qtyunit2nd", 0);
            entryDynamicObject.set("checkqtyunit2nd", 0);
            entryDynamicObject.set("lossqty2nd", 0);
            entryDynamicObject.set("gainqty2nd", qty2nd.abs());
        }
        entryDynamicObject.set("qty2ndacc", qty2nd);
        // Units on the entry are set from the ids read from the row.
        entryDynamicObject.set("unit2nd", row.getLong("unit2nd"));
    }


    /**
     * 根据盘点方案获取盘点过滤条件
     *
     * @param invCountSchemeObj 盘点方案
     * @return 过滤条件集合
     */
    private Set<QFilter> getListQFilterFromInvCountScheme(DynamicObject invCountSchemeObj) {
        // 把盘点方案上存储的过滤条件转化为查询时的构造条件
        List<QFilter> listQFilter = new ArrayList<>();
        // 获取过滤信息
        String filterString = invCountSchemeObj.getString("filterstring_tag");
        // The saved filter is JSON for a FilterCondition; it is rebuilt against the balance
        // table's metadata so its field names resolve to balance-table properties, then flattened
        // into the list.
        if (!"".equals(filterString)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterString, FilterCondition.class);
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(InvAccConst.getBalTb());
            FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
            filterBuilder.buildFilter();
            QFilter filter = filterBuilder.getQFilter();
            if (filter != null) {
                //遍历所有qfilter判断为嵌套的做特殊处理
                cycleCallQFilter(filter, listQFilter);
            }
        }

        // 根据组织
        List<Long> orgIds = getOrgIds(invCountSchemeObj);
        // org is always filtered, to the mulorg ids or to the single scheme org.
        listQFilter.add(new QFilter("org", "in", orgIds));

        // 根据仓库范围
        List<Long> wareHouseIDs = getWareHouseIDs(invCountSchemeObj);
        // getWareHouseIDs throws instead of returning an empty list, so this condition is always
        // added.
        if (wareHouseIDs.size() > 0) {
            listQFilter.add(new QFilter("warehouse", "in", wareHouseIDs));
        }

        // 根据仓位范围
        List<Long> locationIDs = getLocationIds(invCountSchemeObj);
        if (locationIDs.size() > 0) {
            listQFilter.add(new QFilter("location", "in", locationIDs));
        }

        // 根据物料范围
        Set<Long> materialIds = getMasterMaterialIds(invCountSchemeObj);
        // getMasterMaterialIds returns null when the scheme lists no materials, in which case
        // every material is included.
        if (materialIds != null && materialIds.size() > 0) {
            listQFilter.add(new QFilter("material", "in", materialIds));
        }

        // 排除启用日期晚于截止日期的仓库
        List<Long> excludeWarehouseIds = getExcludeWarehouseIds(invCountSchemeObj);
        // Warehouses that start after the end date are removed even when they are listed
        // explicitly on the scheme.
        if (!excludeWarehouseIds.isEmpty()) {
            listQFilter.add(new QFilter("warehouse", "not in", excludeWarehouseIds));
        }

        // 根据备份条件
        String backupcondition = invCountSchemeObj.getString("backupcondition");
        // 截止业务日期库存不需要是否含有0库存的判断
        if ("enddateinvacc".equals(backupcondition)) {
            // End-date rows have qty <> 0 applied later in handleDetailLogic, so the countzeroinv
            // switch affects only current-balance queries.
            return new HashSet<>(listQFilter);
        }

        // 根据库存 是否含有0库存
        if (!(Boolean) invCountSchemeObj.get("countzeroinv")) {
            listQFilter.add(new QFilter("qty", "<>", 0));
        }
        // Returned as a HashSet; the order in which conditions were added is not kept.
        return new HashSet<>(listQFilter);
    }

    /**
     * 获取排除的仓库范围
     *
     * @param invCountSchemeObj 盘点方案
     * @return 排除的仓库范围Id
     */
    private List<Long> getExcludeWarehouseIds(DynamicObject invCountSchemeObj) {
        List<Long> warehouseIDs = new ArrayList<>(16);
        // 根据组织
        List<Long> orgIds = getOrgIds(invCountSchemeObj);
        QFilter qfilter = new QFilter("org.id", "in", orgIds);
        Date endDate = invCountSchemeObj.getDate("enddate");
        endDate = DateUtils.getDayStartTime(endDate);
        String accessNode = invCountSchemeObj.getString("accessnode");
        // Warehouse setups of the scheme's orgs are compared by start date with the end date
        // truncated to the start of its day. With accessnode start, a warehouse whose start date
        // equals that day start is excluded too; otherwise only later start dates are excluded.
        String cp = ">";
        if ("start".equals(accessNode)) {
            cp = ">=";
        }
        // 按仓库启用日期过滤。
        qfilter.and("startdate", cp, endDate);
        Map<Object, DynamicObject> whsSetupMap = BusinessDataServiceHelper.loadFromCache("im_warehousesetup", "warehouse", new QFilter[]{qfilter});
        for (DynamicObject whsSetup : whsSetupMap.values()) {
            // A setup without a warehouse contributes no id.
            if (whsSetup.getDynamicObject("warehouse") == null) {
                continue;
            }
            warehouseIDs.add((Long) whsSetup.getDynamicObject("warehouse").getPkValue());
        }
        return warehouseIDs;
    }

    /**
     * 循环取 嵌套过滤条件
     *
     * @param qFilter 过滤条件
     */
    private void cycleCallQFilter(QFilter qFilter, List<QFilter> listQFilter) {
        // A filter with no nested filters is added as is, unless its value prints as EMPTY. A
        // filter with nests is replaced by a new QFilter carrying only its own property,
        // comparison and value, and each nested filter is processed the same way, so a tree of
        // conditions ends up as a flat list.
        List<QFilter.QFilterNest> listQFilterNest = qFilter.getNests(true);
        if (listQFilterNest.isEmpty()) {
            // 值为EMPTY的条件不加入
            Object value = qFilter.getValue();
            if ("EMPTY".equals(String.valueOf(value))) {
                return;
            }
            listQFilter.add(qFilter);
        } else {
            // 拆分嵌套条件
            QFilter qFilterParent = new QFilter(qFilter.getProperty(), qFilter.getCP(), qFilter.getValue());
            listQFilter.add(qFilterParent);
            for (QFilter.QFilterNest qFilterNest : listQFilterNest) {
                cycleCallQFilter(qFilterNest.getFilter(), listQFilter);
            }
        }
    }

    /**
     * 获取生成盘点表核算组织的值
     *
     * @param invCountSchemeObj 盘点方案
     * @return 核算组织
     */
    private List<Long> getOrgIds(DynamicObject invCountSchemeObj) {
        DynamicObjectCollection mulorgs = invCountSchemeObj.getDynamicObjectCollection("mulorg");
        DynamicObject org = invCountSchemeObj.getDynamicObject("org");
        List<Long> orgIds = new ArrayList<>(16);
        // A filled mulorg replaces the single org; the ids are read from fbasedataid_id of the
        // multi-select rows.
        if (!mulorgs.isEmpty()) {
            for (DynamicObject mulorg : mulorgs) {
                orgIds.add(mulorg.getLong("fbasedataid_id"));
            }
        } else {
            orgIds.add(org.getLong("id"));
        }
        return orgIds;
    }

    /**
     * 获取仓库id集合
     * 盘点方案上指定了仓库时取指定的仓库，否则取组织下已结束初始化的仓库
     *
     * @return 仓库id集合
     */
    private List<Long> getWareHouseIDs(DynamicObject invCountSchemeObj) {
        List<Long> warehouseIds = new ArrayList<>(16);
        // 先获取盘点方案上的盘点范围
        DynamicObjectCollection warehouses = invCountSchemeObj.getDynamicObjectCollection("warehouse");
        // 盘点方案的范围有值时，直接使用仓库id去取即可；盘点方案上的范围无值时，使用组织id取值。
        if (warehouses != null && warehouses.size() > 0) {
            for (DynamicObject warehouse : warehouses) {
                warehouseIds.add(warehouse.getLong("fbasedataid_id"));
            }
        } else {
            // 取组织下已结束初始化的仓库
            List<Long> orgIds = getOrgIds(invCountSchemeObj);
            warehouseIds = WarehouseHelper.getAllFinishInitWarehouseIDsByOrgIds(orgIds);
            if (warehouseIds.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("当前组织下没有已结束初始化的仓库，请调整后再试。", "InvCountSchemeAuditServiceImpl_10", "scmc-im-mservice"));
            }
        }
        return warehouseIds;
    }


    /**
     * 获取仓位id集合
     *
     * @return 仓位id集合
     */
    private List<Long> getLocationIds(DynamicObject invCountSchemeObj) {
        List<Long> locationIds = new ArrayList<>(10);
        DynamicObjectCollection locations = invCountSchemeObj.getDynamicObjectCollection("location");
        // Empty when no locations are chosen, in which case no location condition is added.
        if (locations != null && locations.size() > 0) {
            for (int i = 0; i < locations.size(); i++) {
                locationIds.add(locations.get(i).getLong("fbasedataid_id"));
            }
        }
        return locationIds;
    }

    /**
     * 获取方案上的物料范围
     *
     * @param invCountSchemeObj 盘点方案
     * @return 物料范围
     */
    private Set<Long> getMasterMaterialIds(DynamicObject invCountSchemeObj) {
        // Stays null when no materials are selected.
        Set<Long> masterMaterialIds = null;
        DynamicObjectCollection masterMaterialSelected = invCountSchemeObj.getDynamicObjectCollection("material");
        if (masterMaterialSelected != null && masterMaterialSelected.size() > 0) {
            masterMaterialIds = new HashSet<>(masterMaterialSelected.size());
            for (int i = 0; i < masterMaterialSelected.size(); i++) {
                DynamicObject masterMaterialDy = masterMaterialSelected.get(i);
                // 物料单据体基础资料
                Long masterMaterialId = masterMaterialDy.getLong("fbasedataid_id");
                masterMaterialIds.add(masterMaterialId);
            }
        }
        return masterMaterialIds;
    }

    /**
     * 获取即时库存查询字段
     */
    private String getInvAccQueryField() {
        // Builds the select list for the balance query from the dymacc model dimensions plus id
        // aliased as invaccid. The mapper pairs and biztime are handed to
        // InvcountSchemeHelper.mapperFileds, and the resulting array is joined into one field
        // string; the invaccid alias is what setValueForInvCountByRow reads for current-balance
        // entries.
        Map<String, String> mapper = new HashMap<>(8);
        mapper.put("lotnumber", "lotnum");
        mapper.put("qtyunit2nd", "qty2nd");
        Set<String> dymaccModelDimension = InvCountSchemeConst.getDymaccModelDimension();
        String[] dimension = InvcountSchemeHelper.addFileds(dymaccModelDimension.toArray(new String[0]), new String[]{"id as invaccid"});
        String[] mapperFields = InvcountSchemeHelper.mapperFileds(dimension, mapper, new String[]{"biztime"});
        return InvcountSchemeHelper.arraysToString(mapperFields);
    }

}
