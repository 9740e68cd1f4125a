/*
 * Reads one business entity's rows for manual write-off and packs them into a TableValueSetter for
 * display. The constructor decodes the main-field spec "value@@type" (A entity field, B formula, C
 * plugin). It then works out which entry's id identifies each occupied row, and which extra fields
 * the formula or plugin needs. createTableValueSetter trims the field list, queries the data and
 * calls filterHighCondition to fill billIds/entryIds from the configured range expressions.
 * getTableValueSetter then builds the rows, subtracting the already written-off snapshot amount
 * from the main field. setBillFilters must be called before createTableValueSetter, and
 * billIds/entryIds are only ever added to, so they carry over between calls on one instance.
 */
package kd.mpscmm.mscommon.writeoff.form.manual;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.FunctionManage;
import kd.bos.formula.FormulaEngine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.context.WFSnapshotContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;
import kd.mpscmm.mscommon.writeoff.common.util.WfManualUtil;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

import org.apache.commons.collections.CollectionUtils;

/**
 * 手工核销取数公共处理类
 */
public class WfManualDataReader {

    /**
     * 单据标识
     */
    private String entityNumber;
    /**
     * 核销主字段
     */
    private String wfMainField;

    /**
     * 占用主字段
     */
    private String mainEntryId;
    /**
     * 占用筛选条件
     */
    private String wfCfgFilter;
    /**
     * Second range-condition JSON; the constructor copies it into wfCfgFilters alongside
     * wfCfgFilter when non-empty.
     */
    private String wfCfgCFilter;

    /**
     * 占用筛选条件
     */
    private List<String> wfCfgFilters = new ArrayList<String>(16);
    /**
     * 当前分录标识
     */
    private String curEntryKey;
    /**
     * 核销主字段类型：A:实体字段,B:公式,C:开发插件
     */
    private String mainType;

    /**
     * Variables read by the B formula or declared by the C plugin; getSelectFieldStr adds them to
     * the query so getFormulaValue can read them from each row.
     */
    private Set<String> formulafields = new HashSet<String>(8);

    /**
     * Extra query filters from setBillFilters; getFilters passes null instead of an empty array
     * when there are none.
     */
    private List<QFilter> billFilters = new ArrayList<QFilter>(16);

    /**
     * Entry ids that passed every range expression; null means no range filtering was done, so
     * getTableValueSetter accepts every entry id.
     */
    private Set<Object> entryIds = null;

    /**
     * Same as entryIds but for bill ids, used when the occupied data is the bill header.
     */
    private Set<Object> billIds = null;

    /**
     * wfMainField 为公式时用
     */
    private String mainFieldExpression;

    /**
     * First segment of mainEntryId, or entityNumber when that segment is "id"; removeOtherField
     * keeps only header fields and fields of this entry.
     */
    private String mainEntryKey;

    /**
     * wfMainField 为插件类型时用
     */
    private IWriteOffMainFieldCalPlugin mainFieldCal;

    public WfManualDataReader(String entityNumber, String wfMainField, String wfCfgFilter, String wfCfgCFilter,
        String curEntryKey, String writeOffTypeEntyId) {
        this.entityNumber = entityNumber;
        this.wfCfgFilter = wfCfgFilter;
        this.wfCfgCFilter = wfCfgCFilter;
        this.curEntryKey = curEntryKey;
        if (StringUtils.isNotEmpty(wfMainField)) {
            String[] split = wfMainField.split("@@");
            this.wfMainField = split[0];
            this.mainType = split[1];
            // writeOffTypeEntyId must parse as a long here, or Long.valueOf throws.
            if ("C".equals(mainType)) {
                this.mainFieldCal = WfPluginExtFactory.getWfMainFiledPlugin(split[0], Long.valueOf(writeOffTypeEntyId));
            }
        }
        // Order matters: getEntryKey reads mainType and mainFieldCal, and getEntryName splits the
        // mainEntryId it returns.
        this.mainEntryId = getEntryKey();
        this.mainEntryKey = getEntryName();

        // Later setWfCfgFilter/setWfCfgCFilter calls do not rebuild wfCfgFilters, so range
        // filtering keeps using these constructor values.
        this.addFilter(wfCfgFilter, wfCfgCFilter);
    }

    private void addFilter(String... filters) {
        for (String filter : filters) {
            if (StringUtils.isNotEmpty(filter)) {
                this.wfCfgFilters.add(filter);
            }
        }
    }

    /**
     * 得到占用字段entry标识
     *
     * @return
     */
    private String getEntryKey() {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(this.entityNumber);
        String mainEntry = "";
        // Formula case: the entry is decided by the first variable of the expression alone, so a
        // formula is assumed to read fields of one entry or the header.
        if ("B".equals(mainType)) {
            CRCondition condition =
                (CRCondition)SerializationUtils.fromJsonString(this.wfMainField, CRCondition.class);
            String[] columns = FormulaEngine.extractVariables(condition.getExpression());
            IDataEntityProperty property = dataEntityType.findProperty(columns[0]);
            String entryName = property.getParent().getName();
            if (!dataEntityType.getName().equals(entryName)) {
                mainEntry = entryName + ".id";
            } else {
                mainEntry = "id";
            }

            List<String> fields = Arrays.asList(columns);
            formulafields.addAll(fields);
            //公式字段使用的表达式
            this.mainFieldExpression = condition.getExpression();
        } else if ("C".equals(mainType)) {
            String entry = mainFieldCal.mainFieldEntry();
            // The plugin names the entry it computes for; naming the entity itself means the
            // header, whose id is "id".
            mainEntry = this.entityNumber.equals(entry) ? "id" : entry + ".id";

            Set<String> calFields = WfManualUtil.changeField(mainFieldCal.calNeedFields());
            formulafields.addAll(calFields);
        } else if ("A".equals(mainType)) {
            mainEntry = getEntryKey(dataEntityType, this.wfMainField);
        }
        // With no main-field spec, mainType is null and this returns "".
        return mainEntry;
    }

    public TableValueSetter createTableValueSetter(List<String> selectFields, Map<String, String> billFormFieldMap,
        Map<String, String> wfFieldAssitFieldMap) {
        // Defaults the row cap to 10000.
        return createTableValueSetter(selectFields, billFormFieldMap, wfFieldAssitFieldMap, 10000);
    }

    /**
     * 获取单据数据
     *
     * @param billFormFieldMap   单据下载字段
     * @param wfFieldAssitFieldMap 已核销字段
     * @return
     */
    public TableValueSetter createTableValueSetter(List<String> selectFields, Map<String, String> billFormFieldMap,
        Map<String, String> wfFieldAssitFieldMap, int maxShowSize) {
        //剔除单据ID和分录ID辅助字段
        selectFields.remove("billid");
        // These two aliases are re-added by getSelectFieldStr as "id as billid" and "<entry>.id as
        // billentryid". Note the caller's list is changed in place, here and in removeOtherField.
        selectFields.remove("billentryid");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(this.entityNumber);

        //去掉不属于单据头标识也不属于当前分录的字段
        this.removeOtherField(selectFields, dataEntityType);
        String selectFieldStr = this.getSelectFieldStr(this.entityNumber, selectFields);
        // Nothing left to show after trimming, so an empty setter is returned without querying.
        if (StringUtils.isEmpty(selectFieldStr)) {
            return new TableValueSetter();
        }
        String orderFields = null;
        // 按入账日期升序
        IDataEntityType dataEntity = MetadataServiceHelper.getDataEntityType(this.entityNumber);
        // Rows are ordered by bookdate only when the entity has that property; otherwise the query
        // runs unordered.
        if (dataEntity.getProperties().containsKey("bookdate")) {
            orderFields = "bookdate";
        }

        try (DataSet billDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), this.entityNumber,
            selectFieldStr, this.getFilters(), orderFields)) {
            // Must run before getTableValueSetter, because it fills billIds/entryIds that decide
            // which queried rows are kept.
            this.filterHighCondition(orderFields, maxShowSize);
            return this.getTableValueSetter(selectFields, billDs, billFormFieldMap, wfFieldAssitFieldMap, maxShowSize);
        }
    }

    /**
     * Drops entry fields that do not belong to the occupied entry, and all entry fields when the
     * occupied data is the header. It also drops any field whose property has an empty alias.
     */
    private void removeOtherField(List<String> selectFields, MainEntityType dataEntityType) {
        Iterator<String> iterator = selectFields.iterator();
        while (iterator.hasNext()) {
            String field = iterator.next();
            IDataEntityProperty property = dataEntityType.findProperty(field);
            IDataEntityType parent = property.getParent();
            String entryName = this.mainEntryKey;

            //单据头
            boolean isRemoveField = !this.entityNumber.equals(parent.getName())
                && (this.entityNumber.equals(entryName) || !entryName.equals(parent.getName()));

            //描述
            String alias = property.getAlias();
            isRemoveField = isRemoveField || StringUtils.isEmpty(alias);
            if (isRemoveField) {
                iterator.remove();
            }
        }
    }

    /**
     * Column order is select fields, then the assist fields, then curwfdata if mapped, then
     * billid/billentryid with the entry suffix. Each values array is built in that same order, so
     * the field list and the column list must stay aligned.
     */
    private TableValueSetter getTableValueSetter(List<String> selectFields, DataSet billDs,
        Map<String, String> billFormFieldMap, Map<String, String> wfFieldAssitFieldMap, int maxShowSize) {

        boolean isEntryIdsNull = this.entryIds == null;
        boolean isBillIdsNull = this.billIds == null;

        List<String> fields = new ArrayList<String>(16);
        TableValueSetter vs = new TableValueSetter();
        for (String item : selectFields) {
            vs.addField(billFormFieldMap.get(item));
        }
        fields.addAll(selectFields);
        List<String> formWfFields = new ArrayList<String>(wfFieldAssitFieldMap.keySet());
        fields.addAll(formWfFields);
        for (String item : formWfFields) {
            vs.addField(wfFieldAssitFieldMap.get(item));
        }

        String formulaField = billFormFieldMap.get("curwfdata");
        if (formulaField != null) {
            vs.addField(formulaField);
            fields.add("curwfdata");
        }

        // Bill ids are gathered from a copy so that billDs can still be iterated below; they let
        // WFSnapshotContext preload all snapshot amounts in one call.
        DataSet select = billDs.copy();
        List<Object> billIdList = new ArrayList<Object>(16);
        for (Row row : select) {
            Object billId = row.get("billid");
            billIdList.add(billId);
        }
        //获取核销快照值
        WFSnapshotContext snapShootHolder = new WFSnapshotContext(null);
        snapShootHolder.loadSnapShootMap(billIdList, this.entityNumber);
        // Two extra slots hold the bill id and entry id appended after the field values.
        int valuesSizes = fields.size(); //附加字段的个数
        // Example: curEntryKey "entry1" gives suffix "1", so columns "billid1" and "billentryid1";
        // curEntryKey "entry" gives plain "billid"/"billentryid".
        String suffix = this.curEntryKey.replace("entry", ""); //key后缀
        // 如果suffix为空则为billid, 否则为billid+后缀
        String entryBillId = "billid" + suffix;
        String entryBillEntryId = "billentryid" + suffix;
        vs.addField(entryBillId);
        vs.addField(entryBillEntryId);
        valuesSizes += 2;
        /** 针对业务主字段为分录字段的情况，需对其已核销金额同业务单据对应分录字段值取差值*/
        String mainField = DynamicObjectUtil.getLastKey(this.wfMainField);
        for (Row row : billDs) {
            // The cap counts rows already added, not rows read, so skipped rows do not use it up.
            if(vs.getCount() >= maxShowSize){
                //达到最大值 结束循环
                break;
            }
            Long billId = row.getLong("billid");
            Long billEntryId = row.getLong("billentryid");
            // Each row needs its bill and entry to pass the range check; a null set means no check
            // was run.
            if ((isBillIdsNull || this.billIds.contains(billId)) && (isEntryIdsNull || this.entryIds.contains(billEntryId))) {
                Object[] values = new Object[valuesSizes];
                boolean isSkip = false;
                for (int i = 0; i < fields.size(); i++) {
                    // 业务主字段为分录字段的情况进行快照值取差值
                    if ("C".equals(this.mainType) && StringUtils.equals("curwfdata", fields.get(i))
                        || StringUtils.equals(mainField, fields.get(i))) {
                        BigDecimal snapShotValue = snapShootHolder.getSnapShotValue(this.getSnapFieldKey(), billId, entityNumber,
                                billEntryId, this.getEntrySignName());
                        BigDecimal bigDecimal = this.mainAsstFieldSetVal(fields, row, values, i, snapShotValue);
                        // Nothing left to write off: the whole row is dropped. Example: amount
                        // 100, snapshot 100 gives 0 and skips; snapshot 30 gives 70 and shows. A
                        // negative remainder is still shown.
                        if (BigDecimal.ZERO.compareTo(bigDecimal) == 0) {
                            isSkip = true;
                            break;
                        }
                    } else {
                        this.commonFieldSetVal(fields, row, values, i);
                    }
                }
                if (!isSkip) {
                    values[fields.size()] = billId;
                    values[fields.size() + 1] = billEntryId;
                    vs.addRow(values);
                }
            }
        }
        return vs;
    }

    /**
     * Snapshots are keyed by the plugin class name for C, and by the raw wfMainField string
     * otherwise.
     */
    private String getSnapFieldKey() {
        String snapFieldKey;
        if (this.mainFieldCal == null) {
            snapFieldKey = this.wfMainField;
        } else {
            snapFieldKey = this.mainFieldCal.getClass().getName();
        }
        return snapFieldKey;
    }

    private void commonFieldSetVal(List<String> fields, Row row, Object[] values, int i) {
        // curwfdata columns outside the main-field branch get the formula or plugin value without
        // snapshot subtraction.
        if (fields.get(i).endsWith("curwfdata")) {//表达式公式取值需要特殊处理一下
            Object result = this.getFormulaValue(row);
            values[i] = result;
        } else {
            values[i] = row.get(fields.get(i));
        }
    }

    /**
     * Writes the remaining amount into values[i] and returns it. A null field or formula value
     * becomes 0, which makes the caller skip the row.
     */
    private BigDecimal mainAsstFieldSetVal(List<String> fields, Row row, Object[] values, int i, BigDecimal snapShotValue) {
        String mainFiled = fields.get(i);
        BigDecimal result = BigDecimal.ZERO;
        if ("curwfdata".equals(mainFiled)) {
            BigDecimal formulaValue = this.getFormulaValue(row);
            result = formulaValue == null ? BigDecimal.ZERO : formulaValue.subtract(snapShotValue);
        } else {
            BigDecimal bigDecimal = row.getBigDecimal(fields.get(i));
            if (bigDecimal != null) {
                result = bigDecimal.subtract(snapShotValue);
            }
        }
        values[i] = result;
        return result;
    }


    /**
     * Returns null when mainType is A or unset. The args map only feeds the B formula, since the C
     * plugin reads the row itself.
     */
    private BigDecimal getFormulaValue(Row row) {
        // 公式字段
        Map<String, Object> args = new HashMap<String, Object>(16);
        for (String field : formulafields) {
            args.put(field, row.get(field));
        }
        if ("C".equals(this.mainType)) {
            return this.mainFieldCal.wfManualmainFieldCal(row);
        } else if ("B".equals(this.mainType)) {
            return (BigDecimal)FormulaEngine.execExcelFormula(this.mainFieldExpression, args);
        }
        return null;
    }

    /**
     * 校验核销范围
     *
     * @param orderFields
     */
    private void filterHighCondition(String orderFields, int maxShowSize) {
        // With no range conditions, billIds/entryIds stay null and every queried row is eligible.
        if (this.wfCfgFilters.isEmpty()) {
            return;
        }
        List<String> expressionList = new ArrayList<String>(16);
        List<String> fields = new ArrayList<String>(16);

        // expression转换
        for (String filter : this.wfCfgFilters) {
            CRCondition condition =
                (CRCondition)SerializationUtils.fromJsonString(filter, CRCondition.class);
            String expression = condition.getExpression();
            if (StringUtils.isNotEmpty(expression)) {
                expressionList.add(expression);
                fields.addAll(getFields(expression));
            }
        }
        // Conditions whose JSON has an empty expression are ignored; if all are empty, nothing is
        // filtered.
        if (CollectionUtils.isEmpty(expressionList)) {
            return;
        }

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(this.entityNumber);
        QFilter[] billfs = this.getFilters();

        String entryKey = this.mainEntryId;

        // The occupied data is the header when mainEntryId equals the primary key name; otherwise
        // the entry id must be loaded so entry rows carry their pk.
        boolean isBillHead = dataEntityType.getPrimaryKey().getName().equals(entryKey);
        if (!isBillHead) {
            // 取分录ID
            fields.add(entryKey);
        }
        // Only maxShowSize * 2 bill ids are checked. Once a set is created, rows of bills beyond
        // that count never enter it and are excluded from display.
        List<Object> ids =
            QueryServiceHelper.queryPrimaryKeys(this.entityNumber, billfs, orderFields, maxShowSize * 2);
        // Loads just the expression variables (and the entry id) for those bills rather than the
        // full entity.
        DynamicObjectType subDataEntityType = EntityMetadataCache.getSubDataEntityType(this.entityNumber, fields);
        DynamicObject[] billDycs =
            BusinessDataReader.load(ids.toArray(new Object[0]), subDataEntityType, Boolean.TRUE);
        for (DynamicObject billDyc : billDycs) {
            if (isBillHead) {
                if (this.billIds == null) {
                    this.billIds = new HashSet<Object>(16);
                }

                boolean checkPass = this.checkHighConditions(dataEntityType.getName(),
                    (MainEntityType)subDataEntityType, expressionList, billDyc);
                if (checkPass) {
                    this.billIds.add(billDyc.getPkValue());
                }
            } else {
                // 有分录
                if (this.entryIds == null) {
                    this.entryIds = new HashSet<Object>(16);
                }
                // Strips ".id" to get the entry collection name, e.g. "billentry.id" becomes
                // "billentry".
                entryKey = entryKey.replace(".id", "");
                for (DynamicObject entryDyc : billDyc.getDynamicObjectCollection(entryKey)) {

                    boolean checkPass = this.checkHighConditions(entryKey, (MainEntityType)subDataEntityType,
                        expressionList, entryDyc);
                    if (checkPass) {
                        this.entryIds.add(entryDyc.getPkValue());
                    }
                }
            }
        }
    }

    /**
     * 得到公式中字段
     *
     * @param wfRuleExpr
     * @return
     */
    private List<String> getFields(String wfRuleExpr) {
        // Returns a mutable copy so the result can be added to like any list.
        String[] varFields = FormulaEngine.extractVariables(wfRuleExpr);
        List<String> fields = Arrays.asList(varFields);
        return new ArrayList<String>(fields);
    }

    /**
     * 得到占用字段entry标识
     *
     * @param dataEntityType
     * @param fieldName
     * @return
     */
    private String getEntryKey(MainEntityType dataEntityType, String fieldName) {
        // A null field name or a field without a dot maps to the header's primary key;
        // "billentry.amount" maps to "billentry.id".
        String entryId = null;
        if (fieldName != null) {
            int lastPointIndex = fieldName.lastIndexOf(".");
            if (lastPointIndex == -1) {
                // 单据头上的字段
                entryId = dataEntityType.getPrimaryKey().getName();
            } else {
                // 没有 单据头 前缀, 去掉最后的字段, 加上id
                entryId = fieldName.substring(0, lastPointIndex) + ".id";
            }
        } else {
            entryId = dataEntityType.getPrimaryKey().getName();
        }
        return entryId;
    }

    /**
     * 得到查询字段
     *
     * @param entityNumber
     * @param formFields
     * @return
     */
    private String getSelectFieldStr(String entityNumber, List<String> formFields) {
        // An empty list yields "", which createTableValueSetter treats as nothing to query.
        if (formFields.size() < 1) {
            return "";
        } else {
            Set<String> set = new HashSet<String>(16);
            set.addAll(formFields);
            // A set removes duplicates where a form field is also a formula variable.
            set.addAll(formulafields);
            StringBuilder selectFieldSb = WfManualUtil.addFormFields(set, entityNumber);
            // 单据id
            selectFieldSb.append("id");
            selectFieldSb.append(" as ");
            selectFieldSb.append("billid");

            // When the occupied data is the header, mainEntryId is the header key, so billentryid
            // repeats the bill id.
            if (StringUtils.isNotEmpty(this.mainEntryId)) {
                // 分录id
                selectFieldSb.append(",");
                String entryIdKey = this.mainEntryId;
                selectFieldSb.append(entryIdKey);
                selectFieldSb.append(" as ");
                selectFieldSb.append("billentryid");
            }

            return selectFieldSb.toString();
        }
    }

    /**
     * 得到占用数据标识
     *
     * @return
     */
    private String getEntryName() {
        // Example: "billentry.id" gives "billentry"; "id" gives entityNumber.
        String[] spit = this.mainEntryId.split("\\.");
        String entryName = spit[0];
        return "id".equals(entryName) ? this.entityNumber : entryName;
    }

    /**
     * 得到占用数据签字名称标识
     *
     * @return
     */
    private String getEntrySignName() {
        // Same split as getEntryName, but the header case gives a single space; this is the entry
        // sign passed to the snapshot lookup.
        String[] spit = this.mainEntryId.split("\\.");
        String entryName = spit[0];
        return "id".equals(entryName) ? " " : entryName;
    }

    private QFilter[] getFilters() {
        QFilter[] billfs = null;
        if (this.billFilters.size() > 0) {
            billfs = this.billFilters.toArray(new QFilter[0]);
        }
        return billfs;
    }

    /**
     * Replaces the list rather than appending; it has effect only if called before
     * createTableValueSetter.
     */
    public void setBillFilters(List<QFilter> billFilters) {
        this.billFilters = billFilters;
    }

    /**
     * 过滤范围
     *
     * @param entry
     * @param type
     * @param preCondition
     * @param dynamicObject
     * @return
     */
    private boolean checkHighCondition(String entry, MainEntityType type, String preCondition,
        DynamicObject dynamicObject) {
        // Evaluates one expression against a single header or entry object bound to the given
        // entry name; the result is cast to Boolean.
        RowDataModel rowDataModel = new RowDataModel(entry, type);
        ExpressionParameter preConditionParam = new ExpressionParameter(preCondition, rowDataModel);
        preConditionParam.setFcunLib(FunctionManage.get());
        preConditionParam.setActiveRow(dynamicObject);
        return (Boolean)CalcExprParser.getExpressionValue(preConditionParam);
    }

    private boolean checkHighConditions(String entry, MainEntityType type, List<String> preConditions,
        DynamicObject dynamicObject) {
        // Logical AND over all expressions, stopping at the first false; an empty list passes.
        for (String preConditon : preConditions) {
            if (!this.checkHighCondition(entry, type, preConditon, dynamicObject)) {
                return false;
            }
        }
        return true;
    }

    public String getMainEntryKey() {
        return this.mainEntryKey;
    }

    /**
     * Changes which fields removeOtherField keeps, but mainEntryId, which drives the query and
     * range checks, stays as computed in the constructor.
     */
    public void setMainEntryKey(String mainEntryKey) {
        this.mainEntryKey = mainEntryKey;
    }

    public IWriteOffMainFieldCalPlugin getMainFieldCal() {
        return this.mainFieldCal;
    }

    /**
     * Affects getSnapFieldKey and getFormulaValue only; the entry key and formula fields were
     * derived from the constructor's plugin.
     */
    public void setMainFieldCal(IWriteOffMainFieldCalPlugin mainFieldCal) {
        this.mainFieldCal = mainFieldCal;
    }

    public String getWfCfgFilter() {
        return this.wfCfgFilter;
    }

    public void setWfCfgFilter(String wfCfgFilter) {
        this.wfCfgFilter = wfCfgFilter;
    }

    public String getWfCfgCFilter() {
        return this.wfCfgCFilter;
    }

    public void setWfCfgCFilter(String wfCfgCFilter) {
        this.wfCfgCFilter = wfCfgCFilter;
    }

}
