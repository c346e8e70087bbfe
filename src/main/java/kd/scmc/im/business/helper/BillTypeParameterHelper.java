/*
 * Reads the stored parameter JSON for a form and bill type from the sys database and deserialises
 * it into an object of the bill-type parameter entity named by that form's metadata.
 */
package kd.scmc.im.business.helper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.param.ParamDcBinder;

/**
 * 单据类型参数工具
 */
public class BillTypeParameterHelper {

    /**
     * @return 单据类型参数，未保存过时为null
     */
    public static DynamicObject getBillTypeParameter(String formId, Long billTypeId) {
        String data = null;
        try (DataSet dataSet = DB.queryDataSet(BillTypeParameterHelper.class.getName(), DBRoute.of("sys"),
                "select fdata from t_bas_billtypeparameter where fformid = ? and fbilltypeid = ?", new Object[]{formId, billTypeId})) {
            // Only the first matching row is read.
            if (dataSet.hasNext()) {
                data = dataSet.next().getString("fdata");
            }
        }
        // Returns null both when no row exists and when the row's fdata is null.
        if (data == null) {
            return null;
        }
        BillEntityType formType = (BillEntityType) EntityMetadataCache.getDataEntityType(formId);
        // formId must name a bill form, since its metadata is cast to BillEntityType to find the
        // parameter entity that the binder maps the JSON onto.
        ParamDcBinder binder = new ParamDcBinder(EntityMetadataCache.getDataEntityType(formType.getBillTypePara()));
        return (DynamicObject) new DcJsonSerializer(binder).deserializeFromString(data, null);
    }
}
