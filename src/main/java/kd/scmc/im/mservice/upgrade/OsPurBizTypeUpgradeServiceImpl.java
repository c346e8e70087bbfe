/*
 * Adds business type 1152 as a preset entry to the two preset bill types of the purchase receive
 * and outsourced purchase inbound forms, guarded by a done flag. beforeExecuteSqlWithResult first
 * checks the flag in t_im_invdbparam through checkUpgrade. It then loads the business types from
 * cache and groups them by target bill type number with getBillTypeBizMapping. Next it reads each
 * bill type's stored JSON parameter and rebuilds its entryentity list in this order: existing
 * preset entries, new entries from getNewBizTypeEntryList, then the renumbered non-preset entries.
 * It saves each list back, and the flag is set to '1' only after the loop, so an exception midway
 * leaves the flag unset.
 */
package kd.scmc.im.mservice.upgrade;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterWriter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OsPurBizTypeUpgradeServiceImpl implements IUpgradeService {

	/**
	 * The SQL filters t_bas_billtypeparameter to these two form ids.
	 */
	private static String[] billFormIds = {"im_purreceivebill", "im_ospurinbill"};

	/**
	 * Bill type numbers whose parameters get rewritten; rows for any other bill type of the two
	 * forms are read but left untouched.
	 */
	private static Set<Object> presetBillTypeNumSet = new HashSet<>(16);

	/**
	 * Business type numbers loaded from bd_biztype; getBillTypeBizMapping only routes number 1152,
	 * so another number added here would be loaded but attached to no bill type.
	 */
	private static Set<String> bizNumSet = new HashSet<>(64);

	/**
	 * Nothing in this class puts into this map, so the lookup in getNewBizTypeEntryList returns
	 * null and every generated entry gets isdefault false.
	 */
	private static Map<String, String> defaultBillNumBizNumMapping = new HashMap<>(32);

	/**
	 * Key of the t_im_invdbparam row whose fvalue '1' marks this upgrade as done.
	 */
	private static String IM_INVDBPARAM_KEY = "OsPurBillTypeParam";

	static {
		presetBillTypeNumSet.add("im_ospurinbill_BT_S");
		presetBillTypeNumSet.add("im_purreceivebill_WW_BT_S");

		bizNumSet.addAll(Collections.singleton("1152"));
	}

	private static Log logger = LogFactory.getLog(OsPurBizTypeUpgradeServiceImpl.class);

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		// 清除平台所有参数缓存
		ParameterWriter.removeBatchParameterCache(null, "bos");

		UpgradeResult result = new UpgradeResult();

		DBRoute sysRoute = new DBRoute("sys");

		// 重复执行时的判断标记，判断当前数据是否已经执行完成
		if (checkUpgrade())
		{
			// A set flag means an earlier run finished, so a repeated upgrade returns without
			// reading or writing any bill type.
			result.setSuccess(true);
			result.setLog("no need to update");
			return result;
		}

		logger.info("开始查询需要升级到系统预设单据类型中的新增业务类型。");

		// Only numbers in bizNumSet are loaded; if none is found, the mapping stays empty and no
		// entries are added, though preset entries are still reordered and each preset bill type
		// is still saved.
		Map<Object, DynamicObject> bizTypeEntityMap = BusinessDataServiceHelper.
				loadFromCache("bd_biztype", new QFilter("number", "in", bizNumSet).toArray());

		logger.info("查询需要升级到系统预设单据类型中的新增业务类型结束。");

		// 所有的【系统预设单据类型编码 -- 需要关联的业务类型实体列表】映射
		Map<String, Set<DynamicObject>> billTypeNumToBizType = new HashMap<>(64);

		// 获取【系统预设单据类型编码 -- 需要关联的业务类型实体列表】映射
		logger.info("开始获取【系统预设单据类型编码 -- 需要关联的业务类型实体列表】映射");
		for (Map.Entry<Object, DynamicObject> entry : bizTypeEntityMap.entrySet()) {

			DynamicObject bizEntity = entry.getValue();

			getBillTypeBizMapping(billTypeNumToBizType, bizEntity);
		}

		logger.info("获取【系统预设单据类型编码 -- 需要关联的业务类型实体列表】映射结束");

		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select a.fformid,a.fbilltypeid,a.fdata,b.fnumber ");
		// The left join keeps parameter rows without a bill type; their fnumber is null and they
		// fail the preset check below.
		sqlBuilder.append("from t_bas_billtypeparameter a left join T_BAS_BILLTYPE b on a.fbilltypeid = b.fid where ");
		sqlBuilder.appendIn("a.fformid", billFormIds);

		logger.info("开始查询库存单据类型。");

		// The DataSet is closed when the block ends.
		try (DataSet billTypeDataSet = DB.queryDataSet(this.getClass().getName(), sysRoute, sqlBuilder)) {

			logger.info("查询库存单据类型结束。");

			while (billTypeDataSet.hasNext()) {

				Row next = billTypeDataSet.next();
				String formId = next.getString("fformid");
				Object billTypeId = next.get("fbilltypeid");
				String fdata = next.getString("fdata");

				// fdata holds the parameter as JSON; its entryentity array lists business type
				// entries, each with ispreset, seq and a biztypenumber object carrying number.
				Map<String, Object> bizTypeMap = (Map<String, Object>)JSON.parse(fdata);
				Object number = next.get("fnumber");

				if (presetBillTypeNumSet.contains(number)) {

					List<Map<Object, Object>> entryList = (List<Map<Object, Object>>)bizTypeMap.get("entryentity");
					List<Map<Object, Object>> preEntryList = new ArrayList<>(16);
					Set<Object> bizNums = new HashSet<>(16);

					// Splits entries: preset ones go to preEntryList and their business type
					// numbers to bizNums, while removeAll leaves only the non-preset ones in
					// entryList.
					for (Map<Object, Object> entryEntity : entryList) {
						Boolean isPreset = (Boolean) entryEntity.get("ispreset");
						Map<Object, Object> biztypenumberMap =
								(Map<Object, Object>)entryEntity.get("biztypenumber");
						if (isPreset) {
							Object bizNum = biztypenumberMap.get("number");
							bizNums.add(bizNum);
							preEntryList.add(entryEntity);
						}
					}

					entryList.removeAll(preEntryList);

					// Existing preset entries keep their seq; new ones are numbered from
					// preEntrySize + 1, e.g. with 3 preset entries the first new one gets seq 4.
					int preEntrySize = preEntryList.size();

					// Rebuilt for each bill type row because the starting seq depends on that
					// row's preset count.
					Map<Object, List<Map<Object, Object>>> newBizTypeEntryList =
							getNewBizTypeEntryList(billTypeNumToBizType, preEntrySize);
					List<Map<Object, Object>> newBizTypelist = newBizTypeEntryList.getOrDefault(number, Collections.emptyList());
					List<Map<Object, Object>> newPreBizTypelist = new ArrayList<>(16);

					for (Map<Object, Object> newBizTypeMap : newBizTypelist) {

						Map<Object, Object> newBizNumberMap =
								 (Map<Object, Object>)newBizTypeMap.get("biztypenumber");
						Object bizNum = newBizNumberMap.get("number");
						// A new entry is kept only when the bill type already has a preset entry
						// and none of them carries the same number, so a rerun does not duplicate
						// 1152 and a bill type without preset entries gains nothing.
						if (!bizNums.isEmpty() && !bizNums.contains(bizNum)) {
							newPreBizTypelist.add(newBizTypeMap);
						}
					}

					preEntryList.addAll(newPreBizTypelist);
					// 预设分录之后的非预设分录重新编号
					preEntrySize = preEntryList.size();

					// Non-preset entries are renumbered after all preset entries: with 3 preset
					// and 1 new entry they get seq 5, 6 and so on.
					for (Map<Object, Object> noDefaultEntry : entryList) {
						noDefaultEntry.put("seq", preEntrySize + 1);
						preEntrySize++;
					}

					preEntryList.addAll(entryList);

					bizTypeMap.put("entryentity", preEntryList);

					JSONObject jsonObject = new JSONObject(bizTypeMap);

	                // billTypeId is cast to Long, so the fbilltypeid column must come back as a
	                // Long.
	                ParameterWriter.saveBillTypeParameter(formId, (Long) billTypeId, jsonObject.toJSONString());
				}
			}
		}

		// 更新升级标识状态为已升级
		DB.execute(new DBRoute("scm"), "update t_im_invdbparam set fvalue = '1' where fkey = ?", new Object[] {IM_INVDBPARAM_KEY});

		result.setSuccess(true);
		result.setLog("data update successfully.");
		return result;
	}

	/**
	 * Returns true when any row for the flag key has fvalue '1'; with no row or any other value
	 * the upgrade runs.
	 */
	private boolean checkUpgrade() {

		String switchSql = "select fvalue as value from t_im_invdbparam where fkey = ?";

		boolean flag = false;

		try (DataSet switchSet = DB.queryDataSet(this.getClass().getName(), new DBRoute("scm"), switchSql, new Object[]{IM_INVDBPARAM_KEY})) {

			for (Row row : switchSet) {
				String value = row.getString("value");
				if ("1".equals(value)) {
					flag = true;
					break;
				}
			}
		}

		return flag;
	}

	/**
	 * Builds, per bill type number, the JSON-shaped entryentity rows for its business types,
	 * sorted by number, with seq starting at preEntrySize + 1.
	 */
	private Map<Object, List<Map<Object, Object>>> getNewBizTypeEntryList(
			Map<String, Set<DynamicObject>> billTypeNumToBizType, int preEntrySize) {

		// 所有的【系统预设单据类型编码(billTypeId) | 单据类型编码(billTypeNumber) |
		// -- 业务类型列表Mapping】
		Map<Object, List<Map<Object, Object>>> billTypeNumToJsonMapping = new HashMap<>(128);

		for (Map.Entry<String, Set<DynamicObject>> entry : billTypeNumToBizType.entrySet()) {

			Set<DynamicObject> objectList = entry.getValue();

			String[] sortStrings = new String[objectList.size()];

			List<String> list = new ArrayList<>(objectList.size());
			Map<String, DynamicObject> sortMap = new HashMap<>(objectList.size());

			for (DynamicObject object : objectList) {

				String number = object.getString("number");
				list.add(number);
				sortMap.put(number, object);
			}

			for (int i = 0; i < list.size(); i++) {
				sortStrings[i] = list.get(i);
			}

			// Numbers sort as strings, so for example 1152 sorts before 202.
			Arrays.sort(sortStrings);

			List<DynamicObject> sortedList = new ArrayList<>(list.size());

			for (String num : sortStrings) {
				sortedList.add(sortMap.get(num));
			}

			// 单据类型的业务类型列表
			List<Map<Object, Object>> entryList = new ArrayList<>(256);

			int seq = preEntrySize + 1;

			for (DynamicObject bizTypeEntity : sortedList) {


				Map<Object, Object> bizTypeSingleLineMap = new HashMap<>(16);

				Object status = bizTypeEntity.get("status");
				Object enable = bizTypeEntity.get("enable");
				Object ispreset = bizTypeEntity.get("ispreset");

				// Only business types that are enabled ('1') or in status C get an entry, and
				// skipped ones do not consume a seq.
				if ("1".equals(enable) || "C".equals(status)) {
					Map<Object, Object> map = new HashMap<>(16);

					Object number = bizTypeEntity.get("number");
					Object masterid = bizTypeEntity.get("masterid");
					Object bizName = bizTypeEntity.get("name");
					Object id = bizTypeEntity.get("id");

					map.put("number", number);
					map.put("masterid", masterid);
					map.put("_Type_", "bd_biztype");

					DynamicObjectCollection multiLanguageText = bizTypeEntity.getDynamicObjectCollection("multilanguagetext");

					// ispreset, name and id go into biztypenumber only when the business type has
					// multilingual text rows.
					if (multiLanguageText.size() > 0) {

						List<Map<Object, Object>> textList = new ArrayList<>(256);
						for (DynamicObject text : multiLanguageText) {

							Object pkid = text.get("pkid");
							Object localeid = text.get("localeid");
							Object name = text.get("name");
							Object description = text.get("description");

							Map<Object, Object> tmp = new HashMap<>(8);
							tmp.put("_Type_", "locale");
							tmp.put("pkid", pkid);
							tmp.put("name", name);
							tmp.put("description", description);
							tmp.put("localeid", localeid);

							textList.add(tmp);
						}

						map.put("multilanguagetext", textList);
						map.put("ispreset", ispreset);
						map.put("name", bizName);
						map.put("id", id);

					}

					bizTypeSingleLineMap.put("_Type_", "entryentity");
					bizTypeSingleLineMap.put("biztypenumber", map);
					bizTypeSingleLineMap.put("biztypenumber_id", bizTypeEntity.getPkValue());
					bizTypeSingleLineMap.put("id", 0);

					if (number.equals(defaultBillNumBizNumMapping.get(entry.getKey()))) {

						bizTypeSingleLineMap.put("isdefault", true);
					} else {
						bizTypeSingleLineMap.put("isdefault", false);
					}

					// Every generated entry is marked preset, so a later run counts its number in
					// bizNums.
					bizTypeSingleLineMap.put("ispreset", true);
					bizTypeSingleLineMap.put("seq", seq);

					entryList.add(bizTypeSingleLineMap);

					seq++;
				}
			}

			billTypeNumToJsonMapping.put(entry.getKey(), entryList);
		}

		return billTypeNumToJsonMapping;
	}

	/**
	 * Only business type 1152 is routed, to both preset bill types; an entity with any other
	 * number is ignored.
	 */
	private void getBillTypeBizMapping(Map<String, Set<DynamicObject>> billTypeNumToBizType,
									   DynamicObject bizEntity) {

		String number = bizEntity.getString("number");

		if ("1152".equals(number)) {

			Set<DynamicObject> purreceiveMap =
					billTypeNumToBizType.computeIfAbsent("im_purreceivebill_WW_BT_S", key -> new HashSet<>());

			purreceiveMap.add(bizEntity);

			Set<DynamicObject> ospurinMap =
					billTypeNumToBizType.computeIfAbsent("im_ospurinbill_BT_S", key -> new HashSet<>());
			ospurinMap.add(bizEntity);

		}
	}
}
