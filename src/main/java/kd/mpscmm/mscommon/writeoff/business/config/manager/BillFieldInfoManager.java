/*
 * Collects, per bill entity, the fields a write-off query needs and turns them into select-field
 * info. addFullFieldKey resolves dotted field paths against entity metadata. It records each field
 * under its group (null for the head, otherwise the entry key) in billKeyEntry, and any referenced
 * sub-fields in billKeyRefField; basedata fields for units, currencies and master-id types get
 * extra reference fields on their own. buildSelectField and getBillFieldInfo pass both maps to
 * BillFieldInfo.build and cache the result per entity and entry key. getItemClassInfo and
 * getObjWithTransDO read the same maps, so fields must be registered first.
 */
package kd.mpscmm.mscommon.writeoff.business.config.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.BillFieldInfo;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.mpscmm.mscommon.writeoff.common.util.MatcherUtil;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销字段构建器
 */
public class BillFieldInfoManager {

	/**
	 * 单据id - 分组key(空为主表) - 字段key - entityProp
	 */
	private Map<String, Map<String, Map<String, IDataEntityProperty>>> billKeyEntry = new HashMap<>(16);
	/**
	 * 单据id - 字段key - 引用关系key
	 */
	private Map<String, Map<String, Set<String>>> billKeyRefField = new HashMap<>(16);
	/**
	 * Cache of built field info keyed as entity + "-" + entryKey; a null entry key gives a key
	 * ending in "-null".
	 */
	private Map<String, BillFieldInfo> infos = new HashMap<>(16);

	/**
	 * Instances come only from create(), each starting with empty maps.
	 */
	private BillFieldInfoManager() {
	}
	
	/**
	 * 获取单据中的客商辅助资料里包含分类字段的字段名称集合
	 * @param entity 表
	 */
	public List<String> getItemClassInfo(String entity, String entryKey) {

		// Head fields (group key null) are merged first and the entry's fields after them, so an
		// entry field with the same name replaces the head one in propInfo.
		Map<String, Map<String, IDataEntityProperty>> fieldInfo = billKeyEntry.get(entity);
		Map<String, IDataEntityProperty> propInfo = new HashMap<>(16);
		Map<String, IDataEntityProperty> headInfo = fieldInfo.get(null);
		if (headInfo != null) {
			propInfo.putAll(headInfo);
		}
		if (StringUtils.isNotEmpty(entryKey)) {
			// 明细
			Map<String, IDataEntityProperty> entryInfo = fieldInfo.get(entryKey);
			if (entryInfo != null) {
				propInfo.putAll(entryInfo);
			}
		}

		List<String> itemClassProp = new ArrayList<>(16);
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entity);
		for (Map.Entry<String, IDataEntityProperty> entryInfo : propInfo.entrySet()) {
			IDataEntityProperty prop = entryInfo.getValue();
			// 分类字段的类型包含客户或供应商
			if (prop instanceof ItemClassProp) {
				ItemClassProp icProp = (ItemClassProp) prop;
				// The classifier's type is read from a separate type property on the main entity,
				// and that property's allowed base entities decide whether the field qualifies.
				ItemClassTypeProp classProp = (ItemClassTypeProp) entityType.findProperty(icProp.getTypePropName());
				List<String> baseEntityIds = classProp.getBaseEntityIds();
				if (baseEntityIds.contains("bd_customer") || baseEntityIds.contains("bd_supplier")) {
					IDataEntityType parent = icProp.getParent();
					itemClassProp.add(prop.getName());
					// A field whose parent is an entry is listed twice, bare and qualified, e.g.
					// "partner" and "entry.partner" for entry key "entry".
					if (!(parent instanceof MainEntityType)) {
						// 明细
						itemClassProp.add(entryKey + "." + prop.getName());
					}
				}
			}
		}
		return itemClassProp;
	}

	/**
	 * 根据字段信息构造查询字段
	 * 
	 *
	 * @param entity         单据entity
	 * @param entryKey       分录key 可为 null（主单）
	 * @param selectFields   查询字段信息
	 * @return 查询字段
	 */
	public static String buildSelectField(String entity, String entryKey, List<String> selectFields) {

		// A fresh manager is built on each call, so nothing is shared or cached between calls of
		// this static helper.
		BillFieldInfoManager infoManager = BillFieldInfoManager.create();

		for (String field : selectFields) {
			infoManager.addFullFieldKey(entity, field);
		}
		// 生成基础信息
		return infoManager.buildSelectField(entity, entryKey);
	}
	
	/**
	 * 创建核销字段构建器
	 * 
	 *
	 * @return 核销字段构建器
	 */
	public static BillFieldInfoManager create() {
		BillFieldInfoManager manager = new BillFieldInfoManager();
		return manager;
	}

	/**
	 * 根据单据及分录业务主键，构造查询字段
	 * 
	 *
	 * @param billentity     单据entity
	 * @param entryKey       分录key 可为 null（主单）
	 * @return 查询字段
	 */
	public String buildSelectField(String billentity, String entryKey) {
		BillFieldInfo billFieldInfo = getBillFieldInfo(billentity, entryKey);
		return billFieldInfo.getFullSelectField();
	}

	public BillFieldInfo getBillFieldInfo(String billentity, String entryKey) {

		// Once built, the info is cached and returned on later calls even if more fields are added
		// afterwards, so register every field before the first build for a given entity and entry
		// key.
		BillFieldInfo billFieldInfo = infos.get(billentity + "-" + entryKey);
		if (billFieldInfo == null) {
			billFieldInfo = buildSelectFieldInfo(billentity, entryKey);
		}
		return billFieldInfo;
	}

	private BillFieldInfo buildSelectFieldInfo(String billentity, String entryKey) {

		Map<String, Map<String, IDataEntityProperty>> map = billKeyEntry.get(billentity);
		Map<String, Set<String>> refMap = billKeyRefField.get(billentity);
		BillFieldInfo fieldInfo = BillFieldInfo.build(billentity, entryKey, map, refMap);
		// 缓存
		infos.put(billentity + "-" + entryKey, fieldInfo);
		return fieldInfo;
	}

	/**
	 * 根据字段的全名添加需要查询的字段，支持两次引用
	 * 
	 * @param entity  单据entity
	 * @param  fullField 字段全名，例如：company.name
	 */
	public void addFullFieldKey(String entity, String fullField) {
		if (StringUtils.isEmpty(fullField)) {
			return;
		}

		// Examples: "company.name" registers company under the head, with "name" as its reference;
		// "entry.material.name" registers material under group "entry", with reference "name";
		// "entry.seq" registers the entry's own seq property.
		MainEntityType mainEntiy = MetadataServiceHelper.getDataEntityType(entity);
		String[] split = fullField.split("\\.");
		IDataEntityProperty fristPartProp = mainEntiy.findProperty(split[0]);
		// A bare entry name with no second part falls to the else branch and is registered as a
		// head field.
		if (fristPartProp instanceof EntryProp && split.length >= 2) {
			// 明细
			if ("seq".equals(split[1]) || "id".equals(split[1])) {
				DataEntityPropertyCollection properties = ((EntityType) mainEntiy.getAllEntities().get(split[0]))
						.getProperties();
				for (IDataEntityProperty prop : properties) {
					if (prop.getName().equalsIgnoreCase(split[1])) {
						addFieldKey(entity, fristPartProp.getName(), prop);
					}
				}
				return;
			}
			// The second part is resolved by name on the main entity type and then registered
			// under the entry; a nested entry is rejected.
			IDataEntityProperty scPartProp = mainEntiy.findProperty(split[1]);
			if (scPartProp instanceof EntryProp) {
				// 不支持子分录字段
				throw new KDBizException("not support subentry!");
			}

			if (scPartProp == null) {
				throw new KDBizException(entity + "." + split[1] + " field not exist!");
			}

			addFieldKey(entity, fristPartProp.getName(), scPartProp);
			// Parts after the second are joined back into one reference path, so
			// "entry.material.group.name" records "group.name" under material.
			if (split.length > 2) {
				addRefInfo(entity, scPartProp.getName(), combineArray(split, 2));
			}
		} else {
			if (fristPartProp == null) {
				throw new KDBizException(entity + "." + split[0] + " field not exist!");
			}
			addFieldKey(entity, null, fristPartProp);
			if (split.length > 1) {
				addRefInfo(entity, fristPartProp.getName(), combineArray(split, 1));
			}
		}
	}

	/**
	 * Drops the first removeFrontSize parts and joins the rest with dots: for ["a","b","c"] and 1
	 * the decremented counter runs 0, -1, -2, so only "b" and "c" are kept, giving "b.c".
	 */
	private String combineArray(String[] array, int removeFrontSize) {
		List<String> strings = new ArrayList<>(16);
		for (int i = 0; i < array.length; i++) {
			if (--removeFrontSize < 0) {
				strings.add(array[i]);
			}
		}
		return String.join(".", strings);
	}

	private void addFieldKey(String entity, String entryKey, IDataEntityProperty prop) {

		Map<String, Map<String, IDataEntityProperty>> entryToFields = MapUtils.mapGetMapValue(billKeyEntry, entity);
		MapUtils.mapGetMapValue(entryToFields, entryKey).put(prop.getName(), prop);
		// Basedata fields pull extra reference fields: precision and precisionaccount for units,
		// amtprecision for currencies, and masterid where MatcherUtil.isUseMasterid says so. The
		// checks are exclusive and tried in that order.
		if (prop instanceof BasedataProp) {
			String fieldKey = prop.getName();
			String propEntity = ((BasedataProp) prop).getBaseEntityId();
			if ("bd_measureunits".equals(propEntity)) {
				addRefInfo(entity, fieldKey, "precision", "precisionaccount");
			} else if ("bd_currency".equals(propEntity)) {
				addRefInfo(entity, fieldKey, "amtprecision");
			} else if (MatcherUtil.isUseMasterid(prop)) {
				addRefInfo(entity, fieldKey, "masterid");
			}
		}
	}

	/**
	 * References collect in one set per field, so registering the same reference again adds no
	 * duplicate.
	 */
	private void addRefInfo(String entity, String fieldKey, String... refProp) {
		Map<String, Set<String>> fieldToRefProp = MapUtils.mapGetMapValue(billKeyRefField, entity);
		Set<String> refField = MapUtils.mapGetSetValue(fieldToRefProp, fieldKey);
		for (String ref : refProp) {
			refField.add(ref);
		}
	}

	/**
	 * 根据key从源单取对应值
	 * 
	 *
	 * @param writeOffObject
	 * @param sourceColumn   基础字段id，如company
	 * @return 引用与时转换为动态对象
	 */
	public Object getObjWithTransDO(WriteOffObjectBase writeOffObject, String sourceColumn) {

		// On a plain object a basedata column holds only an id. A DynamicObject of the base entity
		// is therefore rebuilt from that id and the registered reference values, read from keys
		// such as "company.name".
		DynamicObject wfDo = writeOffObject.getWriteOffObject();
		// plainObject不支持返回动态对象指
		if ("PlainObject".equals(wfDo.getDataEntityType().getName())) {
			MainEntityType entityType = MetadataServiceHelper.getDataEntityType(writeOffObject.getWFBillEntityName());
			Map<String, Set<String>> refInfos = billKeyRefField.get(writeOffObject.getWFBillEntityName());
			// 当有关联引用字段时，返回集合为DO
			if (refInfos != null && !refInfos.isEmpty()) {
				String[] split = sourceColumn.split("\\.");
				for (String field : split) {
					// The first part that is basedata (not assistant data) and has a base entity
					// decides the type, but the id is always read with the whole sourceColumn.
					IDataEntityProperty prop = entityType.findProperty(field);
					if (prop instanceof BasedataProp && !(prop instanceof AssistantProp)
							&& ((BasedataProp) prop).getBaseEntityId() != null) {
						Object dataId = wfDo.get(sourceColumn);
						// A null or 0L id means no reference and yields null rather than an empty
						// object.
						if (dataId == null || (dataId instanceof Long && Long.compare(0L, (Long) dataId) == 0)) {
							return null;
						}
						DynamicObject obj = BusinessDataServiceHelper
								.newDynamicObject(((BasedataProp) prop).getBaseEntityId());
						obj.set("id", dataId);
						// 返回查询字段
						Set<String> refFields = refInfos.get(field);
						if (refFields != null) {
							for (String refField : refFields) {
								obj.set(refField, wfDo.get(sourceColumn + "." + refField));
							}
						}
						return obj;
					}
				}
			}
		}
		// Non-plain objects, and plain columns with no qualifying basedata part, fall back to
		// getValue.
		return writeOffObject.getValue(sourceColumn);
	}
}
