/*
 * Utility methods over platform DynamicObject bills: reading and writing values by dotted keys,
 * assigning missing primary keys and bill numbers, copying properties between objects, turning
 * reference values into display text or primary keys, and converting bills to nested maps and
 * back. Id assignment goes from setBillIdAndNumber or setBillIds into setBillId(bill), which calls
 * setHeadId and then setEntryId for each eligible entity; numbering goes through setBillNo to
 * WriteSeqHelper. dycToMap and mapToDyc form a pair: getEntryKeys builds the path from the header
 * down to a deep entry, and buildEntryMap or buildEntryDyc walk that path one level per recursive
 * call. All members are static and no mutable state is shared between calls.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.exception.KDBizException;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteSeqHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 处理动态单据的工具类 包含获得、设置动态对象的值的方法
 */

public class DynamicObjectUtil {

    /**
     * Property name of the primary key; an id of 0 is read throughout as "not yet assigned".
     */
    public static final String ID = "id";
    public static final String COMMA_STRING = ",";

    /**
     * Regex form of the key separator, because String.split takes a regular expression and an
     * unescaped period would match every character.
     */
    public static final String SPLIT_ESC = "\\.";

    /**
     * Character form of the same separator.
     */
    public static final char SPLIT = '.';

    public static final String ENTITY_MATERIAL_BD = "bd_material";

    public static final String BD_SUPPLIER = "bd_supplier";

    public static final String BD_CUSTOMER = "bd_customer";

    //物料采购信息表
    public static final String ENTITY_MATERIAL_PUR = "bd_materialpurchaseinfo";

    //物料库存信息表
    public static final String ENTITY_MATERIAL_INV = "bd_materialinventoryinfo";

    //物料销售信息表
    public static final String ENTITY_MATERIAL_SAL = "bd_materialsalinfo";

    /**
     * 根据一个key 获取到key的最后一段
     * @param key
     * @return
     */
    public static String getLastKey(String key) {
        // Null or empty keys are returned unchanged, so the split below never sees null.
        if (StringUtils.isEmpty(key)) {
            return key;
        }
        String[] splitKey = key.split(SPLIT_ESC);
        // For example "entry.qty" splits into two parts and gives "qty", while "qty" has one part
        // and comes back as is.
        if (splitKey.length > 1) {
            return splitKey[(splitKey.length - 1)];
        } else {
            return key;
        }
    }

    /**
     * 根据一个key 获取到key的分录名称（倒数第二段）
     * @param key
     * @return
     */
    public static String getEntryKey(String key) {
        // Null or empty keys are returned unchanged rather than converted to an empty string.
        if (StringUtils.isEmpty(key)) {
            return key;
        }
        String[] splitKey = key.split(SPLIT_ESC);
        // Takes the second-to-last part, so "entry.qty" gives "entry" and "a.b.c" gives "b"; a key
        // with no separator has no entry part and gives "".
        if (splitKey.length > 1) {
            return splitKey[(splitKey.length - 2)];
        } else {
            return "";
        }
    }

    /**
     * 按key取值，key为“分录.字段”时取分录第一行的值
     * @param obj
     * @param key
     * @return
     */
    public static Object getValue(DynamicObject obj, String key) {
        // The key must not be null because it is split directly; only one- or two-part keys are
        // handled.
        String[] strs = key.split(SPLIT_ESC);
        if (strs.length == 1) {
            return obj.get(key);
        } else if (strs.length == 2) {
            DynamicObjectCollection entryentity = obj.getDynamicObjectCollection(strs[0]);
            // A two-part key reads only row 0 of the entry; an entry with no rows gives null
            // instead of failing.
            if (entryentity.size() > 0) {
                return entryentity.get(0).get(strs[1]);
            }
            return null;
        } else {
            return null;
        }
    }

    public static void setValue(DynamicObject obj, String key, Object value) {
        // Null or empty keys are silently ignored; any other key, dotted or not, is passed to
        // obj.set as is.
        if (StringUtils.isEmpty(key)) {
            return;
        }
        obj.set(key, value);
    }

    /**
     * 对动态对象填补单据头及指定分录的Id
     * @param bill
     * @param entrykey 分录的名称
     * @return
     */
    public static DynamicObject setBillId(DynamicObject bill, String entrykey) {
        long billId = bill.getLong(ID);
        // The header gets a new id only when it has none; the sequence is chosen by the type
        // alias.
        if (billId == 0L) {
            DynamicObjectType billtype = bill.getDynamicObjectType();
            long id = DB.genLongId(billtype.getAlias());
            bill.set(ID, Long.valueOf(id));
        }
        // Only the single entry named by entrykey is filled; other entries of the bill keep
        // whatever ids they had.
        setEntryId(bill, entrykey);
        return bill;
    }

    public static DynamicObject copyBillId(DynamicObject fromBill, DynamicObject tagBill) {
        long billId = tagBill.getLong(ID);
        String billtypeName = fromBill.getDynamicObjectType().getName();
        // An existing target id is kept; only a missing one is taken from the source bill.
        if (billId == 0L) {
            tagBill.set(ID, Long.valueOf(fromBill.getLong(ID)));
        }
        Map<String, EntityType> entryKeys = ((MainEntityType)tagBill.getDataEntityType()).getAllEntities();
        for (Map.Entry<String, EntityType> entity : entryKeys.entrySet()) {
            String entryKey = entity.getKey();
            EntityType value = entity.getValue();
            // Link entries and the main entity itself (whose key equals the bill type name) are
            // skipped, leaving only entry collections.
            if ((!(value instanceof LinkEntryType)) && (!billtypeName.equals(entryKey))) {
                DynamicObjectCollection billentries = tagBill.getDynamicObjectCollection(entryKey);
                DynamicObjectCollection formBillentries = fromBill.getDynamicObjectCollection(entryKey);
                // Source row primary keys in row order, so target row i can take the key of source
                // row i.
                List<Object> genLongIds = (List)formBillentries.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
                for (int i = 0; i < billentries.size(); i++) {
                    DynamicObject entry = (DynamicObject)billentries.get(i);
                    long entryId = entry.getLong(ID);
                    // Only target rows without an id are filled, which requires the source entry
                    // to have at least as many rows as the target entry.
                    if (entryId == 0L) {
                        entry.set(ID, genLongIds.get(i));
                    }
                }
            }
        }
        return tagBill;
    }

    public static void setBillIdAndNumber(List<DynamicObject> bills) {
        if (CollectionUtils.isEmpty(bills)) {
            return;
        }
        for (DynamicObject bill : bills) {
            // Null elements are skipped; ids are assigned before the number, and the number only
            // when billno is blank.
            if (bill != null) {
                setBillId(bill);
                if (StringUtils.isBlank(bill.getString("billno"))) {
                    // Can throw KDBizException when no code rule is found; bills handled earlier
                    // in the list keep the ids and numbers already set.
                    setBillNo(bill);
                }
            }
        }
    }

    public static void setBillIds(List<DynamicObject> bills) {
        if (CollectionUtils.isEmpty(bills)) {
            return;
        }
        for (DynamicObject bill : bills) {
            // setBillId returns null for a null element, so null entries in the list are
            // tolerated.
            setBillId(bill);
        }
    }

    public static void setCodeRule(List<DynamicObject> bills) {
        if (CollectionUtils.isEmpty(bills)) {
            return;
        }
        for (DynamicObject bill : bills) {
            // Fills numbers only for non-null bills whose billno is blank; no ids are assigned
            // here.
            if ((bill != null) &&

                    (!StringUtils.isNotBlank(bill.getString("billno")))) {
                setBillNo(bill);
            }
        }
    }

    public static String setBillNo(DynamicObject bill) {
        // The number comes from WriteSeqHelper; an empty result means no code rule applies to this
        // bill type.
        String codeRule = WriteSeqHelper.getCodeRule(bill);
        if (StringUtils.isEmpty(codeRule)) {
            // The message carries the entity name of the bill so the missing rule can be
            // identified.
            throw new KDBizException(
                    String.format(
                            ResManager.loadKDString("自动生成单据（%s）没有找到编码规则。", "WriteOffBillGenerator_1", "mpscmm-mscommon-writeoff",
                                    new Object[0]), new Object[] {bill.getDataEntityType().getName()}));
        }
        bill.set("billno", codeRule);
        return codeRule;
    }

    public static DynamicObject setBillId(DynamicObject bill) {
        if (bill == null) {
            return null;
        }
        // The returned type name is used below to skip the main entity, which also appears in the
        // getAllEntities map.
        String billtypeName = setHeadId(bill);
        Map<String, EntityType> entryKeys = ((MainEntityType)bill.getDataEntityType()).getAllEntities();
        for (Map.Entry<String, EntityType> entity : entryKeys.entrySet()) {
            String entryKey = entity.getKey();
            EntityType value = entity.getValue();
            // Link entries and sub-entries are excluded; setEntryId reads collections straight
            // from the header, so sub-entry rows get no ids here.
            if ((!(value instanceof LinkEntryType)) && (!(value instanceof SubEntryType)) && (!billtypeName.equals(entryKey))) {
                setEntryId(bill, entryKey);
            }
        }
        return bill;
    }

    public static String setHeadId(DynamicObject bill) {
        // Assigns a header id only when it is 0, and returns the entity name for the callers'
        // entity loops.
        String billtypeName = bill.getDynamicObjectType().getName();
        long billId = bill.getLong(ID);
        if (billId == 0L) {
            DynamicObjectType billtype = bill.getDynamicObjectType();
            long id = DB.genLongId(billtype.getAlias());
            bill.set(ID, Long.valueOf(id));
        }
        return billtypeName;
    }

    /**
     * 为分录中尚未设置Id的行生成Id
     * @param bill
     * @param entryKey
     */
    private static void setEntryId(DynamicObject bill, String entryKey) {
        DynamicObjectCollection billentries = bill.getDynamicObjectCollection(entryKey);
        DynamicObjectType entryType = billentries.getDynamicObjectType();
        // Reserves one id per row in a single call, whether or not a row already has an id.
        long[] genLongIds = DB.genLongIds(entryType.getAlias(), billentries.size());
        for (int i = 0; i < billentries.size(); i++) {
            DynamicObject entry = (DynamicObject)billentries.get(i);
            long entryId = entry.getLong(ID);
            // Row i takes reserved id i, so rows that already have ids keep them; for example a
            // three-row entry whose row 1 has id 500 fills rows 0 and 2 only.
            if (entryId == 0L) {
                entry.set(ID, Long.valueOf(genLongIds[i]));
            }
        }
    }

    /**
     * Assigns only the header id when it is missing; entry rows are left untouched, and a null
     * bill gives null.
     */
    public static DynamicObject setBilEntrylId(DynamicObject bill) {
        if (bill == null) {
            return null;
        }
        long billId = bill.getLong(ID);
        if (billId == 0L) {
            DynamicObjectType billtype = bill.getDynamicObjectType();
            long id = DB.genLongId(billtype.getAlias());
            bill.set(ID, Long.valueOf(id));
        }
        return bill;
    }

    public static Long getPkValue(DynamicObject obj) {
        // A null object maps to 0, the same value used elsewhere for "no id".
        if (obj == null) {
            return Long.valueOf(0L);
        }
        return Long.valueOf(obj.getLong(ID));
    }

    public static Object getObjectName(Object value) {
        // Arrays become a List with each element converted: DynamicObjects to their display name,
        // Booleans to localized yes or no text, anything else unchanged.
        if ((value instanceof Object[])) {
            List<Object> collect = (List)Arrays.stream((Object[])(Object[])value).map(n -> {
                if ((n instanceof DynamicObject)) {
                    return getMatchName((DynamicObject)n);
                }
                if ((n instanceof Boolean)) {
                    return getBooleanStr(((Boolean)n).booleanValue());
                }
                return n;
            }).collect(Collectors.toList());
            return collect;
        }
        if ((value instanceof Boolean)) {
            return getBooleanStr(((Boolean)value).booleanValue());
        }
        // Non-reference values other than Booleans are returned unchanged.
        if (!(value instanceof DynamicObject)) {
            return value;
        }
        DynamicObject valObj = (DynamicObject)value;
        String materialEntity = valObj.getDataEntityType().getName();
        // Material purchase, inventory and sales info records show the name of the material they
        // point to through masterid, not their own name.
        switch (materialEntity) {
            case "bd_materialinventoryinfo":
            case "bd_materialpurchaseinfo":
            case "bd_materialsalinfo":
                return getMatchName(valObj.getDynamicObject("masterid"));
        }
        return getMatchName(valObj);
    }

    private static Object getMatchName(DynamicObject value) {
        // The check is on the type's metadata, not the values: a type that defines name and number
        // shows e.g. "Bolt(B01)", one with only name shows the raw name.
        IDataEntityProperty property = (IDataEntityProperty)value.getDataEntityType().getProperties().get("name");
        IDataEntityProperty number = (IDataEntityProperty)value.getDataEntityType().getProperties().get("number");
        if (property != null) {
            Object name = value.get("name");
            if (number != null) {
                Object numberValue = value.get("number");
                name = name + "(" + numberValue + ")";
            }
            return name;
        }
        // Types without a name property fall back to the primary key value.
        return value.getPkValue();
    }

    private static String getBooleanStr(boolean v) {
        String retValue;
        // Returns the localized text loaded from the writeoff resource bundle under the TRUE or
        // FALSE key.
        if (v) {
            retValue =
                    ResManager.loadKDString("是", "DynamicObjectUtil_TRUE", "mpscmm-mscommon-writeoff", new Object[0]);
        } else {
            retValue =
                    ResManager.loadKDString("否", "DynamicObjectUtil_FALSE", "mpscmm-mscommon-writeoff", new Object[0]);
        }
        return retValue;
    }

    public static Object getObjectPk(Object value) {
        // Array elements that are DynamicObjects become their own primary keys; array elements are
        // not resolved through masterid like single values are.
        if ((value instanceof Object[])) {
            List<Object> collect = (List)Arrays.stream((Object[])(Object[])value).map(n -> {
                if ((n instanceof DynamicObject)) {
                    return ((DynamicObject)n).getPkValue();
                }
                return n;
            }).collect(Collectors.toList());
            return collect;
        }
        if (!(value instanceof DynamicObject)) {
            return value;
        }
        DynamicObject valObj = (DynamicObject)value;
        String materialEntity = valObj.getDataEntityType().getName();
        // Material info records resolve to the master material's key, which assumes masterid is
        // set; supplier and customer return the raw masterid field value; every other type returns
        // its own key.
        switch (materialEntity) {
            case "bd_materialinventoryinfo":
            case "bd_materialpurchaseinfo":
            case "bd_materialsalinfo":
                return valObj.getDynamicObject("masterid").getPkValue();
            case "bd_material":
                return valObj.getPkValue();
            case "bd_supplier":
            case "bd_customer":
                return valObj.get("masterid");
        }
        return valObj.getPkValue();
    }

    /**
     * 获取物料的主数据
     * @param valObj
     * @return
     */
    public static DynamicObject getMaterialMasterObject(DynamicObject valObj){
        if (valObj == null) {
            return null;
        }
        String materialEntity = valObj.getDataEntityType().getName();
        // Info records give their masterid object, a bd_material record gives itself, and any
        // other type gives null.
        switch (materialEntity) {
            case "bd_materialinventoryinfo":
            case "bd_materialpurchaseinfo":
            case "bd_materialsalinfo":
                return valObj.getDynamicObject("masterid");
            case "bd_material":
                return valObj;
        }
        return null;
    }

    /**
     * 获取物料的主数据
     * @param valObj
     * @return
     */
    public static Object getMaterialMasterOb(DynamicObject valObj){
        if (valObj == null) {
            return null;
        }
        String materialEntity = valObj.getDataEntityType().getName();
        // Same mapping as getMaterialMasterObject except that unknown types return the input
        // object instead of null and masterid is read with get rather than getDynamicObject.
        switch (materialEntity) {
            case "bd_materialinventoryinfo":
            case "bd_materialpurchaseinfo":
            case "bd_materialsalinfo":
                return valObj.get("masterid");
            case "bd_material":
                return valObj;
        }
        return valObj;
    }


    /**
     * 复制属性
     * @param toObj
     * @param fromObj
     * @param keys
     */
    public static void copyProperties(DynamicObject toObj, DynamicObject fromObj, String... keys) {
        // Target comes first in this overload; each key is read from the source and written to the
        // same key on the target.
        if ((keys == null) || (keys.length == 0)) {
            return;
        }
        int len = keys.length;
        for (int i = 0; i < len; i++) {
            toObj.set(keys[i], fromObj.get(keys[i]));
        }
    }

    /**
     * Source comes first in this overload; each map key names a source property and its value the
     * target property, and both are turned to strings, so neither may be null.
     */
    public static void copyProperties(DynamicObject fromObj, DynamicObject toObj, Map propMap) {
        Iterator iteator = propMap.keySet().iterator();
        while (iteator.hasNext()) {
            String fromProp = iteator.next().toString();
            String toProp = propMap.get(fromProp).toString();
            toObj.set(toProp, fromObj.get(fromProp));
        }
    }

    public static void copyProperties(DynamicObject toObj, DynamicObject fromObj, Set<String> ignoreKeys,
                                      Map<String, String> convertKeysMap, boolean needCopyId) {
        DataEntityPropertyCollection toPs = toObj.getDataEntityType().getProperties();
        DataEntityPropertyCollection fromPs = fromObj.getDataEntityType().getProperties();
        Set<String> fromPsSet = new HashSet(fromPs.size());
        for (IDataEntityProperty dp : fromPs) {
            fromPsSet.add(dp.getName());
        }
        // When needCopyId is false, "id" is added to ignoreKeys, which changes the set passed in
        // by the caller when it is not null.
        if (ignoreKeys == null) {
            ignoreKeys = new HashSet();
        }
        if (!needCopyId) {
            ignoreKeys.add("id");
        }
        String toKey = null;
        String fromKey = null;
        int len = toPs.size();
        // Loops over the target's properties; convertKeysMap is keyed by target name and names the
        // source property, e.g. {"qty":"baseqty"} copies source baseqty into target qty.
        for (int i = 0; i < len; i++) {
            toKey = ((IDataEntityProperty)toPs.get(i)).getName();
            if (!ignoreKeys.contains(toKey)) {
                if (convertKeysMap != null) {
                    String value = (String)convertKeysMap.get(toKey);
                    if (value != null) {
                        fromKey = value;
                    } else {
                        fromKey = toKey;
                    }
                } else {
                    fromKey = toKey;
                }
                // Target properties with no matching source property are left unchanged.
                if (fromPsSet.contains(fromKey)) {
                    toObj.set(toKey, fromObj.get(fromKey));
                }
            }
        }
    }

    public static void copy(DynamicObject fromObj, DynamicObject toObj) {
        copy(fromObj, toObj, null, null);
    }

    public static void copy(DynamicObject fromObj, DynamicObject toObj, Set<String> ignoreKeys) {
        copy(fromObj, toObj, ignoreKeys, null);
    }

    public static void copy(DynamicObject fromObj, DynamicObject toObj, Map<String, String> transKeyMap) {
        copy(fromObj, toObj, null, transKeyMap);
    }

    public static void copy(DynamicObject fromObj, DynamicObject toObj, Set<String> ignoreKeys,
                            Map<String, String> transKeyMap) {
        // A null object, or either type with no properties, makes the copy a no-op.
        if ((fromObj == null) || (toObj == null)) {
            return;
        }
        DataEntityPropertyCollection fromPros = fromObj.getDataEntityType().getProperties();
        if ((fromPros == null) || (fromPros.size() == 0)) {
            return;
        }
        DataEntityPropertyCollection toPros = toObj.getDataEntityType().getProperties();
        if ((toPros == null) || (toPros.size() == 0)) {
            return;
        }
        // Source and target property names collected in lower case for the membership checks
        // below.
        HashSet fromPsSet = new HashSet(fromPros.size());
        for (IDataEntityProperty pro : fromPros) {
            fromPsSet.add(String.valueOf(pro.getName()).toLowerCase());
        }
        HashSet toPsSet = new HashSet(fromPros.size());
        for (IDataEntityProperty pro : toPros) {
            toPsSet.add(String.valueOf(pro.getName()).toLowerCase());
        }
        // The target's primary key name, used below to clear the key instead of copying it.
        ISimpleProperty primaryKeyObj = toObj.getDataEntityType().getPrimaryKey();
        String primaryKey = "";
        if (primaryKeyObj != null) {
            primaryKey = primaryKeyObj.getName();
        }
        for (IDataEntityProperty pro : toPros) {
            String toProName = pro.getName();
            String fromProName = toProName;
            // ignoreKeys is matched against the name before renaming.
            if ((ignoreKeys != null) && (ignoreKeys.contains(toProName))) {
                continue;
            }
            // transKeyMap is keyed by the source name and gives the target name to write, the
            // reverse direction of convertKeysMap in copyProperties.
            if (transKeyMap != null) {
                String value = (String)transKeyMap.get(fromProName);
                if (value != null) {
                    toProName = value;
                }
            }
            if ((fromPsSet.contains(fromProName)) && (toPsSet.contains(toProName))) {
                // The target's primary key is set to null instead of copying the source id.
                if (toProName.equals(primaryKey)) {
                    toObj.set(toProName, null);
                } else {
                    Object value = fromObj.get(fromProName);
                    // Entry collections are rebuilt: the target rows are cleared and each source
                    // row is copied recursively into a new row of the target entry type, with the
                    // same ignore and rename maps.
                    if ((value instanceof DynamicObjectCollection)) {
                        DynamicObjectCollection formEntity = (DynamicObjectCollection)value;
                        DynamicObjectCollection toEntity = toObj.getDynamicObjectCollection(toProName);
                        if (toEntity != null) {
                            toEntity.clear();
                            DynamicObjectType entityType = toEntity.getDynamicObjectType();
                            for (DynamicObject baseEntry : formEntity) {
                                DynamicObject newEntry = new DynamicObject(entityType);
                                copy(baseEntry, newEntry, ignoreKeys, transKeyMap);
                                toEntity.add(newEntry);
                            }
                        }
                        toObj.set(toProName, toEntity);
                    } else if ((toObj.getDataEntityType().getProperties().get(toProName) instanceof ItemClassProp)) {
                        toObj.set(toProName, value == null ? null : Long.valueOf(((DynamicObject)value).getLong("id")));
                    } else {
                        toObj.set(toProName, value);
                    }
                }
            }
        }
    }

    public static List<Map<String, Object>> dycsToMaps(DynamicObject[] dycs, Set<String> noEntryFieldKeys,
                                                       String... deepEntryKeys) {
        List<Map<String, Object>> billFieldValueMaps = new ArrayList(16);
        // One map per object in input order; a null element gives an empty map.
        for (DynamicObject dyc : dycs) {
            Map<String, Object> billFieldValueMap = dycToMap(dyc, noEntryFieldKeys, deepEntryKeys);
            billFieldValueMaps.add(billFieldValueMap);
        }
        return billFieldValueMaps;
    }

    public static Map<String, Object> dycToMap(DynamicObject dyc, Set<String> noEntryFieldKeys, String... deepEntryKeys) {
        Map<String, Object> billFieldValueMap = new HashMap(16);
        if (dyc == null) {
            return billFieldValueMap;
        }
        String entity = dyc.getDataEntityType().getName();
        // Metadata is loaded from the cache by entity name, so all properties of the entity are
        // known even if the object's own type holds only some of them.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        Map<String, Object> billFieldKeyValueMap = new HashMap(16);
        DataEntityPropertyCollection properties = entityType.getProperties();
        // noEntryFieldKeys must not be null; only the listed keys that exist on the header are
        // exported.
        for (String noEntryFieldKey : noEntryFieldKeys) {
            IDataEntityProperty property = (IDataEntityProperty)properties.get(noEntryFieldKey);
            if (property != null) {
                Object objValue = dyc.get(noEntryFieldKey);
                // Header references become primary keys and date-times become epoch milliseconds;
                // other values are stored as is.
                if ((objValue instanceof DynamicObject)) {
                    objValue = ((DynamicObject)objValue).getPkValue();
                } else if ((property instanceof DateTimeProp)) {
                    objValue = objValue == null ? null : Long.valueOf(((Date)objValue).getTime());
                }
                billFieldKeyValueMap.put(noEntryFieldKey, objValue);
            }
        }
        // For each deep entry the path from the header down is built, e.g. a sub-entry under
        // "entry" gives ["entry","subentry"], and nested row maps are stored under "entry".
        for (String deepEntryKey : deepEntryKeys) {
            IDataEntityType deepEntryType = (IDataEntityType)entityType.getAllEntities().get(deepEntryKey);
            List<String> entryKeys = new ArrayList(16);
            getEntryKeys(deepEntryType, entryKeys, entity);
            buildEntryMap(noEntryFieldKeys, entityType, dyc, billFieldKeyValueMap, entryKeys, 0);
        }
        return billFieldKeyValueMap;
    }

    public static DynamicObject[] mapsToDycs(List<Map<String, Object>> billFieldValueMaps, String entity,
                                             Set<String> noEntryFieldKeys, String... deepEntryKeys) {
        // Null or empty maps give no object, so the result can be shorter than the input list.
        List<Object> billDycs = new ArrayList(16);
        for (Map<String, Object> billFieldValueMap : billFieldValueMaps) {
            DynamicObject billDyc = mapToDyc(billFieldValueMap, entity, noEntryFieldKeys, deepEntryKeys);
            if (billDyc != null) {
                billDycs.add(billDyc);
            }
        }
        return (DynamicObject[])billDycs.toArray(new DynamicObject[0]);
    }

    public static DynamicObject mapToDyc(Map<String, Object> billFieldValueMap, String entity,
                                         Set<String> noEntryFieldKeys, String... deepEntryKeys) {
        // A null or empty map gives null instead of an empty object.
        if ((billFieldValueMap == null) || (billFieldValueMap.isEmpty())) {
            return null;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        // The new object uses a sub data entity type from the metadata cache for the listed field
        // keys, not the full entity type.
        DynamicObjectType subDataEntityType = EntityMetadataCache.getSubDataEntityType(entity, noEntryFieldKeys);
        DynamicObject billDyc = new DynamicObject(subDataEntityType);
        DataEntityPropertyCollection properties = entityType.getProperties();
        for (Map.Entry<String, Object> fieldValueEntry : billFieldValueMap.entrySet()) {
            IDataEntityProperty property = (IDataEntityProperty)properties.get(fieldValueEntry.getKey());
            // Keys unknown to the header and entry properties are skipped; entry values are lists
            // of maps and are rebuilt below.
            if ((property != null) && (!(property instanceof EntryProp))) {
                Object objValue = fieldValueEntry.getValue();
                // Date-time values are expected as Long epoch milliseconds, the form dycToMap
                // writes.
                if ((property instanceof DateTimeProp)) {
                    objValue = objValue == null ? null : new Date(((Long)objValue).longValue());
                }
                billDyc.set((String)fieldValueEntry.getKey(), objValue);
            }
        }
        // Rebuilds the entry rows along the same header-to-deep-entry path that dycToMap uses.
        for (String deepEntryKey : deepEntryKeys) {
            IDataEntityType deepEntryType = (IDataEntityType)entityType.getAllEntities().get(deepEntryKey);
            List<String> entryKeys = new ArrayList(16);
            getEntryKeys(deepEntryType, entryKeys, entity);
            buildEntryDyc(entityType, billDyc, billFieldValueMap, entryKeys, 0);
        }
        return billDyc;
    }

    private static void buildEntryMap(Set<String> noEntryFieldKeys, MainEntityType entityType, DynamicObject parentDyc,
                                      Map<String, Object> parentFieldKeyValueMap, List<String> entryKeys, int entryIndex) {
        // Recursion ends once every level of the path has been processed.
        if (entryIndex >= entryKeys.size()) {
            return;
        }
        String curEntryKey = (String)entryKeys.get(entryIndex);
        DataEntityPropertyCollection properties = ((EntityType)entityType.getAllEntities().get(curEntryKey)).getProperties();
        List<Map<String, Object>> entryKeyValueMaps = new ArrayList(16);
        // Each row of the current level becomes a map of the listed fields present on that entry
        // type; entry values are stored unconverted.
        DynamicObjectCollection entryDycs = parentDyc.getDynamicObjectCollection(curEntryKey);
        for (DynamicObject entryDyc : entryDycs) {
            Map<String, Object> entryFieldKeyValueMap = new HashMap(16);
            for (String noEntryFieldKey : noEntryFieldKeys) {
                if (properties.containsKey(noEntryFieldKey)) {
                    entryFieldKeyValueMap.put(noEntryFieldKey, entryDyc.get(noEntryFieldKey));
                }
            }
            // The row map is filled with the next level's rows before it is added, so deeper lists
            // end up nested inside their parent row.
            buildEntryMap(noEntryFieldKeys, entityType, entryDyc, entryFieldKeyValueMap, entryKeys, entryIndex + 1);

            entryKeyValueMaps.add(entryFieldKeyValueMap);
        }
        // An entry with no rows still writes an empty list under its key.
        parentFieldKeyValueMap.put(curEntryKey, entryKeyValueMaps);
    }

    private static void getEntryKeys(IDataEntityType entryType, List<String> entryKeys, String entity) {
        // Stops at the top (null parent) or at the main entity, so the header itself is not part
        // of the path; an unknown deep key gives an empty path.
        if ((entryType == null) || (entryType.getName().equals(entity))) {
            return;
        }
        // Prepending while walking upward puts the outermost entry first, the order the recursive
        // builders follow.
        entryKeys.add(0, entryType.getName());
        getEntryKeys(entryType.getParent(), entryKeys, entity);
    }

    private static void buildEntryDyc(MainEntityType entityType, DynamicObject parentDyc,
                                      Map<String, Object> billFieldValueMap, List<String> entryKeys, int entryIndex) {
        if (entryIndex >= entryKeys.size()) {
            return;
        }
        String curEntryKey = (String)entryKeys.get(entryIndex);
        List<Map<String, Object>> entryKeyValueMaps = (List)billFieldValueMap.get(curEntryKey);
        // A level missing from the map ends this branch without adding rows.
        if (entryKeyValueMaps == null) {
            return;
        }
        DataEntityPropertyCollection properties = ((EntityType)entityType.getAllEntities().get(curEntryKey)).getProperties();
        DynamicObjectCollection entryDycs = parentDyc.getDynamicObjectCollection(curEntryKey);
        for (Map<String, Object> entryKeyValueMap : entryKeyValueMaps) {
            // Each row map adds a new row; only keys that are properties of this entry type are
            // set.
            DynamicObject entryDyc = entryDycs.addNew();
            for (Map.Entry<String, Object> fieldValueEntry : entryKeyValueMap.entrySet()) {
                if (properties.containsKey(fieldValueEntry.getKey())) {
                    entryDyc.set((String)fieldValueEntry.getKey(), fieldValueEntry.getValue());
                }
            }
            // Descends with the new row as parent, reading the next level's list from the current
            // row map.
            buildEntryDyc(entityType, entryDyc, entryKeyValueMap, entryKeys, entryIndex + 1);
        }
    }
}
