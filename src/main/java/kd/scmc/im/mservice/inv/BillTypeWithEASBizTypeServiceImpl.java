/*
 * Adds business types to the bill-type parameter of each form's default bill type and saves the
 * parameter back. saveBillType first finds the default bill type of every form id in the input. It
 * then loads all referenced business types from cache in one call. For each form it reads the
 * bill-type parameter and appends an entry row for every business type id not already there.
 * Finally it serializes the parameter against a freshly built default instance and writes the JSON
 * for that form and bill type.
 */
package kd.scmc.im.mservice.inv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ParameterEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParamDcBinder;
import kd.bos.param.ParameterUtils;
import kd.bos.param.ParameterWriter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.helper.BillTypeParameterHelper;
import kd.scmc.im.mservice.api.inv.BillTypeWithEASBizTypeService;

public class BillTypeWithEASBizTypeServiceImpl implements BillTypeWithEASBizTypeService {

    @Override
    public void saveBillType(Map<String, List<Long>> data) {

        // Null or empty input returns at once, before any query runs.
        if(data == null || data.isEmpty()) {
            return;
        }

        //所有单据的默认单据类型
        Set<String> formIdSet = data.keySet();
        // Only bill types flagged isdefault are selected, so one bill type id per form is
        // expected.
        QFilter qFilter = new QFilter("billformid", "in", formIdSet);
        qFilter.and("isdefault", "=", Boolean.TRUE);
        DynamicObjectCollection bosBillTypeColl = QueryServiceHelper.query("bos_billtype", "id,billformid",
                qFilter.toArray());
        Map<String,Long> bosBillTypeMap = new HashMap<>(bosBillTypeColl.size());
        for(DynamicObject bosBillType : bosBillTypeColl) {
            String billFormId = bosBillType.getString("billformid");
            // If the query returns more than one default row for a form, the last row put replaces
            // the earlier ones in the map.
            bosBillTypeMap.put(billFormId, bosBillType.getLong("id"));
        }

        // Ids of all forms are flattened into one list so a single cached load covers every form.
        List<Long> allBizIdList = new ArrayList<>(16);
        for(List<Long> bizList : data.values()) {
            allBizIdList.addAll(bizList);
        }

        QFilter bizFilter = new QFilter("id", "in", allBizIdList);
        // The returned map is keyed by id and is read with the Long bizId when rows are added
        // below.
        Map<Object, DynamicObject> bizTypeMap = BusinessDataServiceHelper.loadFromCache("bd_biztype",
                "id,name,number", bizFilter.toArray());

        for(Map.Entry<String,List<Long>> easData : data.entrySet()) {
            String formId = easData.getKey();
            Long billTypeId = bosBillTypeMap.get(formId);
            // Forms without a default bill type, or with id 0, are skipped, and nothing is saved
            // for them.
            if(billTypeId == null || billTypeId == 0L) {
                continue;
            }

            DynamicObject billTypeParameter = BillTypeParameterHelper.getBillTypeParameter(formId, billTypeId);

            if(billTypeParameter == null) {
                continue;
            }

            DynamicObjectCollection entryEntity = billTypeParameter.getDynamicObjectCollection("entryentity");

            if(entryEntity == null) {
                continue;
            }

            // Ids already present in the entry are collected so that existing business types are
            // not appended again.
            List<Long> existBizIdList = new ArrayList<>(16);
            if(entryEntity != null && !entryEntity.isEmpty()) {
                for(DynamicObject entryData : entryEntity) {
                    existBizIdList.add(entryData.getLong("biztypenumber_id"));
                }
            }

            List<Long> bizIdList = easData.getValue();
            for (Long bizId : bizIdList) {
                if(existBizIdList.contains(bizId)) {
                    continue;
                }

                DynamicObject dynamicObject = entryEntity.addNew();
                // seq is read after addNew, so it is 1-based: with 3 existing rows the new row
                // gets seq 4.
                dynamicObject.set("seq", entryEntity.size());
                // The reference comes from the cache map, while the id column below is set
                // straight from the input.
                dynamicObject.set("biztypenumber", bizTypeMap.get(bizId));
                dynamicObject.set("biztypenumber_id", bizId);
            }

            BillEntityType formType = (BillEntityType) EntityMetadataCache.getDataEntityType(formId);
            String billTypePara = formType.getBillTypePara();
            ParameterEntityType entityType = (ParameterEntityType) EntityMetadataCache.getDataEntityType(billTypePara);
            ParamDcBinder binder = new ParamDcBinder(billTypeParameter.getDynamicObjectType());
            // A default instance of the parameter entity type is built so the serializer has a
            // baseline to write the parameter against.
            DynamicObject defaultDataEntity = (DynamicObject) entityType.createInstance();
            ParameterUtils.createDefaultEntity(entityType, defaultDataEntity);
            binder.setOnlyDbProperty(false);
            // Default values are written too, so fields equal to their defaults still appear in
            // the saved JSON.
            binder.setSerializeDefaultValue(true);
            DcJsonSerializer jser = new DcJsonSerializer(binder);
            jser.setCallUpdateFuncWhenCreated(false);

            String jsonString = jser.serializeToString(billTypeParameter, defaultDataEntity);
            // The JSON replaces the stored parameter of this form and bill type.
            ParameterWriter.saveBillTypeParameter(formId, billTypeId, jsonString);
        }
    }

}
