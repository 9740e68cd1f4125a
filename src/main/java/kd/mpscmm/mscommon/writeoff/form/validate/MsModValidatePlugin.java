/*
 * Runs the write-off engine against bills picked in a list on a diagnostic form and shows what it
 * produced. Choosing a bill type fills the operation combo and narrows the scheme F7. Selected
 * list rows are reloaded from the database by bill number. Each button builds a chain of engine
 * actions, which clickMatch runs over a flow context in a new transaction. parseResult then turns
 * the context's match groups into scheme rows, each with sub-entries for its grouped objects and
 * its pre-match results. Toolbar items and form operations cover reverse write-off, refreshing the
 * plugin register, listing locks, and adding or viewing snapshots.
 */
package kd.mpscmm.mscommon.writeoff.form.validate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.manager.BillFieldInfoManager;
import kd.mpscmm.mscommon.writeoff.business.config.service.WriteOffPluginRegisterService;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffColumnConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.ReverseWriteOffEngine;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.action.AbstractWriteOffAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.WriteOffActionProcessor;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.BillSelectFieldLoadAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.FlowBillGroupAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.FlowBillWfExecuteAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.FlowPreMatchExecuteAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.FlowWriteOffLoadAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.LoadMatchRuleAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.LoadWriteBackRuleAction;
import kd.mpscmm.mscommon.writeoff.business.engine.core.context.WFSnapshotContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.common.helper.PageShowHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffHelpr;
import kd.mpscmm.mscommon.writeoff.common.log.WriteOffExeucteInfo;
import kd.mpscmm.mscommon.writeoff.common.util.FormUtils;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.mpscmm.mscommon.writeoff.form.AbstractWfFormPlugin;
import kd.mpscmm.mscommon.writeoff.form.beforeselect.BillEnableWFRecord;
import kd.mpscmm.mscommon.writeoff.lang.FormLang;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销代码验证插件
 */
public class MsModValidatePlugin extends AbstractWfFormPlugin implements ClickListener {

    /**
     * Key of the entry grid that lists candidate bills; its selected rows are the input to every
     * engine run on this form.
     */
    private static final String ENTRY_BILL_LIST = "billlist";
    /**
     * Bill-number field, read both from the grid rows and from the loaded bills, and used as the
     * lookup key between them.
     */
    private static final String BILLNO = "billno";
    /**
     * 业务单据类型
     */
    protected static final String BILL_TYPE = "billtype";
    /**
     * 按钮：核销匹配
     */
    private static final String SEARCH = "confsearch";
    /**
     * 按钮：预匹配
     */
    private static final String PRE_MATCH = "prematch";
    /**
     * Button keys for running a full write-off and for reversing one; click dispatches on them.
     */
    private static final String WFEXECUTE = "wfexecute";
    private static final String UN_WFEXECUTE = "unwfexecute";
    /**
     * 核销方案
     */
    public static final String SCHEMESET_NAME = "schemeset_name";

    /**
     * Only the bill-type F7 uses the BillEnableWFRecord listener; the wfscheme F7 is routed to
     * this plugin's beforeF7Select. Toolbar items go to itemClick and the listed buttons go to
     * click.
     */
    @Override
    public void registerListener(EventObject e) {
        FormUtils.addF7Listener(new BillEnableWFRecord(), this, BILL_TYPE);
        FormUtils.addF7Listener(this, "wfscheme");
        addItemClickListeners("toolbarap");
        addClickListeners(SEARCH, WFEXECUTE, UN_WFEXECUTE, "showselectfield", "billquery", PRE_MATCH,"schemematch");
    }

    /**
     * Limits the scheme picker to schemes whose write-off type has an enabled entry for the
     * currently chosen bill type. It first collects the ids of those write-off types, then adds an
     * "in" filter on writeofftype. When no type matches, it throws instead of opening an empty
     * picker.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        event.getSource();
        String billType = getBillType();
        QFilter filter = new QFilter("writeoffbillentry.writeoffbilltype", "=", billType);
        filter.and("enable", "=", Boolean.TRUE);
        DynamicObjectCollection wfTypeObjIds = QueryServiceHelper.query(
            "msmod_writeofftype",
            "id",
            filter.toArray());
        if(wfTypeObjIds.isEmpty()){
            throw new KDBizException("not matched writeOffType!");
        }
        // A set is used so that a type listed once per matching entry row is added to the filter
        // only once.
        Set<Long> wfTypeIds = new HashSet<>(16);
        for(DynamicObject typeObjId : wfTypeObjIds){
            wfTypeIds.add(typeObjId.getLong("id"));
        }
        event.addCustomQFilter(new QFilter("writeofftype", "in", wfTypeIds));
    }

    /**
     * The selected bill type is read once and passed to each handler; every handler reloads the
     * selected bills itself.
     */
    @Override
    public void click(EventObject e) {
        super.click(e);
        String key = FormUtils.getControlEventKey(e);
        String billtype = getBillType();
        switch (key) {
            /*
             * 获得核销分组
             */
            case SEARCH:
                // The group chain stops after grouping, so the result shows how bills were grouped
                // without executing a write-off.
                clickMatch(billtype, this.getGroupActions());
                break;
            /*
             * 执行核销
             */
            case WFEXECUTE:
                clickMatch(billtype, this.getExecuteActions());
                break;
            case UN_WFEXECUTE:
                unwf(billtype);
                break;
            case PRE_MATCH:
                clickMatch(billtype, this.getPreExecuteActions());
                break;
            case "showselectfield":
                showSelectField(billtype);
                break;
            case "schemematch":
                schemeMatch(getBillType());
                break;
            default:
                break;
        }
    }

    /**
     * Reverses write-off for the selected bills with the operation chosen in the writeoffop combo.
     * It does nothing when no row is selected.
     */
    private void unwf(String billtype) {
        List<DynamicObject> selectedBills = getSelectedBill(billtype);
        if (selectedBills.isEmpty()) {
            return;
        }
        String op = (String)getValue("writeoffop");
        ReverseWriteOffEngine.execute(selectedBills.toArray(new DynamicObject[selectedBills.size()]), op, null);
    }

    /**
     * Asks the helper which of the selected bills the chosen schemes match and shows the result as
     * plain text. It throws when no scheme is entered or no bill is selected.
     */
    private void schemeMatch(String billtype) {
        MulBasedataDynamicObjectCollection wfSchemes = (MulBasedataDynamicObjectCollection)getValue("wfschemes");
        if(wfSchemes.isEmpty())
            throw new KDBizException("plsInsertWfSchemes");
        List<DynamicObject> selectedBills = getSelectedBill(billtype);
        if (selectedBills.isEmpty()) {
            throw new KDBizException("plsSelectBill");
        }
        List<Long> schemeIds = new ArrayList<>(16);
        for(DynamicObject scheme : wfSchemes){
            // Each entry of a multi-basedata collection wraps the referenced record under
            // fbasedataid, so the scheme id is read from that record.
            schemeIds.add(scheme.getDynamicObject("fbasedataid").getLong("id"));
        }
        List<Object> billId = new ArrayList<>(16);
        for (DynamicObject bill : selectedBills) {
            billId.add(bill.getPkValue());
        }
        getView().showMessage(String.valueOf(WriteOffHelpr.getMatchedBillByScheme(schemeIds, billtype, billId)));
    }

    /**
     * Runs only the loading actions, up to the select-field load and without grouping, then uses
     * the context's field info to build the select string the engine would use for this bill type.
     * It builds one line per write-off type whose bill config matches the bill type and has a
     * column config. For example, a type named T gives "WriteOffType:T——<fields>;". The lines open
     * in a modal multi-text form. When nothing is selected, clickMatch returns null and no form
     * opens.
     */
    private void showSelectField(String billtype) {
        List<AbstractWriteOffAction> actions = new ArrayList<>();
        actions.add(new FlowWriteOffLoadAction());
        actions.add(new LoadMatchRuleAction());
        actions.add(new LoadWriteBackRuleAction());
        actions.add(new BillSelectFieldLoadAction());
        WriteOffExecuteContext context = clickMatch(billtype, actions);
        if (context != null) {
            List<String> queryStrs = new ArrayList<>(16);
            BillFieldInfoManager billFieldInfo = context.getBillFieldInfo();
            List<WriteOffTypeConfig> typeConfigs = context.getConfigManager().getAllWriteOffTypeConfigs();
            for (WriteOffTypeConfig writeOffTypeConfig : typeConfigs) {
                for (WriteOffBillConfig configs : writeOffTypeConfig.getBillConfigs()) {
                    if (configs.getBillType().equals(billtype)) {
                        WriteOffColumnConfig writeOffColumnConfig = configs.getWriteOffColumnConfig();
                        if (writeOffColumnConfig != null) {
                            String mainFieldEntry =
                                writeOffColumnConfig.getWfFieldInfo().getMainFieldCalClass().mainFieldEntry();
                            // The select string is built for the entry that the column config's
                            // main-field calculator names, so types with different main entries
                            // give different strings.
                            String buildSelectField = billFieldInfo.buildSelectField(billtype, mainFieldEntry);
                            StringBuilder queryStr = new StringBuilder();
                            queryStr.append("WriteOffType:");
                            queryStr.append(writeOffTypeConfig.getName());
                            queryStr.append("——");
                            queryStr.append(buildSelectField);
                            queryStr.append(";\n");
                            queryStrs.add(queryStr.toString());
                        }
                    }
                }
            }
            FormShowParameter textShow = new FormShowParameter();
            textShow.setFormId("bos_multitext");
            textShow.getCustomParams().put("params", queryStrs);
            textShow.setCaption("QueryString");
            textShow.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(textShow);
        }
    }

    /**
     * Only a change to the bill type is handled; all other property changes only reach the parent
     * plugin.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        switch (propName) {
            case BILL_TYPE:
                billTypeChange(e);
                break;
            default:
                break;
        }
    }

    /**
     * 业务单据类型的选择
     *
     * @param e
     */
    private void billTypeChange(PropertyChangedArgs e) {
        // Uses the first change-set item. When the bill type is cleared, the new value is null and
        // the combo keeps its old items.
        DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
        if (newValue != null) {
            List<ComboItem> operationItems = new ArrayList<>(16);
            String formId = newValue.getString("number");
            // The bill type's number is treated as an entity form id. Each of that entity's
            // operations becomes a combo item, with the operation key as the value and its
            // localized name as the caption.
            List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(formId);
            for (Map<String, Object> op : ops) {
                String opKey = (String)op.get("key");
                operationItems.add(new ComboItem(LocaleString.fromMap((Map<String, String>)op.get("name")), opKey));
            }
            ComboEdit woffEdit = (ComboEdit)this.getView().getControl("writeoffop");
            woffEdit.setComboItems(operationItems);
        }
    }

    /**
     * 核对按钮的具体实现
     *
     * @param billtype
     */
    private WriteOffExecuteContext clickMatch(String billtype, List<AbstractWriteOffAction> actions) {
        this.getModel().deleteEntryData("schemeset_entry");
        this.getModel().deleteEntryData("subentryentity");
        this.getModel().deleteEntryData("submatchentry");
        this.getModel().setValue("executeinfo", "");
        List<DynamicObject> selectedBills = getSelectedBill(billtype);
        if (selectedBills.isEmpty()) {
            return null;
        }
        List<Object> billId = new ArrayList<>(16);
        for (DynamicObject bill : selectedBills) {
            billId.add(bill.getPkValue());
        }
        String op = (String)getValue("writeoffop");
        long startTime = System.currentTimeMillis();
        // Builds a processor from the given actions and a flow context over the selected bill ids
        // and the chosen operation. The processor runs them in list order.
        WriteOffActionProcessor processor = WriteOffActionProcessor.build(actions);
        WriteOffExecuteContext context = WriteOffExecuteContext.createFlow(billtype, billId, op);
        // The run happens inside a new transaction that try-with-resources closes when doProcess
        // returns or throws. If it throws, no timing or result is shown.
        try (TXHandle tx = TX.requiresNew()) {
            processor.doProcess(context);
        }
        // The elapsed time covers building the processor and context plus the transactional run,
        // in milliseconds.
        this.getView().showSuccessNotification("cost:" + (System.currentTimeMillis() - startTime) + "ms");
        parseResult(context);
        return context;
    }

    /**
     * 解析结果展示为entry
     */
    private void parseResult(WriteOffExecuteContext context) {
        TableValueSetter vs = new TableValueSetter();
        List<WriteOffMatchGroup> matchGroupMap = context.getMatchGroupMap();
        showExecuteInfo(context);
        // Rows are created in bulk between beginInit and endInit, and the view is refreshed once
        // at the end instead of after each field.
        this.getModel().beginInit();
        for (WriteOffMatchGroup group : matchGroupMap) {
            vs.addField(SCHEMESET_NAME, group.getSchemeConfig().getId());
            vs.addField("wftype", group.getTypeConfig().getId());
            vs.addField("wfbilltype", group.getBillTypeConfig().getBillAlias());
            vs.addField("matchkeyinfo", buildMatchKey(group.getMatchKeys()));
            vs.addField("subentryentity", getGroupPageData(group));
            vs.addField("submatchentry", getMatchPageData(group, context));
        }
        ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow("schemeset_entry", vs);
        this.getModel().endInit();
        this.getView().updateView();
    }

    /**
     * Rebuilds the pre-match output for one group. The type context's pre-match map is keyed first
     * by scheme id and then by group key. Each value is a list of lists of row maps, and each row
     * map becomes one submatchentry row. When the scheme has no entry in the map, an empty
     * collection is returned. This is the usual case for chains that did not include the pre-match
     * action.
     */
    private DynamicObjectCollection getMatchPageData(WriteOffMatchGroup group, WriteOffExecuteContext context) {
        // The collection is typed from the form's submatchentry sub-entry so that the rows fit the
        // model's field set.
        SubEntryType subEntryType = (SubEntryType)((SubEntryProp)this.getModel().getDataEntityType().findProperty("submatchentry")).getItemType();
        DynamicObjectCollection subEntry = new DynamicObjectCollection(subEntryType, null);
        Long schemeId = group.getSchemeConfig().getId();
        Map<Long, Map<String, List<List<Map<String, Object>>>>> custParams =
            context.getTypeContext(group.getTypeConfig().getId()).getPreMatchMap();
        Map<String, List<List<Map<String, Object>>>> schemes = custParams.get(schemeId);
        if (MapUtils.isEmpty(schemes)) {
            return subEntry;
        }
        List<List<Map<String, Object>>> schemeQuery = schemes.get(group.getGroupKey());
        for (List<Map<String, Object>> list : schemeQuery) {
            for (Map<String, Object> matchData : list) {
                DynamicObject obj = subEntry.addNew();
                DynamicObject matchBillEntry = (DynamicObject)matchData.get("matchbill");
                // The match bill is a record, and only its wfbillalias is shown; when it is absent
                // the column stays empty.
                if (matchBillEntry != null) {
                    obj.set("matchbill", matchBillEntry.get("wfbillalias"));
                }
                obj.set("matchobjbillno", matchData.get("matchobjbillno"));
                obj.set("matchobjtype", matchData.get("matchobjtype"));
                obj.set("matchobjbillid", matchData.get("matchobjbillid"));
                obj.set("curmatchnum", matchData.get("curmatchnum"));
                obj.set("matchnum", matchData.get("matchnum"));
            }
        }
        return subEntry;
    }

    /**
     * 核销细节单据界面数据
     *
     * @return
     */
    private DynamicObjectCollection getGroupPageData(WriteOffMatchGroup group) {
        SubEntryType subEntryType = (SubEntryType)((SubEntryProp)this.getModel().getDataEntityType().findProperty("subentryentity")).getItemType();
        DynamicObjectCollection subEntry = new DynamicObjectCollection(subEntryType, null);
        List<WriteOffObject> writeOffObjects = group.getWriteOffObjects();
        for (WriteOffObject wfObj : writeOffObjects) {
            DynamicObject obj = subEntry.addNew();
            obj.set("wfobjbillno", wfObj.getValue(BILLNO));
            // wfobjtype is stored as "0" for objects that are whole bills and "1" for all others.
            if (wfObj.isBillObj()) {
                obj.set("wfobjtype", "0");
            } else {
                obj.set("wfobjtype", "1");
            }
            obj.set("wfobjbillid", wfObj.getWriteOffObjectPk());
            obj.set("curwfnum", wfObj.getWriteOffObjectBase().getCurWriteOffNumber());
            obj.set("wfnum", wfObj.getWriteOffObjectBase().getWriteOffNumber());
        }
        return subEntry;
    }

    /**
     * 获取匹配key值
     *
     * @param list
     * @return
     */
    private String buildMatchKey(List<Object> list) {
        StringBuilder buildKey = new StringBuilder();
        for (Object object : list) {
            if (object instanceof DynamicObject) {
                DynamicObject obj = (DynamicObject)object;
                buildKey.append(obj.getDataEntityType().getName());
                buildKey.append("[");
                buildKey.append(obj.getPkValue());
                buildKey.append("]");
            } else {
                buildKey.append(object);
            }
            buildKey.append(" ");
        }
        return buildKey.toString();
    }

    /**
     * 展示执行信息
     *
     * @param context
     */
    private void showExecuteInfo(WriteOffExecuteContext context) {
        WriteOffExeucteInfo executeInfo = context.getExecuteInfo();
        // Replaces the execute-info field with the error text exported from the context's
        // execution log.
        this.getModel().setValue("executeinfo", executeInfo.exportErroInfo());
    }

    /**
     * Returns a new list on each call, so the execute and pre-execute variants can append to their
     * copy without changing the others. The order is load, match rules, write-back rules, select
     * fields, then grouping.
     */
    public List<AbstractWriteOffAction> getGroupActions() {
        List<AbstractWriteOffAction> actions = new ArrayList<>();
        actions.add(new FlowWriteOffLoadAction());
        actions.add(new LoadMatchRuleAction());
        actions.add(new LoadWriteBackRuleAction());
        actions.add(new BillSelectFieldLoadAction());
        actions.add(new FlowBillGroupAction());
        return actions;
    }

    /**
     * Adds the write-off execution step after grouping, so it acts on the groups the earlier
     * actions formed.
     */
    public List<AbstractWriteOffAction> getExecuteActions() {
        List<AbstractWriteOffAction> actions = this.getGroupActions();
        actions.add(new FlowBillWfExecuteAction());
        return actions;
    }

    /**
     * Adds the pre-match step after grouping; its output is what getMatchPageData reads back.
     */
    public List<AbstractWriteOffAction> getPreExecuteActions() {
        List<AbstractWriteOffAction> actions = this.getGroupActions();
        actions.add(new FlowPreMatchExecuteAction());
        return actions;
    }



    @Override
    public void itemClick(ItemClickEvent evt) {
        // Toolbar items: one refreshes the write-off plugin register and one lists open business
        // locks.
        switch (evt.getItemKey()) {
            case "refreshregister":
                register();
                break;
            case "checklock":
                checkLock();
                break;
            default:
                break;
        }
    }

    /**
     * Refreshes the register and renders the result as table-style text. Each write-off operation
     * gets a heading underlined with "=" signs, followed by a "billentity|op" table with one row
     * per entity. An entity e with ops a and b renders as "e|[a, b]". The text opens in a modal
     * form through its mdlog parameter.
     */
    private void register() {
        Map<String, Map<String, Set<String>>> refreshRegister = WriteOffPluginRegisterService.refreshRegister();
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Map<String, Set<String>>> refreshRegisterEntry : refreshRegister.entrySet()) {
            String wfop = refreshRegisterEntry.getKey();
            sb.append(wfop);
            sb.append('\n');
            sb.append("==========");
            sb.append('\n');
            sb.append("billentity|op\n");
            sb.append("----|----\n");
            for (Map.Entry<String, Set<String>> entityOpEntry : refreshRegisterEntry.getValue().entrySet()) {
                String billentity = entityOpEntry.getKey();
                Set<String> ops = entityOpEntry.getValue();
                sb.append(billentity);
                sb.append("|");
                sb.append(String.valueOf(ops));
                sb.append('\n');
            }
            sb.append('\n');
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("msmod_matchcondition");
        showParameter.getCustomParams().put("mdlog", sb.toString());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption("WriteOffService Register");
        this.getView().showForm(showParameter);
    }

    /**
     * Lists business records of type WriteOffOpAction whose distributed transaction is in one of
     * the listed statuses, joined on transaction id and read through the sys route.
     */
    private void checkLock() {
        StringBuilder sb = new StringBuilder();
        sb.append("seq|fxid|fbusiness_id|fcreatetime\n");
        sb.append("----|----|----|----").append('\n');
        StringBuilder lockSql = new StringBuilder(
            "select ctb.fxid, ctb.fbusiness_id, ctb.fcreate_time from t_cbs_dtx_business ctb JOIN t_cbs_dtx_transaction ctt")
                .append(" ON ctb.fxid=ctt.fxid WHERE ctt.fstatus in (1,2,3,6,7) and ctb.fbusiness_type = 'WriteOffOpAction'");
        List<Object> params = new ArrayList<>(1);
        int i = 1;
        DynamicObject billType = (DynamicObject)this.getModel().getValue(BILL_TYPE);
        // When a bill type is chosen, only business ids that start with its number are kept. The
        // prefix is passed as a bound LIKE parameter ending in "%".
        if (billType != null) {
            String number = billType.getString("number");
            lockSql.append(" and ctb.fbusiness_id like ?");
            params.add(number + "%");
        }
        lockSql.append(" order by fcreate_time desc");
        // Results are newest first and capped at 1000 rows. Each row is numbered from 1 into the
        // seq column, and the data set is closed after reading.
        try (DataSet queryDataSet = DB.queryDataSet("checkLock", new DBRoute("sys"), lockSql.toString(), params.toArray()).top(1000)) {
            for (Row row : queryDataSet) {
                sb.append(i).append("|");
                sb.append(row.getString("fxid")).append("|");
                sb.append(row.getString("fbusiness_id")).append("|");
                sb.append(row.getString("fcreate_time")).append('\n');
                i++;
            }
        }
        // The lock table opens in the same modal text form that the register view uses.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("msmod_matchcondition");
        showParameter.getCustomParams().put("mdlog", sb.toString());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption("KDTX businessLock:WriteOffOpAction");
        this.getView().showForm(showParameter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        switch (e.getOperateKey()) {
            case "addsnapshot":
                addsnapshot(e);
                break;
            case "checksnapshot":
                checkSnapshot();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the snapshot list filtered to records whose verifybillid is one of the selected bills
     * and whose verifyform is the current bill type.
     */
    private void checkSnapshot() {
        String billType = getBillType();
        List<Object> ids = new ArrayList<>(16);
        List<DynamicObject> selectedBill = getSelectedBill(billType);
        for (DynamicObject bill : selectedBill) {
            ids.add(bill.getPkValue());
        }
        QFilter dataFilter = new QFilter("verifybillid", "in", ids).and("verifyform", "=", billType);
        ListShowParameter baseDataListParam = PageShowHelper.getBaseDataListParam("msmod_wf_sp", dataFilter);
        this.getView().showForm(baseDataListParam);
    }

    /**
     * Runs the group chain in a new transaction, then saves one snapshot context per match group,
     * built from that group's type config. Each object in the group is added to its group's
     * snapshot, and the group's snapshot is saved before moving to the next group. The
     * notification reports the objects from all groups. It does nothing when no row is selected.
     */
    private void addsnapshot(AfterDoOperationEventArgs e) {
        String billType = getBillType();
        List<DynamicObject> selectedBills = getSelectedBill(billType);
        if (selectedBills.isEmpty()) {
            return;
        }
        List<Object> billId = new ArrayList<>(16);
        for (DynamicObject bill : selectedBills) {
            billId.add(bill.getPkValue());
        }
        String op = (String)getValue("writeoffop");
        WriteOffActionProcessor processor = WriteOffActionProcessor.build(this.getGroupActions());
        WriteOffExecuteContext context = WriteOffExecuteContext.createFlow(billType, billId, op);
        try (TXHandle tx = TX.requiresNew()) {
            processor.doProcess(context);
        }
        List<WriteOffObjectBase> addObjs = new ArrayList<>();
        List<WriteOffMatchGroup> matchGroupMap = context.getMatchGroupMap();
        for (WriteOffMatchGroup group : matchGroupMap) {
            List<WriteOffObject> writeOffObjects = group.getWriteOffObjects();
            WFSnapshotContext snapshot = new WFSnapshotContext(group.getTypeConfig());
            for (WriteOffObject woObject : writeOffObjects) {
                WriteOffObjectBase writeOffObjectBase = woObject.getWriteOffObjectBase();
                // 核销数量取当前待核销数量的一半
                writeOffObjectBase.setWriteOffNumber(
                    writeOffObjectBase.getCurWriteOffNumber().divide(BigDecimal.valueOf(2), 8, RoundingMode.HALF_DOWN));
                addObjs.add(writeOffObjectBase);
                snapshot.addSnapShot(writeOffObjectBase);
            }
            snapshot.saveWfSnapShoot();
        }
        this.getView().showSuccessNotification(FormLang.addSnapshotSucess(addObjs));
    }

    /**
     * 获得选中的单据
     *
     * @return
     */
    private List<DynamicObject> getSelectedBill(String billtype) {
        // The grid's selected row indexes are turned into bills by getBill.
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl(ENTRY_BILL_LIST);
        int[] selectRowIdex = entryGrid.getSelectRows();
        return getBill(billtype, selectRowIdex);
    }

    /**
     * 按行号获得单据
     *
     * @return
     */
    private List<DynamicObject> getBill(String billtype, int... indexs) {
        IDataModel model = this.getModel();
        List<String> billNos = new ArrayList<>(indexs.length);
        for (int i : indexs) {
            billNos.add((String)model.getValue(BILLNO, i));
        }
        if (billNos.isEmpty()) {
            return new ArrayList<>();
        }
        QFilter filter = new QFilter(BILLNO, "in", billNos);
        DynamicObject[] querybills = BusinessDataServiceHelper.load(billtype, "id,billno", filter.toArray());

        if (querybills == null || querybills.length == 0) {
            throw new KDBizException(FormLang.billNotExist());
        }
        List<DynamicObject> bills = new ArrayList<>(querybills.length);
        for (DynamicObject bill : querybills) {
            bills.add(bill);
        }
        return bills;
    }

    /**
     * Returns the number of the chosen bill type record, which the other methods use as the entity
     * form id. Returns null when nothing is chosen.
     */
    private String getBillType() {
        DynamicObject billType = (DynamicObject)getValue(BILL_TYPE);
        return billType != null ? billType.getString("number") : null;
    }
}
