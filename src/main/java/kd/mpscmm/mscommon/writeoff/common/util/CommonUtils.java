/*
 * Static helpers for the write-off engine. They read bill metadata: field data types, the amount
 * and quantity fields of an entry, bill numbers, whether a field exists, and full field paths.
 * They also build string keys that join an entity name with primary keys, find an entry row by
 * key, and collect rollback SQL parsed from stored JSON into a BackWfKdtxParamHolder. The methods
 * keep no state of their own and work only on their arguments and on entity metadata looked up by
 * name. getAmoutAndQtyFieldList relies on getProDataType to classify each property and on getField
 * and getEntryName to match its owning entity. wfTypeQfiterFieldPathDeal relies on
 * getFieldParentPath and getFieldPath to put entry paths in front of field names.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UserProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfKdtxParamHolder;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWriteOffDetail;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.EntryBackWriteOffDetail;
import kd.mpscmm.mscommon.writeoff.common.consts.PropertyDataType;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

import org.apache.commons.lang3.StringUtils;

/**
 * 公共工具类
 *
 */
public class CommonUtils {

    /**
     * Property name that removeBillStatusFilter leaves out when it copies single filters.
     */
    private static final String BILL_STATUS = "billstatus";
    /**
     * Escaped form of the dot, because String.split takes a regular expression; with a bare "."
     * every character is a separator and "a.b" splits into an empty array.
     */
    private static final String SPIT = "\\.";
    /**
     * Plain dot used to join path parts such as "entry.qty".
     */
    private static final String SPIT_FIELD = ".";

    /**
     * Null counts as empty, so callers need no separate null check.
     */
    public static boolean collectionIsEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }


    /**
     * Collects the names of amount and quantity fields that belong to the given entry. Every field
     * of the bill's entity type is classified by getProDataType. A field is kept only if its type
     * string equals the data type of PropertyDataType.AMOUNT or QTY and getField matches its
     * owning entity. The bill's data entity type must be a BillEntityType, or the cast fails.
     */
    public static List<String> getAmoutAndQtyFieldList(DynamicObject billOb, String entry) {
        List<String> listFields = new ArrayList<>(12);
        Map<String, IDataEntityProperty> allFields = ((BillEntityType) billOb.getDataEntityType()).getAllFields();
        for (IDataEntityProperty pro : allFields.values()) {
            String proDataType = getProDataType(pro);
            if (!PropertyDataType.AMOUNT.getDataType().equals(proDataType) &&
                    !PropertyDataType.QTY.getDataType().equals(proDataType)) {
                continue;
            }
            // Null means the field belongs to another entity and is left out.
            String field = getField(pro, entry);
            if (field != null) {
                listFields.add(field);
            }
        }
        return listFields;
    }

    /**
     * Returns the property name only when its owning entity's path from getEntryName equals the
     * entry name plus a dot. For entry "billentry" and a property whose parent entity is named
     * "billentry", both sides are "billentry." and the name is returned.
     */
    private static String getField(IDataEntityProperty po, String entry) {
        String name = po.getName();
        entry = entry + SPIT_FIELD;
        IDataEntityType parent = po.getParent();
        String entryName = getEntryName(parent, "");
        if (entry.equals(entryName)) {
            return name;
        }
        return null;
    }

    /**
     * Copies the varargs into a new mutable list in argument order.
     */
    @SafeVarargs
    public static <T> List<T> getPlugins(T... obs) {
        List<T> list = new ArrayList<>(16);
        for (T ob : obs) {
            list.add(ob);
        }
        return list;
    }

    /**
     * True when the id is absent, including when the set is null, so a null set makes every id
     * skipped.
     */
    public static boolean isJump(Set<Long> writeOffTypeIds, Long id) {
        return !CommonUtils.isContain(writeOffTypeIds, id);
    }

    /**
     * A null set contains nothing, so the result is false.
     */
    public static boolean isContain(Set<Long> writeOffTypeIds, Long id) {
        return writeOffTypeIds != null && writeOffTypeIds.contains(id);
    }

    /**
     * True as soon as one id is in both sets; a null or empty set on either side gives false.
     */
    public static boolean isContain(Set<Long> writeOffTypeIds, Set<Long> ids) {
        if (writeOffTypeIds == null || ids == null) {
            return false;
        }
        for (Long id : ids) {
            if (writeOffTypeIds.contains(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the entity's name and a dot in front of entryName when the name is non-empty. Starting
     * from "" for an entity named "entry", the returned value is "entry.".
     */
    private static String getEntryName(IDataEntityType entry, String entryName) {
        String name = entry.getName();
        if (StringUtils.isNotEmpty(name)) {
            entryName = name + SPIT_FIELD + entryName;
        }
        IDataEntityType parent = entry.getParent();
        if (parent != null) {
            getEntryName(parent, entryName);
        }
        return entryName;
    }

    /**
     * Maps a property to a type string by testing its class in a fixed order, so a property that
     * fits several branches gets the first one. Date, org, user and combo properties report their
     * own filter control type, and large text reports its client type. The other matched classes
     * get a fixed string, and anything unmatched is "unknown".
     */
    public static String getProDataType(IDataEntityProperty property) {
        if (property instanceof BooleanProp) {
            return "boolean";
        } else if (property instanceof LargeTextProp) {
            return ((LargeTextProp) property).getClientType();
        } else if (property instanceof TextProp) {
            return "simpleText";
        } else if (property instanceof PriceProp) {
            return "price";
        } else if (property instanceof AmountProp) {
            return "amount";
        } else if (property instanceof BigIntProp) {
            return "long";
        } else if (property instanceof IntegerProp) {
            return "int";
        } else if (property instanceof QtyProp) {
            return "qty";
        } else if (property instanceof DecimalProp) {
            return "othernumber";
        } else if (property instanceof DateProp) {
            return ((DateProp) property).getFilterControlType();
        } else if (property instanceof MaterielProp) {
            return "material";
        } else if (property instanceof OrgProp) {
            return ((OrgProp) property).getFilterControlType();
        } else if (property instanceof UserProp) {
            return ((UserProp) property).getFilterControlType();
        } else if (property instanceof ItemClassProp) {
            return "multibasedata";
        } else if (property instanceof ComboProp) {
            return ((ComboProp) property).getFilterControlType();
        } else if (property instanceof FlexProp) {
            return "flex";
        } else if (property instanceof BasedataProp) {
            return "otherbasedata";
        }
        return "unknown";
    }

    public static String getBillNo(DynamicObject dataEntity) {
        IDataEntityType dataEntityType = dataEntity.getDataEntityType();
        // The bill entity type names which field holds the bill number, and the number is read
        // from that field.
        String billNoKey = ((BillEntityType) dataEntityType).getBillNo();
        String billNo = dataEntity.getString(billNoKey);
        return billNo;
    }

    /**
     * Joins the bill numbers of all given bills with commas. Bills numbered A and B build "A,B,",
     * and the last character is cut to give "A,B".
     */
    public static String getBillNo(DynamicObject[] dataEntitys) {
        StringBuilder build = new StringBuilder();
        String result;
        for (DynamicObject dataEntity : dataEntitys) {
            IDataEntityType dataEntityType = dataEntity.getDataEntityType();
            String billNoKey = ((BillEntityType) dataEntityType).getBillNo();
            String billNo = dataEntity.getString(billNoKey);
            build.append(billNo);
            build.append(",");
        }
        result = build.toString();
        // Drops the trailing comma left by the loop.
        result = result.substring(0, result.length() - 1);
        return result;
    }

    /**
     * Date-only text; null gives an empty string. A new SimpleDateFormat is made on each call
     * because that class is not thread-safe.
     */
    public static String getDateString(Date date) {
        String result = "";
        if (date != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            result = dateFormat.format(date);
        }
        return result;
    }

    /**
     * Like getDateString but adds the time of day to the second.
     */
    public static String getDateString2(Date date) {
        String result = "";
        if (date != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            result = dateFormat.format(date);
        }
        return result;
    }

    /**
     * billType is the entity name used to look up the main entity type in the metadata cache.
     */
    public static boolean isExistField(String billType, String field) {
        //获取单据主实体
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billType);
        //查找字段的IDataEntityProperty
        IDataEntityProperty property = dataEntityType.findProperty(field);
        if (property == null) {
            return false;
        }
        return true;
    }

    /**
     * Checks the properties of the object's own dynamic type instead of the cached metadata of a
     * bill type.
     */
    public static boolean isExistField(DynamicObject bill, String field) {
        DynamicProperty property = bill.getDynamicObjectType().getProperty(field);
        if (property == null) {
            return false;
        }
        return true;
    }

    /**
     * Duplicates collapse, so getIdSet(1L, 1L, 2L) holds two ids.
     */
    public static Set<Long> getIdSet(Long... ids) {
        Set<Long> wfTypeIds = new HashSet<>(8);
        for (Long id : ids) {
            wfTypeIds.add(id);
        }
        return wfTypeIds;
    }

    /**
     * Joins entity name and primary key with "&&"; entity "bill" and pk 100 give "bill&&100".
     */
    public static String getWfBillKey(String billEntity, Object pk) {
        return billEntity + "&&" + pk;
    }

    /**
     * Adds the entry primary key as a third part, e.g. "bill&&100&&200".
     */
    public static String getWriteOffKey(String billEntity, Object pk, Object entryPk) {
        return billEntity + "&&" + pk + "&&" + entryPk;
    }

    /**
     * 获取单据-行的上下文
     */
    @Deprecated
    public static RowDataModel getBillRowDataModel(WriteOffObjectBase wfObject) {
        // The row model is named after the write-off object's own entity, is bound to the
        // write-off bill entity type, and uses the object as its current row.
        DynamicObject writeOffBillResult = wfObject.getWriteOffObject();
        String entry = writeOffBillResult.getDynamicObjectType().getName();
        BillEntityType entryMainType = (BillEntityType) wfObject.getWFBillEntityType();
        RowDataModel rowDataModel = new RowDataModel(entry, entryMainType);
        rowDataModel.setRowContext(writeOffBillResult);
        return rowDataModel;
    }

    /**
     * Builds a row model for an entry row. It uses the parent object's entity type when the row
     * has a parent and the row's own type otherwise; either must be a BillEntityType.
     */
    public static RowDataModel getBillEntry(DynamicObject entryDynamicObject) {
        String entryName = entryDynamicObject.getDataEntityType().getName();
        DynamicObject parent = (DynamicObject) entryDynamicObject.getParent();
        BillEntityType type;
        if (parent != null) {
            type = (BillEntityType) parent.getDataEntityType();
        } else {
            type = (BillEntityType) entryDynamicObject.getDataEntityType();
        }
        RowDataModel rowDataModel = new RowDataModel(entryName, type);
        // Binds the row itself as the model's current row.
        rowDataModel.setRowContext(entryDynamicObject);
        return rowDataModel;
    }

    /**
     * Appends the result's main message and then every error or validation message, with no
     * separator between them.
     */
    public static String getErrDetail(OperationResult optResult) {
        StringBuilder errDetail = new StringBuilder();
        errDetail.append(optResult.getMessage());
        for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
            errDetail.append(errInfo.getMessage());
        }
        return errDetail.toString();
    }

    public static String getCodeErrorMessage(ErrorCode errorCode) {
        return errorCode.getMessage();
    }

    /**
     * Finds the write-off target. If the object's entity name equals entryName, the object itself
     * is returned. Otherwise the method returns the row in collection entryName whose primary key,
     * turned into a string, equals pkEntry. pkEntry must therefore be a String such as "200",
     * because a Long never equals a String. A null object, or no matching row, throws
     * KDBizException.
     */
    public static DynamicObject getEntryDynamicObject(DynamicObject dynamicObject, String entryName, Object pkEntry) {
        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("获取核销对象报错。", "CommonUtils_0",
                    "mpscmm-mscommon-writeoff", new Object[0]));
        }
        String name = dynamicObject.getDataEntityType().getName();
        if (name.equals(entryName)) {
            return dynamicObject;
        }
        DynamicObjectCollection entryList = dynamicObject.getDynamicObjectCollection(entryName);
        DynamicObject entry = entryList.stream().filter(n -> pkEntry.equals(n.getPkValue() + "")).findFirst().orElse(null);
        if (entry == null) {
            throw new KDBizException(ResManager.loadKDString("获取核销对象报错。", "CommonUtils_0",
                    "mpscmm-mscommon-writeoff", new Object[0]));
        }
        return entry;
    }

    public static void bkWtEntryOtherBill(String wfInfo, BackWfKdtxParamHolder holder) {
        // Parses entry-level write-off info with fastjson; a null result means nothing is queued.
        EntryBackWriteOffDetail writeOffDetail = JSONObject.parseObject(wfInfo, EntryBackWriteOffDetail.class);
        if (writeOffDetail == null) {
            return;
        }
        buildBackWriteBill(writeOffDetail, holder);
    }

    public static void bkWtHeadOtherBill(String wfInfo, BackWfKdtxParamHolder holder) {
        // The header-level wrapper holds one entry-level detail, and only that detail's rollback
        // SQL is queued.
        BackWriteOffDetail writeOffDetail = JSONObject.parseObject(wfInfo, BackWriteOffDetail.class);
        if (writeOffDetail == null) {
            return;
        }
        EntryBackWriteOffDetail detail = writeOffDetail.getDetail();
        buildBackWriteBill(detail, holder);
    }

    private static void buildBackWriteBill(EntryBackWriteOffDetail detail, BackWfKdtxParamHolder holder) {
        // Only details flagged "1" are used. Each adds its rollback SQL and parameters to the
        // holder under its database route key, in list order.
        List<EntryBackWriteOffDetail.BackWriteDetail> backWriteDetailList = detail.getBackWriteDetailList();
        for (EntryBackWriteOffDetail.BackWriteDetail backWriteDetail : backWriteDetailList) {
            if (StringUtils.equals("1", backWriteDetail.getFlag())) {
                String rollbackSql = backWriteDetail.getRollbackSql();
                Object[] sqlParam = backWriteDetail.getSqlParam();
                String routeKey = backWriteDetail.getDbRouteKey();
                holder.addSql(routeKey, rollbackSql, sqlParam);
            }
        }
    }

    @Deprecated
    public static QFilter removeBillStatusFilter(FilterBuilder filterBuilder, QFilter qFilter, Boolean isFilter) {
        if (filterBuilder == null) {
            return qFilter;
        }
        if (!isFilter) {
            QFilter qFilterOne = filterBuilder.getQFilter();
            qFilter.and(qFilterOne);
            return qFilter;
        }
        List<QFilter> qFilterTwo = filterBuilder.getQFilters();
        for (QFilter next : qFilterTwo) {
            String property = next.getProperty();
            if (!BILL_STATUS.equals(property)) {
                qFilter.and(next);
            }

        }
        return qFilter;

    }

    /**
     * Merges sqlMap into map at two levels, outer key then inner key, and appends the parameter
     * lists so repeated entries are kept. Null inner maps are skipped. For example, map
     * {k:{s:[a]}} and sqlMap {k:{s:[b]}} give {k:{s:[a,b]}}.
     */
    public static void buildSqlMap(Map<String, Map<String, List<Object[]>>> map, Map<String, Map<String, List<Object[]>>> sqlMap) {
        for (Map.Entry<String, Map<String, List<Object[]>>> sql : sqlMap.entrySet()) {
            String key = sql.getKey();
            Map<String, List<Object[]>> value = sql.getValue();
            if (value == null) {
                continue;
            }
            map.putIfAbsent(key, new HashMap<>(16));
            Map<String, List<Object[]>> resultMap = map.get(key);
            for (Map.Entry<String, List<Object[]>> entry : value.entrySet()) {
                resultMap.putIfAbsent(entry.getKey(), new ArrayList<>(16));
                resultMap.get(entry.getKey()).addAll(entry.getValue());
            }
            map.put(key, resultMap);
        }
    }

    /**
     * 构造businessKey
     */
    public static Set<String> buildBusinessKeys(DynamicObject recordBill, WriteOffTypeConfig typeConfig) {
        // Keys are "entity#id" strings, and the record's own entity name and pk are always added
        // first. The template type then picks the bill type and bill id fields passed to
        // addBusinessKey. Main-assist uses the header billtype/billid plus each entry's
        // e_billtype/e_billid. Left-right uses each entry's billtype/billid and
        // assbilltype/assbillid, and up-down uses each entry's billtype/billid. Any other template
        // yields only the record key.
        Set<String> businessInfos = new HashSet<>(16);
        String recordType = recordBill.getDataEntityType().getName();
        businessInfos.add(recordType + "#" + recordBill.getPkValue());

        if (WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST == typeConfig.getWfRecordTemplateEnum()) {
            addBusinessKey(recordBill, "billtype", "billid", businessInfos);
            DynamicObjectCollection entryList = recordBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entryList) {
                addBusinessKey(entry, "e_billtype", "e_billid", businessInfos);
            }
        } else if (WriteoffTemplateTypeEnum.TEMPLATE_LEFT_RIGHT == typeConfig.getWfRecordTemplateEnum()) {
            DynamicObjectCollection entryList = recordBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entryList) {
                addBusinessKey(entry, "billtype", "billid", businessInfos);
                addBusinessKey(entry, "assbilltype", "assbillid", businessInfos);
            }
        } else if (WriteoffTemplateTypeEnum.TEMPLATE_UP_DOWN == typeConfig.getWfRecordTemplateEnum()) {
            DynamicObjectCollection entryList = recordBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entryList) {
                addBusinessKey(entry, "billtype", "billid", businessInfos);
            }
        }
        return businessInfos;
    }

    /**
     * Builds "number#id" from the bill type's number and the id field, so number "X" and id 123
     * give "X#123". Nothing is added when the bill type reference is null, and the set keeps a
     * repeated key only once.
     */
    private static void addBusinessKey(DynamicObject recordBill, String billTypeKey, String billIdKey, Set<String> businessInfos) {
        DynamicObject billType = recordBill.getDynamicObject(billTypeKey);
        if (billType != null) {
            String number = billType.getString("number");
            Long billId = recordBill.getLong(billIdKey);
            String key = number + "#" + billId;
            businessInfos.add(key);
        }
    }

    /**
     * Gives each field its full path from the bill. The part before the first dot is looked up on
     * the bill type. When it is found, the path of its owning entities goes in front, so
     * "material.number" with material in entry "billentry" becomes "billentry.material.number". A
     * header field, or an unknown first part, is kept as given.
     */
    public static Set<String> wfTypeQfiterFieldPathDeal(String billType, Collection<String> fieldList) {
        Set<String> allFieldPathList = new HashSet<>(16);
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(billType);
        for (String field : fieldList) {
            String[] split = field.split(CommonUtils.SPIT);
            // A field made only of dots splits into an empty array and is dropped.
            if (split.length > 0) {
                String spitField = split[0];
                IDataEntityProperty property = dataEntityType.findProperty(spitField);
                if (property != null) {
                    //补全字段所属实体的路径
                    String parentPath = getFieldParentPath(billType, property);
                    allFieldPathList.add(parentPath + field);
                } else {
                    allFieldPathList.add(field);
                }
            }
        }
        return allFieldPathList;
    }

    /**
     * Starts from the property's owning entity and builds its path down to the bill, without
     * including the bill itself.
     */
    private static String getFieldParentPath(String billType, IDataEntityProperty property) {

        StringBuilder builder = new StringBuilder();
        IDataEntityType parent = property.getParent();
        return getFieldPath(parent, builder, billType).toString();
    }

    /**
     * Walks up the entity tree and puts "name." at the front at each level, stopping at null or at
     * the entity named billType. A subentry "sub" inside entry "entry" gives "entry.sub.", and a
     * header field gives "".
     */
    private static StringBuilder getFieldPath(IDataEntityType property, StringBuilder fieldPath, String billType) {
        if (property != null && !billType.equals(property.getName())) {
            fieldPath.insert(0, SPIT_FIELD);
            fieldPath.insert(0, property.getName());
            IDataEntityType parent = property.getParent();
            getFieldPath(parent, fieldPath, billType);
        }

        return fieldPath;
    }

    /**
     * True when both bills list the same number of write-off bill types and every number in the
     * new list appears in the old list. With new [A,B] and old [A,C], retainAll leaves [A], whose
     * size 1 differs from 2, so the result is false.
     */
    public static boolean judgeWfBillIsSame(DynamicObject oldValue, DynamicObject newValue) {
        List<String> newWfBills = CommonUtils.getWfTypeBillList(newValue);
        List<String> oldWfBills = CommonUtils.getWfTypeBillList(oldValue);
        if (newWfBills.size() == oldWfBills.size()){
            // retainAll changes only the local list built by getWfTypeBillList, not the bills.
            newWfBills.retainAll(oldWfBills);
            if (newWfBills.size() == oldWfBills.size()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the write-off bill type number on each row of writeoffbillentry, in row order.
     */
    private static List<String> getWfTypeBillList(DynamicObject newValue) {
        List<String> wfBills = new ArrayList<>(16);
        DynamicObjectCollection wfBillEntry = newValue.getDynamicObjectCollection("writeoffbillentry");
        for (DynamicObject entry : wfBillEntry) {

            String wfbill = entry.getDynamicObject("writeoffbilltype").getString("number");
            wfBills.add(wfbill);
        }
        return wfBills;
    }

    /**
     * When the message is at least size long, it keeps the first size-4 characters and adds "...",
     * giving size-1 characters. Size 10 and a 12-character message give 6 characters plus "...", 9
     * in all. Shorter or null messages come back unchanged.
     */
    public static String cutStr(String message, int size) {
        if (message != null && message.length() >= size) {
            message = message.substring(0, size - 4) + "...";
        }
        return message;
    }

    /**
     * Joins the strings in order; StringBuilder appends a null element as "null".
     */
    public static String strConnect(String... strs) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String str : strs) {
            stringBuilder.append(str);
        }
        return stringBuilder.toString();
    }

    /**
     * Returns the part after the last dot, so "entry.material.number" gives "number". A key with
     * no dot, or a null or empty key, comes back unchanged.
     */
    public static String getLastKey(String key) {
        if (StringUtils.isEmpty(key)) {
            return key;
        }
        String[] splitKey = key.split(CommonUtils.SPIT);
        if (splitKey.length > 1) {
            return splitKey[splitKey.length - 1];
        }
        return key;
    }
}
