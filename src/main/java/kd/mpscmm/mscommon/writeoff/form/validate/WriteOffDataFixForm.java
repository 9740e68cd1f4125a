/*
 * Compares, for each entry of a chosen stock bill type, the written-off quantities stored on the
 * bill with the totals summed from the matching write-off record entity, and can rewrite the bill
 * quantities to match those totals. Choosing a write-off type stores field paths, the record
 * entity, id keys and the bill entity in the model, and every later query reads them back, so the
 * type must be set before querying, fixing or generating SQL. Bill entries are read in batches
 * ordered by entry id and left-joined with grouped record totals. Fix actions run only after a
 * confirm dialog and write through batch SQL on the SCM route; genSql only builds UPDATE text from
 * grid values. Results are shown as text in a modal bos_multitext form.
 */
package kd.mpscmm.mscommon.writeoff.form.validate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.LinkQueryPkId;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserService;

/**
 * 检查单据与记录的核销数量是否一致
 */
public class WriteOffDataFixForm extends AbstractFormPlugin implements HyperLinkClickListener {
    /**
     * Logs the bill and entry ids and filters handled by the query and fix paths.
     */
    protected static final Log logger = LogFactory.getLog(WriteOffDataFixForm.class);
    /**
     * 委外核销记录（sm_wfrecord）
     */
    private static final String SM_WFRECORD = "A";
    /**
     * 应收核销记录（ar_verifyrecord）
     */
    private static final String AR_VERIFYRECORD = "B";
    /**
     * 采购核销记录（cal_purwfrecord）
     */
    private static final String CAL_PURWFRECORD = "C";

    /**
     * 销售核销记录（cal_salwfrecord）
     */
    private static final String CAL_SALWFRECORD = "D";

    /**
     * 查询字段对应的key暂存
     */
    private static final String[] QUERY_FIELDS = new String[]{"wfqtykey", "wfbaseqtykey", "unwfqtykey",
            "unwfbaseqtykey"};

    /**
     * Hyperlink clicks on the result grid go to hyperLinkClick, and the four toolbar keys go to
     * click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AbstractGrid grid = this.getControl("entryentity");
        grid.addHyperClickListener(this);
        addClickListeners("query", "gensql", "datafix", "rowdatafix");
    }

    /**
     * Only the write-off type field reacts; changes to any other field are ignored here.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
            case "writeofftype":
                changeWriteOffType(e);
                break;
            default:
                break;
        }
    }

    /**
     * 核销类型变更处理
     */
    private void changeWriteOffType(PropertyChangedArgs e) {
        // Takes the first change set only; the value is compared with the codes "A" to "D", and
        // any other value leaves the key fields as they were and billentity null.
        Object newValue = e.getChangeSet()[0].getNewValue();
        IDataModel model = this.getModel();
        // Stays null when the type matches no branch, which disables the bill filter grid further
        // down.
        String billentity = null;
        // For this type the record's bill and entry ids and quantities are read from the record's
        // "entry" rows, and the bill side uses the entrust quantity fields.
        if (SM_WFRECORD.equals(newValue)) {
            model.setValue("wfqtykey", "billentry.entrustverifyqty");
            model.setValue("wfbaseqtykey", "billentry.entrustverifybaseqty");
            model.setValue("unwfqtykey", "billentry.entrustunverifyqty");
            model.setValue("unwfbaseqtykey", "billentry.entrustunverifybaseqty");
            model.setValue("writeoffrecordentity", "sm_wfrecord");
            model.setValue("billidkey", "entry.billid");
            model.setValue("entryidkey", "entry.billentryid");
            model.setValue("verifyqtykey", "entry.verifyqty");
            model.setValue("verifybaseqtykey", "entry.qty");
            billentity = "im_saloutbill";
        } else if (AR_VERIFYRECORD.equals(newValue)) {
            model.setValue("wfqtykey", "billentry.verifyqty");
            model.setValue("wfbaseqtykey", "billentry.verifybaseqty");
            model.setValue("unwfqtykey", "billentry.unverifyqty");
            model.setValue("unwfbaseqtykey", "billentry.unverifybaseqty");
            model.setValue("writeoffrecordentity", "ar_verifyrecord");
            model.setValue("billidkey", "billid");
            model.setValue("entryidkey", "billentryid");
            model.setValue("verifyqtykey", "verifyqty");
            model.setValue("verifybaseqtykey", "verifybaseqty");
            billentity = "im_saloutbill";
        } else if (CAL_PURWFRECORD.equals(newValue)) {
            model.setValue("wfqtykey", "billentry.verifyqty");
            model.setValue("wfbaseqtykey", "billentry.verifybaseqty");
            model.setValue("unwfqtykey", "billentry.unverifyqty");
            model.setValue("unwfbaseqtykey", "billentry.unverifybaseqty");
            model.setValue("writeoffrecordentity", "cal_purwfrecord");
            model.setValue("billidkey", "billid");
            model.setValue("entryidkey", "billentryid");
            model.setValue("verifyqtykey", "verifyqty");
            model.setValue("verifybaseqtykey", "verifybaseqty");
            billentity = "im_purinbill";
        } else if (CAL_SALWFRECORD.equals(newValue)) {
            model.setValue("wfqtykey", "billentry.verifyqty");
            model.setValue("wfbaseqtykey", "billentry.verifybaseqty");
            model.setValue("unwfqtykey", "billentry.unverifyqty");
            model.setValue("unwfbaseqtykey", "billentry.unverifybaseqty");
            model.setValue("writeoffrecordentity", "cal_salwfrecord");
            model.setValue("billidkey", "billid");
            model.setValue("entryidkey", "billentryid");
            model.setValue("verifyqtykey", "verifyqty");
            model.setValue("verifybaseqtykey", "verifybaseqty");
            billentity = "im_saloutbill";
        }

        // The bill main-entity object set here is read back through its "number" as the bill
        // entity name by querying, fixing, SQL generation and bill display.
        model.setValue("billobj", BusinessDataServiceHelper.loadSingleFromCache("bos_billmainentity",
                new QFilter("number", "=", billentity).toArray()));

        FilterGrid filterGrid = this.getView().getControl("billobjfilter");
        // Clears the condition so a filter built for the previous bill type is not applied to the
        // new one.
        filterGrid.SetValue(new FilterCondition());

        // 初始化过滤字段信息
        if (billentity != null) {
            // Filter columns come from the bill's metadata, so the user filters on fields of the
            // bill itself.
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billentity);
            EntityTypeUtil helper = new EntityTypeUtil();
            List<Map<String, Object>> cols1 = helper.getFilterColumns(mainEntityType, false);
            filterGrid.setEntityNumber(mainEntityType.getName());
            filterGrid.setFilterColumns(cols1);
            this.getView().setEnable(Boolean.TRUE, new String[]{"billobjfilter"});
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[]{"billobjfilter"});
        }
        // Refreshes the filter grid so the new columns and enabled state reach the client.
        this.getView().updateView("billobjfilter");
    }

    /**
     * Dispatches toolbar clicks by control key; any other key is ignored.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "query":
                queryData();
                break;
            case "rowdatafix":
                dataFixByRow();
                break;
            case "datafix":
                dataFixByFilter();
                break;
            case "gensql":
                genSql();
                break;
            default:
                break;
        }
    }

    /**
     * 修复选中行的数据
     */
    private void dataFixByRow() {
        // Checks the selection before asking; the fix itself runs in dataFixByRowCloseCallBack
        // once the user confirms.
        EntryGrid grid = this.getControl("entryentity");
        int[] selectRowIdex = grid.getSelectRows();
        if (selectRowIdex == null || selectRowIdex.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择一条数据。", "plsselectone",
                    "mpscmm-mscommon-writeoff"));
        }
        // The callback id passed here must match a case in confirmCallBack, otherwise the
        // confirmation does nothing.
        this.getView().showConfirm(ResManager.loadKDString("是否修复选中的{0}条数据？", "isfixselectdata",
                        "mpscmm-mscommon-writeoff", selectRowIdex.length), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("dataFixByRow", this));
    }

    /**
     * 修复所有数据
     */
    private void dataFixByFilter() {
        // The filter is built here only to show its text in the prompt, and it throws before the
        // prompt if no usable condition is configured; the callback builds it again.
        QFilter billFilter = getBillFilter();
        this.getView().showConfirm(
                ResManager.loadKDString("是否修复符合过滤条件【{0}】的全部数据？", "isfixfilterdata",
                        "mpscmm-mscommon-writeoff", String.valueOf(billFilter)), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("dataFixByFilter", this));

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Only a Yes answer continues; Cancel or closing the box does nothing.
        if (MessageBoxResult.Yes == e.getResult()) {
            String callBackId = e.getCallBackId();
            switch (callBackId) {
                case "dataFixByRow":
                    dataFixByRowCloseCallBack();
                    break;
                case "dataFixByFilter":
                    dataFixByFilterCloseCallBack();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 选中行修复弹框回调
     */
    private void dataFixByRowCloseCallBack() {
        // The selection is read again because the callback is a separate request and the grid may
        // have changed.
        EntryGrid grid = this.getControl("entryentity");
        Set<Long> billIds = new HashSet<>(16);
        Set<Long> entryIds = new HashSet<>(16);
        int[] selectRowIdex = grid.getSelectRows();
        if (selectRowIdex == null || selectRowIdex.length == 0) {
            throw new KDBizException("please select row.");
        }
        // Sets remove duplicate bill ids when several entries of one bill are selected; billid and
        // entryid grid values are cast to Long.
        for (int i : selectRowIdex) {
            billIds.add((Long) getModel().getValue("billid", i));
            entryIds.add((Long) getModel().getValue("entryid", i));
        }
        // Logs the ids before the fix so the changed entries can be traced.
        logger.info("修复选中的单据ids：" + billIds + "，分录ids：" + entryIds);
        // 数据处理
        List<String> fixDataByDataSet = fixDataByDataSet(this.getDataResults(billIds, entryIds));
        // 结果展示
        showFixInfo(fixDataByDataSet);
    }

    /**
     * 按过滤条件批量修复数据弹框回调
     */
    private void dataFixByFilterCloseCallBack() {
        // Collects fix messages across all batches so they are shown once at the end.
        List<String> fixDataByDataSet = new ArrayList<>(16);
        QFilter billFilter = getBillFilter();
        String billentity = ((DynamicObject) this.getValue("billobj")).getString("number");
        // Paging key: each pass asks for entries with an id above the last one seen, ordered by
        // entry id and limited to 10000 rows. Example: if the first pass returns ids up to 10000,
        // the next pass starts above 10000.
        Long lastEntryId = 0L;
        while (true) {
            Set<Long> billIds = new HashSet<>(16);
            Set<Long> entryIds = new HashSet<>(16);
            QFilter filter = new QFilter("billentry.id", ">", lastEntryId).and(billFilter);
            DataSet billObjs = QueryServiceHelper.queryDataSet("WriteOffDataFixForm.queryBillIds",
                    billentity, "id, billentry.id as entryid", filter.toArray(), "billentry.id", 10000);
            logger.info("修复单据：" + billentity + "，过滤条件：" + billFilter);

            // 获取主子对象id
            for (Row billRow : billObjs) {
                // The last row sets lastEntryId to the largest id of the batch, because rows
                // arrive ordered by billentry.id.
                Long billId = billRow.getLong("id");
                billIds.add(billId);
                Long entryId = billRow.getLong("entryid");
                entryIds.add(entryId);
                lastEntryId = entryId;
            }

            // 处理数据
            if (billIds.isEmpty() || entryIds.isEmpty()) {
                // An empty batch means every matching entry has been visited; this is the loop's
                // only exit.
                break;
            }
            // Each batch is compared and updated on its own, so earlier batches stay written even
            // if a later batch fails.
            List<String> fixDatas = fixDataByDataSet(getDataResults(billIds, entryIds));
            fixDataByDataSet.addAll(fixDatas);
        }

        // 结果展示
        showFixInfo(fixDataByDataSet);
    }

    /**
     * 加载数据到列表序时簿行上
     */
    private void queryData() {
        // Existing rows are removed first so a new query replaces the grid instead of appending to
        // it.
        getModel().deleteEntryData("entryentity");
        TableValueSetter vs = queryDataForBatch();
        ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("entryentity", vs);
        this.getView().updateView("entryentity");
    }

    /**
     * 批量查询数据
     */
    private TableValueSetter queryDataForBatch() {
        TableValueSetter vs = new TableValueSetter(new String[]{});
        QFilter billFilter = getBillFilter();
        String billentity = ((DynamicObject) this.getValue("billobj")).getString("number");
        // Uses the same id-ordered paging as the batch fix.
        Long lastEntryId = 0L;
        while (true) {
            Set<Long> billIds = new HashSet<>(16);
            Set<Long> entryIds = new HashSet<>(16);
            QFilter filter = new QFilter("billentry.id", ">", lastEntryId).and(billFilter);
            logger.info("查询数据：" + filter);
            DataSet billObjs = QueryServiceHelper.queryDataSet("WriteOffDataFixForm.queryBillIds",
                    billentity, "id, billentry.id as entryid", filter.toArray(), "billentry.id", 10000);

            for (Row billRow : billObjs) {
                Long billId = billRow.getLong("id");
                billIds.add(billId);
                Long entryId = billRow.getLong("entryid");
                entryIds.add(entryId);
                lastEntryId = entryId;
            }
            if (billIds.isEmpty() || entryIds.isEmpty()) {
                break;
            }
            DataSet resultDataSet = getDataResults(billIds, entryIds);
            // Keeps only rows where the bill's written-off quantity differs from the summed record
            // quantity.
            boolean onlyDiff = (boolean) this.getValue("onlydiff");
            if (onlyDiff) {
                resultDataSet = resultDataSet.filter("wfqty <> verifyqty");
            }
            // Keeps only rows whose absolute base quantity is below the absolute written-off base
            // quantity from records. Example: baseqty 10 and verifybaseqty 12 gives 10 - 12 < 0,
            // so the row is kept.
            boolean filerover = (boolean) this.getValue("filerover");
            if (filerover) {
                resultDataSet = resultDataSet.filter("Abs(baseqty) - Abs(verifybaseqty) < 0");
            }
            // 加载数据
            for (Row row : resultDataSet) {
                // After the left join, verifyqty is null for entries that have no write-off
                // record.
                BigDecimal wfQty = row.getBigDecimal("wfqty");
                BigDecimal verifyqty = row.getBigDecimal("verifyqty");

                // 无核销记录且单据已核销数量为0时不算差异
                if (onlyDiff && verifyqty == null && BigDecimal.ZERO.compareTo(wfQty) == 0) {
                    continue;
                }

                // Grid columns are filled from the joined row; the record totals go to verifyqty
                // and baseverifyqty, and the entry id comes from "billentry.id".
                vs.addField("billno", row.get("billno"));
                vs.addField("billid", row.get("id"));
                vs.addField("entryseq", row.get("seq"));
                vs.addField("entryid", row.get("billentry.id"));
                vs.addField("qty", row.get("qty"));
                vs.addField("baseqty", row.get("baseqty"));
                vs.addField("wfqty", wfQty);
                vs.addField("wfbaseqty", row.get("wfbaseqty"));
                vs.addField("unwfqty", row.get("unwfqty"));
                vs.addField("unwfbaseqty", row.get("unwfbaseqty"));
                vs.addField("verifyqty", verifyqty);
                vs.addField("baseverifyqty", row.get("verifybaseqty"));
                // Once more than 50000 rows are loaded the result set is closed and returned at
                // once, so later batches are not queried.
                if (vs.getCount() > 50000) {
                    logger.info("仅展示前50000数据");
                    resultDataSet.close();
                    return vs;
                }
            }
        }
        // Reached when a pass returns no entries.
        return vs;
    }

    /**
     * 生成选中行的修复sql语句并展示
     */
    private void genSql() {
        // The bill entity's metadata resolves the database table and column for each of the four
        // quantity fields.
        String tableName = ((DynamicObject) this.getValue("billobj")).getString("number");
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(tableName);
        String[] fieldKeys = QUERY_FIELDS;
        Map<String, List<IDataEntityProperty>> tableToProps = new HashMap<>(16);
        Map<String, String> dbFieldToField = new HashMap<>(16);
        for (String fieldKey : fieldKeys) {
            // The configured path is split on dots and its last part is the property name;
            // "billentry.verifyqty" gives "verifyqty".
            String[] split = ((String) this.getModel().getValue(fieldKey)).split("\\.");
            String propKey = split[split.length - 1];
            IDataEntityProperty prop = entityType.findProperty(propKey);
            // Columns are grouped by physical table, with the table group appended as "_group"
            // when the property is stored in a split table, so one UPDATE is built per table.
            String tableAlias = prop.getParent().getAlias();
            String tableGroup = prop.getTableGroup();
            if (StringUtils.isNotEmpty(tableGroup)) {
                tableAlias = tableAlias + "_" + tableGroup;
            }
            mapGetListValue(tableToProps, tableAlias).add(prop);
            // Maps the database column to the grid field, e.g. "wfqtykey" becomes "wfqty", which
            // getFieldValue uses to compute the value.
            dbFieldToField.put(prop.getAlias(), fieldKey.replace("key", ""));
        }
        EntryGrid grid = this.getControl("entryentity");
        int[] selectRowIdex = grid.getSelectRows();
        List<String> sqls = new ArrayList<>(selectRowIdex.length);
        for (Map.Entry<String, List<IDataEntityProperty>> tableInfos : tableToProps.entrySet()) {
            List<IDataEntityProperty> props = tableInfos.getValue();
            StringBuilder str = new StringBuilder();
            // Builds a template such as "update T set c1 = %s,c2 = %s where fentryid = %s;", with
            // the placeholders in property order followed by the entry id.
            str.append("update ").append(tableInfos.getKey()).append(" set ");
            boolean isBegin = true;
            for (IDataEntityProperty prop : props) {
                if (!isBegin) {
                    str.append(",");
                }
                str.append(prop.getAlias()).append(" = %s");
                if (isBegin) {
                    isBegin = false;
                }
            }
            str.append(" where fentryid = %s;");

            String sqlTemplate = str.toString();

            // One statement per selected row and table, with values in the same order as the
            // template's placeholders and the entry id last.
            for (int i : selectRowIdex) {
                Object[] sqlValue = new Object[props.size() + 1];
                int j = 0;
                for (IDataEntityProperty prop : props) {
                    sqlValue[j] = getFieldValue(dbFieldToField.get(prop.getAlias()), i);
                    j++;
                }
                sqlValue[j] = this.getModel().getValue("entryid", i);
                sqls.add(String.format(sqlTemplate, sqlValue));
            }
        }

        // The statements are only shown to the user; this method does not run them.
        FormShowParameter textShow = new FormShowParameter();
        textShow.setFormId("bos_multitext");
        textShow.getCustomParams().put("params", sqls);
        textShow.setCaption("Fix SQL");
        textShow.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(textShow);
    }

    /**
     * Returns the list stored under the key, first creating an empty list and storing it in the
     * map when none is present.
     */
    public static <T, A> List<T> mapGetListValue(Map<A, List<T>> map, A key) {
        List<T> value = map.get(key);
        if (value == null) {
            value = new ArrayList<>(16);
            map.put(key, value);
        }
        return value;
    }

    /**
     * Target values come from the record totals in the grid row: unwfqty = qty - verifyqty, so qty
     * 10 and verifyqty 4 give "6". Any other key gives "0". stripTrailingZeros with toPlainString
     * turns 6.000 into "6" without exponent notation.
     */
    private Object getFieldValue(String key, int i) {
        BigDecimal value = BigDecimal.ZERO;
        if ("unwfqty".equals(key)) {
            value = ((BigDecimal) getModel().getValue("qty", i))
                    .subtract((BigDecimal) getModel().getValue("verifyqty", i));
        } else if ("unwfbaseqty".equals(key)) {
            value = ((BigDecimal) getModel().getValue("baseqty", i))
                    .subtract((BigDecimal) getModel().getValue("baseverifyqty", i));
        } else if ("wfqty".equals(key)) {
            value = ((BigDecimal) getModel().getValue("verifyqty", i));
        } else if ("wfbaseqty".equals(key)) {
            value = (BigDecimal) getModel().getValue("baseverifyqty", i);
        }
        return value.stripTrailingZeros().toPlainString();
    }

    /**
     * 单元格超链接
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        // The bill number opens the bill, and the record base quantity opens the matching
        // write-off records; other columns do nothing.
        String fieldName = e.getFieldName();
        if ("billno".equals(fieldName)) {
            showBillInfo(e.getRowIndex());
        } else if ("baseverifyqty".equals(fieldName)) {
            showRecordListInfo(e.getRowIndex());
        }
    }

    /**
     * 查看单据详情
     */
    private void showBillInfo(int rowIndex) {

        // Opens the bill read-only in a new main tab by the row's bill id.
        Object billid = getModel().getValue("billid", rowIndex);
        String billentity = ((DynamicObject) getValue("billobj")).getString("number");
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(billentity);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setPkId(billid);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }

    /**
     * 查看分录对应的核销记录
     */
    private void showRecordListInfo(int i) {
        // Record entity and entry id key come from the values set when the write-off type was
        // chosen; getStrValue throws if either is empty.
        String recordEntity = this.getStrValue("writeoffrecordentity");
        String entryIdKey = this.getStrValue("entryidkey");
        Object entryId = this.getModel().getValue("entryid", i);
        QFilter entryFilter = null;
        // For types "B" and "D" the filter also matches records whose entry rows carry the bill
        // entry id in entry.e_billentryid.
        if (AR_VERIFYRECORD.equals(this.getStrValue("writeofftype"))
                || CAL_SALWFRECORD.equals(this.getStrValue("writeofftype"))) {
            entryFilter = new QFilter(entryIdKey, "=", entryId)
                    .or("entry.e_billentryid", "=", entryId);
        } else {
            entryFilter = new QFilter(entryIdKey, "=", entryId);
        }
        ListShowParameter baseDataListParam = getBaseDataListParam(recordEntity, entryFilter);
        this.getView().showForm(baseDataListParam);
    }

    /**
     * Runs the filter once to collect record ids, then opens a bos_list page for the entity in a
     * new main tab with those ids as link-query keys and the same filter as the list filter, with
     * both filter panels hidden.
     */
    public static ListShowParameter getBaseDataListParam(String bdEntity, QFilter dataQFilter) {
        DynamicObjectCollection results = QueryServiceHelper.query(bdEntity, "id",
                dataQFilter.toArray());
        LinkQueryPkIdCollection lkIds = new LinkQueryPkIdCollection();
        for (DynamicObject result : results) {
            LinkQueryPkId linkQueryPkId = new LinkQueryPkId(result.get("id"));
            lkIds.add(linkQueryPkId);
        }
        ListShowParameter params = new ListShowParameter();
        params.setBillFormId(bdEntity);
        if (dataQFilter != null) {
            ListFilterParameter filterParam = new ListFilterParameter();
            filterParam.setFilter(dataQFilter);
            params.setListFilterParameter(filterParam);
        }
        params.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        params.setFormId("bos_list");
        params.setShowFilter(false);
        params.setShowQuickFilter(false);
        params.setLinkQueryPkIdCollection(lkIds);
        return params;
    }

    /**
     * The "checkrecord" operation shows the records of the grid's current row, like the hyperlink
     * on baseverifyqty.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if ("checkrecord".equals(e.getOperateKey())) {
            int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
            showRecordListInfo(rowIndex);
        }
    }

    /**
     * 获取配置需要的结果数据对象
     */
    private DataSet getDataResults(Set<Long> billIds, Set<Long> entryIds) {
        // 从单据获取的数据
        String billentity = ((DynamicObject) this.getValue("billobj")).getString("number");
        // The four quantity paths become a select fragment such as ",billentry.verifyqty as
        // wfqty", so the bill columns are always named wfqty, wfbaseqty, unwfqty and unwfbaseqty.
        String queryFieldStr = transToQueryField(QUERY_FIELDS);
        // Bill rows are selected by entry id only; the left join that follows keeps every entry,
        // and entries without records get null verifyqty and verifybaseqty.
        DataSet billInfos = QueryServiceHelper.queryDataSet("WriteOffDataFixForm.queryBillData",
                billentity, "id,billno,billentry.id"
                        + this.buildSelectField("billentry", "seq", "qty", "baseqty")
                        + queryFieldStr,
                new QFilter("billentry.id", "in", entryIds).toArray(), null);

        // 从核销记录表获取的核销数据
        DataSet recordInfos = buildRecordDataSet(billIds, entryIds);

        // 单据与核销记录做对比
        DataSet resultDataSet = billInfos.leftJoin(recordInfos).on("billentry.id", "billentryid")
                .select(billInfos.getRowMeta().getFieldNames(), new String[]{"verifyqty", "verifybaseqty"})
                .finish();
        // The caller owns the returned DataSet and iterates or filters it.
        return resultDataSet;
    }

    /**
     * 构建核销记录的 ds
     */
    private DataSet buildRecordDataSet(Set<Long> billIds, Set<Long> entryIds) {
        // These keys are filled by changeWriteOffType; getStrValue throws with the field's display
        // name if any of them is empty.
        String recordEntity = this.getStrValue("writeoffrecordentity");
        String billIdKey = this.getStrValue("billidkey");
        String entryIdKey = this.getStrValue("entryidkey");
        // Builds ",<entry id path> as entryid,<qty path> as verifyqty,<base qty path> as
        // verifybaseqty" from the stored paths.
        String verifyqtyField = transToQueryField(
                new String[]{"entryidkey", "verifyqtykey", "verifybaseqtykey"});

        // 通过entryIdKey查询
        DataSet recordInfos = QueryServiceHelper.queryDataSet(
                "WriteOffDataFixForm.queryRecordData", recordEntity,
                "id as wfrecordid" + verifyqtyField,
                new QFilter(entryIdKey, "in", entryIds).and(billIdKey, "in", billIds).toArray(), null);

        // For types "B", "C" and "D" a second query reads quantities stored on the record's entry
        // rows; its columns come in the same order as the header query (record id, entry id,
        // quantity, base quantity) and the rows are unioned in.
        String strValue = this.getStrValue("writeofftype");
        if (AR_VERIFYRECORD.equals(strValue)) {
            // 核销记录分录上的核销数据
            DataSet subRecordInfos = QueryServiceHelper.queryDataSet(
                    "WriteOffDataFixForm.querySubRecordData", recordEntity,
                    "id as wfrecordid, entry.e_billentryid as entryidkey , entry.e_verifyqty as verifyqtykey, entry.e_verifybaseqty as verifybaseqtykey",
                    new QFilter("entry.e_billentryid", "in", entryIds)
                            .and("entry.e_billid", "in", billIds).toArray(),
                    null);
            // After the union, one entry can have several rows from both header and entry-level
            // records.
            recordInfos = recordInfos.union(subRecordInfos);
        } else if (CAL_PURWFRECORD.equals(strValue)) {
            // 核销记录分录上的核销数据
            DataSet subRecordInfos = QueryServiceHelper.queryDataSet(
                    "WriteOffDataFixForm.querySubRecordData", recordEntity,
                    "id as wfrecordid, entry.e_billentryid as entryidkey , entry.e_verifyqty as verifyqtykey, entry.e_verifybaseqty as verifybaseqtykey",
                    new QFilter("entry.e_billentryid", "in", entryIds)
                            .and("entry.e_billid", "in", billIds).toArray(),
                    null);
            recordInfos = recordInfos.union(subRecordInfos);
        } else if (CAL_SALWFRECORD.equals(strValue)) {
            // 核销记录分录上的核销数据
            DataSet subRecordInfos = QueryServiceHelper.queryDataSet(
                    "WriteOffDataFixForm.querySubRecordData", recordEntity,
                    "id as wfrecordid, entry.e_billentryid as entryidkey , entry.e_verifyqty as verifyqtykey, entry.e_verifybaseqty as verifybaseqtykey",
                    new QFilter("entry.e_billentryid", "in", entryIds)
                            .and("entry.e_billid", "in", billIds).toArray(),
                    null);
            recordInfos = recordInfos.union(subRecordInfos);
        }
        // Sums quantities per bill entry and renames entryid to billentryid, the join key used in
        // getDataResults. Example: records of 3 and 2 for one entry give verifyqty 5.
        return recordInfos.groupBy(new String[]{"entryid"})
                .sum("verifyqty").sum("verifybaseqty").finish().select(
                        "entryid as billentryid, verifyqty, verifybaseqty");
    }

    /**
     * 拼接查询字段与数据库字段的对应
     */
    private String transToQueryField(String[] queryFields) {
        // Each key is read from the model and aliased by the key without "key"; "wfqtykey" holding
        // "billentry.verifyqty" yields ",billentry.verifyqty as wfqty". getValue throws if the
        // model value is null.
        StringBuilder str = new StringBuilder();
        for (String field : queryFields) {
            str.append(String.format(",%s as %s", this.getValue(field), field.replace("key", "")));
        }
        String queryFieldStr = str.toString();
        return queryFieldStr;
    }

    /**
     * 构建查询字段
     */
    private String buildSelectField(String entryKey, String... fieldKey) {
        // Example: ("billentry", "seq") yields " ,billentry.seq as seq", which keeps the plain
        // field name as the column name.
        StringBuilder builder = new StringBuilder();
        for (String field : fieldKey) {
            builder.append(String.format(" ,%s.%s as %s", entryKey, field, field));
        }
        return builder.toString();
    }

    /**
     * 根据dataset里的数据修复数据，返回修复信息
     */
    private List<String> fixDataByDataSet(DataSet resultDataSet) {
        // 筛选要处理的数据
        resultDataSet = resultDataSet.filter("wfqty <> verifyqty");
        // The template depends on the type: "A" updates the entrust columns of the sale-out entry
        // table, "C" the purchase-in entry table, and "B" and "D" the verify columns of the
        // sale-out entry table; the placeholder order matches sqlParam.
        String sqlTemplate = null;
        String wfType = this.getStrValue("writeofftype");
        if (SM_WFRECORD.equals(wfType)) {
            // 拼更新语句
            sqlTemplate = "UPDATE t_im_saloutbillentry_r SET fentrustverifyqty = ?,fentrustverifybaseqty = ?,fentrustunverifyqty = ?, fentrustunverifybaseqty = ? WHERE fentryid = ?;";

        } else if (CAL_PURWFRECORD.equals(wfType)) {
            sqlTemplate = "UPDATE t_im_purinbillentry_r SET fverifyqty = ?,fverifybaseqty = ?,funverifyqty = ?, funverifybaseqty = ? WHERE fentryid = ?;";
        } else if (AR_VERIFYRECORD.equals(wfType) || CAL_SALWFRECORD.equals(wfType)) {
            // 拼更新语句
            sqlTemplate = "UPDATE t_im_saloutbillentry_r SET fverifyqty = ?,fverifybaseqty = ?,funverifyqty = ?,funverifybaseqty = ? WHERE fentryid = ?;";
        } else {
            // Reached when the stored write-off type is none of the four codes.
            throw new KDBizException("not support writeoff type data fix!");
        }

        List<String> fixedBillInfo = new ArrayList<>();
        List<Object[]> sqlParams = new ArrayList<>(16);

        // 计算并固定参数,并添加到结果中
        for (Row row : resultDataSet) {

            // Null quantities count as zero, so an entry with no record gets its written-off
            // quantity set to 0 and its unwritten-off quantity set to the full quantity.
            BigDecimal qty = row.getBigDecimal("qty");
            if (qty == null) {
                qty = BigDecimal.ZERO;
            }
            BigDecimal baseQty = row.getBigDecimal("baseqty");
            if (baseQty == null) {
                baseQty = BigDecimal.ZERO;
            }
            BigDecimal verifyQty = row.getBigDecimal("verifyqty");
            if (verifyQty == null) {
                verifyQty = BigDecimal.ZERO;
            }
            BigDecimal verifyBaseQty = row.getBigDecimal("verifybaseqty");
            if (verifyBaseQty == null) {
                verifyBaseQty = BigDecimal.ZERO;
            }
            BigDecimal billWfQty = row.getBigDecimal("wfqty");
            // compareTo treats 5 and 5.00 as equal, so a difference only in scale causes no
            // update.
            if (verifyQty.compareTo(billWfQty) == 0) {
                continue;
            }

            // Parameters are written-off, written-off base, unwritten-off, unwritten-off base,
            // then the entry id. Example: qty 10, baseQty 20, verifyQty 4, verifyBaseQty 8 give 4,
            // 8, 6, 12.
            Object[] sqlParam = {verifyQty, verifyBaseQty, qty.subtract(verifyQty),
                    baseQty.subtract(verifyBaseQty), row.get("billentry.id")};
            // 添加修复sql记录
            fixedBillInfo.add(fixedInfoTemplate(sqlParam));
            // 添加sql参数
            sqlParams.add(sqlParam);
        }
        // With nothing to change the database call is skipped and the empty list returned.
        if (sqlParams.isEmpty()) {
            return fixedBillInfo;
        }
        // 执行更新语句
        DB.executeBatch(DBRoute.of("SCM"), sqlTemplate, sqlParams);
        // Each message corresponds to one parameter row of the executed batch.
        return fixedBillInfo;
    }

    /**
     * 修复sql展示参数
     */
    private String fixedInfoTemplate(Object[] param) {
        // Placeholders {0} to {4} follow the sqlParam order, so {4} is the entry id.
        return ResManager.loadKDString(
                "分录id:{4}修复为：已核销{0}、已核销基本数量{1}、未核销{2}、未核销基本数量{3}",
                "WriteOffDataFixForm_0", "mpscmm-mscommon-writeoff", param);
    }


    /**
     * 获取value，为空提示
     */
    protected Object getValue(String key) {
        // A null value throws a message naming the field instead of returning null.
        Object value = this.getModel().getValue(key);
        if (value == null) {
            keyNoValue(key);
        }
        return value;
    }

    /**
     * 获取字符串类型value
     */
    protected String getStrValue(String key) {
        // Empty strings are rejected as well as null.
        String value = (String) this.getModel().getValue(key);
        if (StringUtils.isEmpty(value)) {
            keyNoValue(key);
        }
        return value;
    }

    /**
     * key的value为空，抛出异常
     */
    private void keyNoValue(String key) {
        // Always throws; the message uses the display name of the form property with this key.
        MainEntityType entityType = this.getModel().getDataEntityType();
        IDataEntityProperty findProperty = entityType.findProperty(key);
        throw new KDBizException(String.format(
                ResManager.loadKDString("请先录入%s。", "AbstractWfFormPlugin_0",
                        "mpscmm-mscommon-writeoff"),
                findProperty.getDisplayName().getLocaleValue()));
    }

    /**
     * The grid condition is turned into JSON and read back as a FilterCondition for the bill
     * entity. An empty JSON string means no condition and yields "1=1", which matches every bill;
     * if the builder yields no QFilter an error asks for a filter.
     */
    private QFilter getBillFilter() {
        String billentity = ((DynamicObject) this.getValue("billobj")).getString("number");
        // 单据过滤条件
        FilterGrid filterGrid = this.getView().getControl("billobjfilter");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        String filterString = SerializationUtils
                .toJsonString(filterGridState.getFilterCondition());
        if (StringUtils.isEmpty(filterString)) {
            return QFilter.of("1=1");
        }
        FilterCondition condition = (FilterCondition) SerializationUtils
                .fromJsonString(filterString, FilterCondition.class);
        FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(billentity),
                condition);
        UserService userService = new UserService();
        fb.setUserService(userService);
        fb.buildFilter(false);
        QFilter filterTextToQfilter = fb.getQFilter();
        if (filterTextToQfilter == null) {
            throw new KDBizException(ResManager.loadKDString("请配置过滤条件。", "plsconfigfilter",
                    "mpscmm-mscommon-writeoff"));
        }
        return filterTextToQfilter;
    }

    /**
     * 展示修复结果
     */
    private void showFixInfo(List<String> fixInfo) {
        // 无数据时提示
        if (fixInfo.isEmpty()) {
            // Shown when no entry needed a change, including after a fix that found nothing to
            // update.
            this.getView().showTipNotification(
                    ResManager.loadKDString("没有数据需要修复。", "nodatafix", "mpscmm-mscommon-writeoff"));
            return;
        }

        // More than 10000 messages are not displayed and only the request's trace id is shown; the
        // updates have already been applied by this point.
        if (fixInfo.size() > 10000) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("修复的数据超过10000条, 请查看montior日志信息： traceid:{0}",
                            "oversizechekmonitor", "mpscmm-mscommon-writeoff",
                            RequestContext.get().getTraceId()));
            return;
        }
        // Up to 10000 messages are listed in a modal text form.
        FormShowParameter textShow = new FormShowParameter();
        textShow.setFormId("bos_multitext");
        textShow.getCustomParams().put("params", fixInfo);
        textShow.setCaption("Fix SQL");
        textShow.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(textShow);
    }

}
