/*
 * Turns bill rows into write-off objects and splits those objects into match groups. Each object
 * records its configs, its main quantity from the main column's plugin, an optional whole-bill
 * flag and its auxiliary quantities. When a write-off quantity is set, the auxiliary quantities
 * are scaled by the ratio of write-off quantity to current quantity. Grouping reads the first
 * match relation for the bill alias and builds a text key from each object's match field values
 * plus plugin match values. Objects that share a key share a group, and objects with a disallowed
 * empty match value are dropped.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.AbstractCondtionConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.GroupKeyResponse;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchConditionConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRelationConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WFFieldInfo;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffColumnConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.context.IWFSnapshotQtyHolder;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.common.util.MatcherUtil;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.PluginFactory;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.MatchPluginResult;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

import org.apache.commons.collections.CollectionUtils;

public class WriteOffGroupHelper {

    /**
     * Passes a null snapshot holder, so the single object in the returned list gets no write-off
     * number and keeps the raw auxiliary values set at creation.
     */
    public static List<WriteOffObject> buildWriteOffObjects(WriteOffTypeConfig typeConfig, WriteOffBillConfig billConfig,
            DynamicObject billObject) {
        List<WriteOffObject> writeOffObjects = new ArrayList<>(16);
        WriteOffObject writeOffObject = buildWriteOffObject(typeConfig, billConfig, billObject, null);
        writeOffObjects.add(writeOffObject);
        return writeOffObjects;
    }

    /**
     * Returns a one-element list; with a non-null holder the object's write-off number becomes its
     * current quantity minus the snapshot quantity.
     */
    public static List<WriteOffObject> buildWriteOffObjects(WriteOffTypeConfig typeConfig,
            WriteOffBillConfig billConfig, DynamicObject billObject, IWFSnapshotQtyHolder wfSnapShootHolde) {
        List<WriteOffObject> writeOffObjects = new ArrayList<>(16);
        WriteOffObject writeOffObject = buildWriteOffObject(typeConfig, billConfig, billObject, wfSnapShootHolde);
        writeOffObjects.add(writeOffObject);
        return writeOffObjects;
    }

    /**
     * Unlike the single-object builders, this asks the main column plugin to split the bill into
     * rows and makes one object per row.
     */
    public static List<WriteOffObject> buildAutoWriteOffObjects(WriteOffTypeConfig typeConfig,
            WriteOffBillConfig billConfig, DynamicObject billObject) {
        List<WriteOffObject> writeOffObjects = new ArrayList<>(16);

        // 解析分录行集合
        IWriteOffMainFieldCalPlugin mainFieldCalClass = billConfig.getWriteOffColumnConfig().mainFieldCalClass();
        WFFieldInfo fieldInfo = billConfig.getWriteOffColumnConfig().getWfFieldInfo();
        List<DynamicObject> writeOffObjectList = mainFieldCalClass.parseWriteOffObj(billObject);

        // 逐行生成实体对象
        for (DynamicObject entryObject : writeOffObjectList) {
            WriteOffObject writeOffObject = createWriteOffObject(typeConfig, billConfig, fieldInfo, entryObject);

            // 当前核销数量=核销数量
            BigDecimal curWriteOffNum = writeOffObject.getWriteOffObjectBase().getCurWriteOffNumber();
            // The write-off number equals the current quantity here, so each auxiliary value is
            // scaled by a ratio of 1 and ends up as the raw value rounded to scale 10.
            handleWriteOffNumber(billConfig, entryObject, writeOffObject, curWriteOffNum);

            writeOffObjects.add(writeOffObject);
        }

        return writeOffObjects;
    }

    public static WriteOffObject buildWriteOffObject(WriteOffTypeConfig typeConfig, WriteOffBillConfig billConfig,
            DynamicObject entryObject, IWFSnapshotQtyHolder wfSnapShootHolder) {
        WFFieldInfo fieldInfo = billConfig.getWriteOffColumnConfig().getWfFieldInfo();
        return buildWriteOffObject(typeConfig, billConfig, entryObject, wfSnapShootHolder, fieldInfo);
    }

    private static WriteOffObject buildWriteOffObject(WriteOffTypeConfig typeConfig, WriteOffBillConfig billConfig,
            DynamicObject entryObject, IWFSnapshotQtyHolder wfSnapShootHolder, WFFieldInfo mainColumn) {
        // Example: a current quantity of 100 with 40 in the snapshot gives a write-off number of
        // 60, and every auxiliary quantity is then scaled by 60/100.
        WriteOffObject writeOffObject = createWriteOffObject(typeConfig, billConfig, mainColumn, entryObject);

        // 有快照时，核销数量 = 当前核销数量 - 快照中的核销数量
        BigDecimal subtractNum = BigDecimal.ZERO;
        if (wfSnapShootHolder != null) {
            BigDecimal curWriteOffNum = writeOffObject.getWriteOffObjectBase().getCurWriteOffNumber();
            subtractNum = curWriteOffNum.subtract(wfSnapShootHolder.getWriteOffQty(writeOffObject));
            handleWriteOffNumber(billConfig, entryObject, writeOffObject, subtractNum);
        }
        return writeOffObject;
    }

    /**
     * The quantity comes from the main column passed in, while the auxiliary values come from
     * every column of the bill config.
     */
    private static WriteOffObject createWriteOffObject(WriteOffTypeConfig typeConfig, WriteOffBillConfig billConfig,
            WFFieldInfo mainColumn, DynamicObject entryObject) {
        WriteOffObject writeOffObject = new WriteOffObject();
        writeOffObject.setWriteOffObject(entryObject);
        writeOffObject.setTypeConfig(typeConfig);
        writeOffObject.setWriteOffBillConfig(billConfig);
        writeOffObject.setPrimaryColumn(mainColumn);

        // 判断是否整单核销
        Boolean whole = isWhole(billConfig, writeOffObject);
        writeOffObject.setWhole(whole);

        // "当前核销数量" = "核销数量"
        BigDecimal curWriteOffNum = mainColumn.getMainFieldCalClass().mainFieldCal(entryObject);
        writeOffObject.setCurWriteOffNumber(curWriteOffNum);

        // 初始化辅助数量
        if (BigDecimal.ZERO.compareTo(curWriteOffNum) != 0) {
            for (WriteOffColumnConfig wfColumn : billConfig.getWriteOffColumnConfigs()) {
                if (!wfColumn.isWriteOffCalcField() && BigDecimal.ZERO.compareTo(curWriteOffNum) != 0) {
                    // At this stage the value is stored unscaled under the column's write-off
                    // field key; handleWriteOffNumber may overwrite it later with a proportional
                    // value.
                    BigDecimal assNum = wfColumn.mainFieldCalClass().mainFieldCal(entryObject);
                    writeOffObject.getWriteOffValues().put(wfColumn.getWriteOffFieldKey(), assNum);
                }
            }
        }
        return writeOffObject;
    }

    /**
     * Overwrites the auxiliary values that createWriteOffObject stored, so this must run after
     * creation.
     */
    private static void handleWriteOffNumber(WriteOffBillConfig billConfig, DynamicObject entryObject,
            WriteOffObject writeOffObject, BigDecimal writeOffNumber) {

        writeOffObject.setWriteOffNumber(writeOffNumber);

        // "当前核销数量" = "核销数量"
        BigDecimal curWriteOffNum = writeOffObject.getWriteOffObjectBase().getCurWriteOffNumber();

        // 初始化辅助单位，按等比例设置
        for (WriteOffColumnConfig wfColumn : billConfig.getWriteOffColumnConfigs()) {
            // Skipping a zero current quantity avoids the divide by zero in the scaling below.
            if (!wfColumn.isWriteOffCalcField() && BigDecimal.ZERO.compareTo(curWriteOffNum) != 0) {
                BigDecimal assNum = wfColumn.mainFieldCalClass().mainFieldCal(entryObject);
                // Example: write-off number 30, raw auxiliary 50 and current quantity 100 give 30
                // × 50 / 100 = 15.0000000000, rounded half up to 10 decimals.
                assNum = writeOffNumber.multiply(assNum).divide(curWriteOffNum, 10, RoundingMode.HALF_UP);
                writeOffObject.getWriteOffValues().put(wfColumn.getWriteOffFieldKey(), assNum);
            }
        }
    }

    /**
     * Mutates the given collection: any object that passes both the normal and the high condition
     * is moved into the result. The collection's iterator must therefore support remove.
     */
    public static List<WriteOffObject> getMatchedObjAndRemove(AbstractCondtionConfig billOperateConfig,
            Collection<WriteOffObject> objs) {
        List<WriteOffObject> matchedObjs = new ArrayList<>(objs.size());
        Iterator<WriteOffObject> iterator = objs.iterator();
        while (iterator.hasNext()) {
            WriteOffObject writeOffObject = iterator.next();
            if (billOperateConfig.checkCondtion(writeOffObject)
                    && billOperateConfig.checkHighCondtion(writeOffObject)) {
                matchedObjs.add(writeOffObject);
                iterator.remove();
            }
        }
        return matchedObjs;
    }

    /**
     * 按匹配规则进行分组
     */
    public static List<WriteOffMatchGroup> groupByMatchRule(WriteOffTypeConfig typeConfig,
            WriteOffBillConfig billTypeConfig, SchemeContextConfig schemeContextConfig, SchemeConfig schemeConfig,
            MatchRuleConfig matchRuleConfig, List<WriteOffObject> writeOffObjects, PluginFactory pf) {
        // The scheme context decides single processing, which puts every object into one group; it
        // is also the only overload that attaches the scheme context to each group.
        List<WriteOffMatchGroup> groups = groupByMatchRule(billTypeConfig.getBillAlias(), matchRuleConfig,
                writeOffObjects, schemeContextConfig.isSingle(), pf);
        for (WriteOffMatchGroup matchGroup : groups) {
            matchGroup.setTypeConfig(typeConfig);
            matchGroup.setBillTypeConfig(billTypeConfig);
            matchGroup.setSchemeContextConfig(schemeContextConfig);
            matchGroup.setSchemeConfig(schemeConfig);
        }
        return groups;
    }

    /**
     * 按匹配规则进行分组
     */
    public static List<WriteOffMatchGroup> groupByMatchRule(WriteOffTypeConfig typeConfig,
            WriteOffBillConfig billTypeConfig, SchemeConfig schemeConfig, MatchRuleConfig matchRuleConfig,
            List<WriteOffObject> writeOffObjects, PluginFactory pf) {
        // Single processing is forced off here, so objects are always split by the match rule when
        // one exists for the alias.
        List<WriteOffMatchGroup> groups =
            groupByMatchRule(billTypeConfig.getBillAlias(), matchRuleConfig, writeOffObjects, false, pf);
        for (WriteOffMatchGroup matchGroup : groups) {
            matchGroup.setTypeConfig(typeConfig);
            matchGroup.setBillTypeConfig(billTypeConfig);
            matchGroup.setSchemeConfig(schemeConfig);
        }
        return groups;
    }

    /**
     * Groups come out in the iteration order of a HashMap, not in the order of the input objects.
     */
    private static List<WriteOffMatchGroup> groupByMatchRule(String alias, MatchRuleConfig matchRuleConfig,
            List<WriteOffObject> writeOffObjects, boolean isSingle, PluginFactory pf) {
        List<WriteOffMatchGroup> writeOffMatchGroups = new ArrayList<>(16);

        MatchRelationConfig matchConditionConfig = null;
        if (matchRuleConfig != null) {
            matchConditionConfig = matchRuleConfig.getFristByPromoter(alias);
        }

        // 无匹配条件或单条处理时，全部对象作为一组
        if (matchConditionConfig == null || isSingle) {
            WriteOffMatchGroup writeOffMatchGroup = new WriteOffMatchGroup();
            writeOffMatchGroup.setMatchKeys(new ArrayList<>(0));
            writeOffMatchGroup.addWriteOffObjects(writeOffObjects);
            writeOffMatchGroups.add(writeOffMatchGroup);
            return writeOffMatchGroups;
        }

        // 按匹配字段分组
        Map<String, WriteOffMatchGroup> writeOffMatchGroupMap = new HashMap<>(16);

        List<MatchConditionConfig> srcFieldList = matchConditionConfig.getMatchConditionConfigs();
        for (WriteOffObject writeOffObject : writeOffObjects) {
            // 获取分组key
            List<Object> matchKeys = new ArrayList<>(16);
            // 判断是否有符合匹配字段取值为空的数据，存在的话直接丢弃
            GroupKeyResponse groupKeyResponse = getGroupKey(writeOffObject, srcFieldList, matchKeys, matchRuleConfig,
                pf);
            if (groupKeyResponse == null) {
                continue;
            }
            String groupKey = groupKeyResponse.getGroupKey();

            if (!writeOffMatchGroupMap.containsKey(groupKey)) {
                WriteOffMatchGroup writeOffMatchGroup = new WriteOffMatchGroup();
                // Only the first object that creates the group supplies the stored match keys;
                // later members with the same key are assumed to hold equal values.
                writeOffMatchGroup.setMatchKeys(matchKeys);
                writeOffMatchGroup.setGroupKey(groupKey);
                writeOffMatchGroup.addWriteOffObjects(new ArrayList<>());
                writeOffMatchGroupMap.put(groupKey, writeOffMatchGroup);
            }

            WriteOffMatchGroup writeOffMatchGroup = writeOffMatchGroupMap.get(groupKey);
            // 将对象加入到对应组中
            writeOffMatchGroup.getWriteOffObjects().add(writeOffObject);
        }
        writeOffMatchGroups = new ArrayList<>(writeOffMatchGroupMap.values());
        return writeOffMatchGroups;
    }

    /**
     * Fills params with each field's value and returns a key built from those values, each
     * followed by "#@#". Example: a base-data field with primary key 1001 and a text field "A"
     * give "1001#@#A#@#".
     */
    private static GroupKeyResponse getGroupKey(WriteOffObject writeOffObject,
            List<MatchConditionConfig> srcFieldList, List<Object> params, MatchRuleConfig matchRuleConfig,
            PluginFactory pf) {
        StringBuilder builder = new StringBuilder();
        GroupKeyResponse response = new GroupKeyResponse();
        // 解决AP条件处理，因为存的是字符串
        BillEntityType dataEntityType =
            (BillEntityType)MetadataServiceHelper.getDataEntityType(writeOffObject.getWriteOffBillEntityName());

        for (MatchConditionConfig fieldConfig : srcFieldList) {

            Object fieldValue = getFieldValue(fieldConfig, writeOffObject.getWriteOffObjectBase());
            String field = fieldConfig.getSrcBillFieldKey();
            if (!fieldConfig.getEmptyEqual() && fieldConfig.checkEmptyValue(fieldValue)) {
                return null;
            }

            // For the AP finance bill the source bill and entry id fields are read as strings, so
            // they are parsed to Long for the match keys, with an empty string mapped to 0L. The
            // group key still uses the raw string.
            boolean isApField = "ap_finapbill".equals(dataEntityType.getName()) && fieldValue != null
                && ("detailentry.e_sourcebillid".equals(field) || "detailentry.e_sourcebillentryid".equals(field));
            if (isApField) {
                if (StringUtils.isEmpty((String)fieldValue)) {
                    params.add(0L);
                } else {
                    params.add(Long.parseLong((String)fieldValue));
                }
            } else {
                params.add(fieldValue);
            }
            if (fieldValue instanceof DynamicObject) {
                // Base-data values contribute their primary key, so two objects that point to the
                // same record fall into the same group.
                builder.append(((DynamicObject)fieldValue).getPkValue()).append("#@#");
            } else if (fieldValue instanceof Object[]) {
                // 多值字段取各元素主键
                List<Object> collect =
                    Arrays.stream(((Object[])fieldValue)).map(n -> (n instanceof DynamicObject) ? ((DynamicObject)n).getPkValue() : n)
                        .collect(Collectors.toList());
                builder.append(collect).append("#@#");
            } else {
                builder.append(fieldValue).append("#@#");
            }

        }

        // Plugin match values are appended to both the params and the key with no separator, and
        // each plugin's match name is recorded on the response.
        List<MatchPluginResult> responses = pf.createMatchPluginProxy(writeOffObject.getTypeConfig(), matchRuleConfig)
            .matchCondition(writeOffObject);
        if (CollectionUtils.isNotEmpty(responses)) {
            for (MatchPluginResult plugin : responses) {
                params.add(plugin.getMatchValue());
                builder.append(plugin.getMatchValue());
                response.addPluginConditionName(plugin.getMatchName());
            }
        }
        response.setGroupKey(builder.toString());
        return response;
    }

    /**
     * Reads the source bill field from the object. For properties that MatcherUtil marks as
     * master-id based, it reads "<field>.masterid" instead, so that versions of the same master
     * data match.
     */
    private static Object getFieldValue(MatchConditionConfig field, WriteOffObjectBase writeOffObject) {
        Object value = writeOffObject.getValue(field.getSrcBillFieldKey());
        IDataEntityProperty srcPropType = field.getSrcPropType();
        // 多类别基础资料直接返回原值
        if (srcPropType instanceof ItemClassProp) {
            return value;
        }
        // 需要按主数据id匹配的字段，取masterid的值
        if (MatcherUtil.isUseMasterid(srcPropType)) {
            String fieldKey = field.getSrcBillFieldKey() + ".masterid";
            value = writeOffObject.getValue(fieldKey);
        }
        return value;
    }

    /**
     * Returns FALSE when no whole-bill field is configured. Otherwise it returns the object's
     * value for that field cast to Boolean, which can be null.
     */
    public static Boolean isWhole(WriteOffBillConfig billConfig, WriteOffObject writeOffObject) {
        // 判断是否整单核销
        String wholeFieldKey = billConfig.getWholeFieldKey();
        if (StringUtils.isBlank(wholeFieldKey)) {
            return Boolean.FALSE;
        } else {
            return (Boolean)writeOffObject.getWriteOffObjectBase().getValue(wholeFieldKey);
        }
    }
}
