/*
 * Applies the follow-on effects of field edits made on mobile to the entry rows of a bill.
 * propChange4Mob reads the form id, the transfer type and the currency precision from the header.
 * For each entry row that has a list of changed fields, it dispatches per field to handlers. These
 * recompute quantities and the amount, or clear and refill dependent warehouse, location, owner
 * and keeper fields. A dependent field that is itself in the row's change list keeps its sent
 * value; otherwise it is cleared or derived again.
 */
package kd.scmc.im.mservice.mobile;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.mservice.api.mobile.InvPropChange4Mobile;

/**
 *  移动端属性修改
 */
public class TransApplyPropChangeServiceImpl implements InvPropChange4Mobile {

    /**
     * Owner and keeper type fields are compared with this value; only when they match is an
     * organization set as owner or keeper.
     */
    private static final String BOS_ORG = "bos_org";

    /**
     * Held on the instance across calls: it starts at 2, and each call on a transfer-direct or
     * material-requisition bill whose currency is set replaces it with that currency's
     * amtprecision.
     */
    private int precision = 2;

    @Override
    public DynamicObject propChange4Mob(DynamicObject entity,List<String> headFieldKeys,Map<Long, List<String>> changeInfo) {
        // With no entity or no changes, the entity is returned unchanged.
        if(entity == null || changeInfo == null || changeInfo.isEmpty()) {
            return entity;
        }

        String formId = entity.getDataEntityType().getName();
        // transType stays empty for forms other than im_transapply, so changeOutOrg takes its
        // non-"A" branch for them.
        String transType = "";
        if("im_transapply".equals(formId)) {
            transType = entity.getString("transtype");
        }
        if("im_transdirbill".equals(formId) || "im_materialreqoutbill".equals(formId)) {
            // The two forms name their settlement currency field differently: settlescurrency for
            // im_transdirbill, settlecurrency for im_materialreqoutbill.
            String currencyName = "im_transdirbill".equals(formId) ? "settlescurrency":"settlecurrency";
            DynamicObject currency = entity.getDynamicObject(currencyName);
            if(currency != null) {
                precision = currency.getInt("amtprecision");
            }
        }

        DynamicObjectCollection billEntry = entity.getDynamicObjectCollection("billentry");
        for(DynamicObject entry: billEntry) {
            Long entryId = entry.getLong("id");
            // changeInfo is keyed by entry row id; rows with no listed changes are skipped.
            List<String> changeFields = changeInfo.get(entryId);
            if(changeFields == null || changeFields.isEmpty()) {
                continue;
            }

            // Fields are handled in list order, and each handler receives the whole list so it can
            // spare fields changed in the same request; unknown field names are ignored.
            for(String changeField : changeFields) {
                switch (changeField) {
                    case "qty" :
                        this.changeQty(entry, formId);
                        break;
                    case "outorg" ://调出组织
                        this.changeOutOrg(entry, transType, changeFields);
                        break;
                    case "inorg" ://调入组织
                        this.changeInOrg(entry, transType, changeFields);
                        break;
                    case "warehouse" ://调出仓库
                        this.changeWarehouse(entry, "warehouse", changeFields);
                        break;
                    case "inwarehouse" ://调入仓库
                        this.changeWarehouse(entry, "inwarehouse", changeFields);
                        break;
                    case "outwarehouse" ://领料仓库
                        this.changeWarehouse(entry, "outwarehouse", changeFields);
                        break;
                    default:
                        break;
                }
            }
        }

        return entity;
    }

    /**
     * 处理调拨申请单，调拨直接出库单，生产领料单数量改变事件
     * @param entry
     */
    private void changeQty(DynamicObject entry, String formId) {
        BigDecimal qty = entry.getBigDecimal("qty");
        if("im_transapply".equals(formId)) {
            entry.set("auditqty", qty);
        }
        if("im_transdirbill".equals(formId) || "im_materialreqoutbill".equals(formId)) {
            setAmount(entry);
        }

        // Without a material, the amount and auditqty are still updated but base and second
        // quantities are not recomputed.
        DynamicObject materialInfo = entry.getDynamicObject("material");
        if(materialInfo == null) {
            return;
        }
        DynamicObject material = materialInfo.getDynamicObject("masterid");
        if(material == null) {
            throw new KDBizException(ResManager.loadKDString("物料库存信息的物料为空,请检查数据。", "TransApplyPropChangeServiceImpl_1", "scmc-im-mservice"));
        }
        DynamicObject unit = entry.getDynamicObject("unit");//数量单位
        DynamicObject baseUnit = entry.getDynamicObject("baseunit");//基本单位
        // The base quantity is converted from the row's unit to its base unit using the material's
        // conversion data.
        BigDecimal baseQty = BillUnitAndQtytHelper.getDesQtyConv(material,unit,qty,baseUnit);
        entry.set("baseqty",baseQty);

        DynamicObject auxptyUnit = material.getDynamicObject("auxptyunit");//辅助单位
        if(auxptyUnit == null) {
            return;
        }
        String unitConvertDir = material.getString("unitconvertdir");
        // The second-unit quantity is recomputed only when unitconvertdir is "A" or "C"; other
        // values leave qtyunit2nd as it was.
        boolean isConvert = "A".equals(unitConvertDir) || "C".equals(unitConvertDir);
        if(!isConvert) {
            return;
        }
        // Converted from the new base quantity, not from qty, into the auxiliary unit.
        BigDecimal qtyUnit2nd = BillUnitAndQtytHelper.getDesQtyConv(material,baseUnit,baseQty,auxptyUnit);
        entry.set("qtyunit2nd",qtyUnit2nd);
    }


    private void changeOutOrg(DynamicObject entry, String transType, List<String> changeFields) {
        // Transfer type "A" also rewrites the in-side fields, because the in organization follows
        // the out organization.
        if("A".equals(transType)) {
            //分录调拨
            this.transInChange(entry, changeFields);
        } else {
            //直接调拨
            this.transOutChange(entry, changeFields);
        }
    }

    private void transOutChange(DynamicObject entry, List<String> changeFields) {
        DynamicObject outOrg = entry.getDynamicObject("outorg");
        // Clearing the out organization clears its warehouse, location, owner and keeper, even if
        // they were sent as changes.
        if(outOrg == null) {
            entry.set("warehouse",null);
            entry.set("location",null);

            entry.set("owner",null);
            entry.set("keeper",null);
            return;
        }

        if(!changeFields.contains("warehouse")) {
            entry.set("warehouse", null);
        }
        if(!changeFields.contains("location")) {
            entry.set("location", null);
        }

        String ownerType = entry.getString("ownertype");
        // The owner is a new bos_org object carrying only the default owner id for the out
        // organization, while the keeper is the out organization itself.
        Long ownerId = (Long) OwnerHelper.getOwnerDefValue(outOrg.getLong("id"));
        DynamicObject owner = BusinessDataServiceHelper.newDynamicObject("bos_org");
        owner.set("id", ownerId);

        entry.set("owner", BOS_ORG.equals(ownerType) ? owner : null );

        String keeperType = entry.getString("keepertype");
        entry.set("keeper",BOS_ORG.equals(keeperType) ? outOrg : null);
    }

    private void transInChange(DynamicObject entry, List<String> changeFields){
        DynamicObject outOrg = entry.getDynamicObject("outorg");
        if(outOrg == null) {
            entry.set("warehouse",null);
            entry.set("inwarehouse",null);

            entry.set("location",null);
            entry.set("inlocation",null);

            entry.set("owner",null);
            entry.set("inowner",null);

            entry.set("keeper",null);
            entry.set("inkeeper",null);

            return;
        }

        if(!changeFields.contains("warehouse")) {
            entry.set("warehouse", null);
        }
        if(!changeFields.contains("inwarehouse")) {
            entry.set("inwarehouse", null);
        }
        if(!changeFields.contains("location")) {
            entry.set("location", null);
        }
        if(!changeFields.contains("inlocation")) {
            entry.set("inlocation", null);
        }

        // The in organization is forced to equal the out organization, so in-side owner and keeper
        // are derived from it as well.
        entry.set("inorg", outOrg);

        String ownerType = entry.getString("ownertype");
        Long ownerId = (Long) OwnerHelper.getOwnerDefValue(outOrg.getLong("id"));
        DynamicObject owner = BusinessDataServiceHelper.newDynamicObject("bos_org");
        owner.set("id", ownerId);

        entry.set("owner", BOS_ORG.equals(ownerType) ? owner : null );
        String inOwnerType = entry.getString("inownertype");
        // The same owner object is set on both sides when both owner types are bos_org.
        entry.set("inowner", BOS_ORG.equals(inOwnerType) ? owner : null);

        String keeperType = entry.getString("keepertype");
        entry.set("keeper", BOS_ORG.equals(keeperType) ? outOrg : null);
        String inKeeperType = entry.getString("inkeepertype");
        entry.set("inkeeper", BOS_ORG.equals(inKeeperType) ? outOrg : null);
    }


    private void changeInOrg(DynamicObject entry, String transType, List<String> changeFields) {
        // For transfer type "A" the in organization always follows the out organization, so
        // editing it directly is rejected.
        if("A".equals(transType)) {
            //分录调拨,调入组织取值调出组织
            throw new KDBizException(ResManager.loadKDString("组织内调拨不允许修改分录调入组织。", "TransApplyPropChangeServiceImpl_2", "scmc-im-mservice"));
        }

        DynamicObject inOrg = entry.getDynamicObject("inorg");
        if(inOrg == null) {
            entry.set("inwarehouse", null);
            entry.set("inlocation", null);

            entry.set("inowner", null);
            entry.set("inkeeper", null);
            return;
        }

        Long inOrgId = inOrg.getLong("id");
        if(!changeFields.contains("inwarehouse")) {
            entry.set("inwarehouse", null);
        }
        if(!changeFields.contains("inlocation")) {
            entry.set("inlocation", null);
        }

        // Unlike the out side, the in owner and in keeper are recomputed only if they were not
        // themselves changed; e.g. with changes [inorg, inowner] the sent inowner is kept.
        if(!changeFields.contains("inowner")) {
            String inOwnerType = entry.getString("inownertype");
            DynamicObject owner = null;
            if(BOS_ORG.equals(inOwnerType)) {
                Long ownerId = (Long) OwnerHelper.getOwnerDefValue(inOrgId);
                owner = BusinessDataServiceHelper.newDynamicObject(BOS_ORG);
                owner.set("id", ownerId);
            }
            entry.set("inowner", owner);
        }

        if(!changeFields.contains("inkeeper")) {
            String inKeeperType = entry.getString("inkeepertype");
            entry.set("inkeeper", BOS_ORG.equals(inKeeperType) ? inOrg : null);
        }
    }

    /**
     * 调出仓库:调拨申请单、其它出库单
     * 调入仓库:调拨申请单
     * 领料仓库:生产领料单
     * @param entry
     * @param warehouseKey
     * @param changeField
     */
    private void changeWarehouse(DynamicObject entry, String warehouseKey, List<String> changeField){
        // Only the location paired with the warehouse is touched: warehouse to location,
        // inwarehouse to inlocation, outwarehouse to outlocation.
        String locationKey = "location";
        if("inwarehouse".equals(warehouseKey)) {
            locationKey = "inlocation";
        } else if("outwarehouse".equals(warehouseKey)) {
            locationKey = "outlocation";
        }

        boolean containsLocation = changeField.contains(locationKey);
        // The location is kept only when it was changed in the same request, since it likely
        // belonged to the old warehouse.
        if(!containsLocation) {
            entry.set(locationKey, null);
        }
    }

    private void setAmount(DynamicObject entry) {
        // qty and price must both be set; BigDecimal.multiply throws on null.
        BigDecimal qty = entry.getBigDecimal("qty");
        BigDecimal price = entry.getBigDecimal("price");
        BigDecimal amount = qty.multiply(price);
        // HALF_UP: qty 3 × price 1.005 = 3.015 becomes 3.02 at scale 2.
        amount = amount.setScale(precision, RoundingMode.HALF_UP);
        entry.set("amount",amount);
    }

}
