/*
 * Drives the edit form of a write-off type, keeping the bill entry "writeoffbillentry", its field
 * sub-entry "wffieldsubentry" and the auto-generate entry "autogenebillentry" consistent as the
 * user edits them. Field changes enter through propertyChanged and fan out to helpers that clear
 * dependent values, or look up a field mapping or conversion rule and fill it in only when exactly
 * one enabled candidate matches. lockMainShare, setSubEntryEnable and setEnableByValueMethod
 * recompute which cells are editable from the current model state, and row events and toolbar
 * operations call them again after rows change. F7 lookups get QFilters built from the same model
 * data. The overridden hooks give AbstractWfFormPlugin its filter-condition and field-selection
 * settings.
 */
package kd.mpscmm.mscommon.writeoff.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.cols.ExcludeFieldStrategy;
import kd.mpscmm.mscommon.writeoff.common.cols.IColsSelectStrategy;
import kd.mpscmm.mscommon.writeoff.common.helper.BotpPushHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.PresetHelper;
import kd.mpscmm.mscommon.writeoff.common.trans.CRConditionFormTranslator;
import kd.mpscmm.mscommon.writeoff.common.trans.FieldFormTranslator;
import kd.mpscmm.mscommon.writeoff.common.util.FormUtils;
import kd.mpscmm.mscommon.writeoff.form.entity.FormConditionFilter;
import kd.mpscmm.mscommon.writeoff.form.entity.FormSelectFieldKey;
import kd.mpscmm.mscommon.writeoff.lang.FormLang;

import org.apache.commons.collections.CollectionUtils;

/**
 * Implements RowClickEventListener so that entryRowClick receives clicks on the bill entry grid
 * once registerListener has attached this plugin to it.
 */
public class WriteOffTypeEditPlugin extends AbstractWfFormPlugin implements RowClickEventListener, IBillPlugin {

    /**
     * Query key passed to DB.queryDataSet when the record-bill lookup reads form metadata in
     * beforeF7WfRecordBill.
     */
    private static final String algoKey = WriteOffTypeEditPlugin.class.getName();

    @Override
    public void registerListener(EventObject e) {
        // Listeners are wired after the base class registers its own. Each field listed for
        // FormUtils.addF7Listener is routed to beforeF7Select, where its lookup list is filtered.
        super.registerListener(e);
        // 注册按钮点击事件
        addClickListeners("buttonap");
        // 注册F7点击事件
        FormUtils.addF7Listener(this, "botprule", "writeoffrecordbill", "wfmapping", "rbwfmapping", "wfbillalias", "srcbilltype",
            "targetbilltype");
        // 分录行的点击事件
        EntryGrid wfEntryGrid = getControl("writeoffbillentry");
        // Without this listener, clicking another bill row would not refresh the sub-entry's
        // editable state.
        wfEntryGrid.addRowClickListener(this);

        // 工具栏按钮的点击事件
        addItemClickListeners("advcontoolbarap1", "advcontoolbarap2");

        BotpPushHelper.showConvertRuleEdit(this.getView(), "botprule");
    }

    @Override
    protected String presetKey() {
        // Field key handed to AbstractWfFormPlugin as the preset marker for the form.
        return "ispreset";
    }

    /**
     * 加载数据后，根据核销单据处理显示
     * 
     * @param e 加载数据事件对象
     */
    @Override
    public void afterLoadData(EventObject e) {
        // Loaded data holds only stored keys, so readable names and condition views are rebuilt
        // before the form is shown.
        translateInfo();
    }

    /**
     * 加载数据后，根据单据类型分录子分录字段名跟key的值显示
     */
    private void translateInfo() {
        IDataModel model = this.getModel();
        try {
            // The translators run over the same model in a fixed order: sub-entry field keys to
            // names, then whole-field keys on the bill entry, then the two filter-condition
            // description and view pairs. Every call is keyed by the row's wfbillalias.
            FieldFormTranslator translator = FieldFormTranslator.create(this.getModel());
            translator.entryToSubEntryTranslate("writeoffbillentry", "wfbillalias", "wffieldsubentry", "writeofffieldkey",
                "writeofffieldname");

            translator.entryToEntryTranslate("writeoffbillentry", "wfbillalias", "wholefieldkey", "wholefieldname");

            CRConditionFormTranslator crTranslator = CRConditionFormTranslator.create(this.getModel());
            crTranslator.entryToEntryTranslate("writeoffbillentry", "wfbillalias", "filterconditiondesc_tag",
                "filterconditionview");

            crTranslator.entryToEntryTranslate("writeoffbillentry", "wfbillalias", "cfilterconditiondesc_tag",
                "cfilterconditionview");
        } catch (Exception e) {
            // Any failure shows its message and skips the translations that have not run yet.
            this.getView().showErrorNotification(e.getMessage());
            return;
        } finally {
            // Runs even after an error, so the display values written by the translators never
            // leave the form marked as modified.
            model.setDataChanged(false);
        }
    }

    /**
     * 加载数据后，对可视字段处理
     */
    @Override
    public void afterBindData(EventObject e) {
        // Order matters: visibility is set first because it writes isfeeshare, then per-row
        // editability and the main-share lock are applied. The dirty flag is cleared last, so that
        // write does not count as a user edit.
        super.afterBindData(e);
        this.setFeeShareAndMainShareVisiable();
        this.setSubEntryFieldEnable();
        this.lockMainShare();
        this.getModel().setDataChanged(false);
    }

    /**
     * 工具栏用户操作事件
     * 
     * @param e 用户操作参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // After adding or deleting a row, editability is recomputed only for the focused row. A
        // focus index of -1 means no row is focused, and nothing is refreshed.
        String operateKey = FormUtils.getOpKey(e);
        switch (operateKey) {
            case "newentry":
            case "deleteentry":
                EntryGrid wfBillEntry = this.getControl("writeoffbillentry");
                int billEntryFocusIndex = wfBillEntry.getEntryState().getFocusRow();
                if (-1 != billEntryFocusIndex) {
                    this.setSubEntryEnable(billEntryFocusIndex);
                    this.setSubEntryFieldEnable();
                }
                break;
            case "newentry_sub":
            case "deleteentry_sub":
                EntryGrid wfBillSubEntry = this.getControl("wffieldsubentry");
                int subEntryFocusIndex = wfBillSubEntry.getEntryState().getFocusRow();
                if (-1 != subEntryFocusIndex) {
                    // A sub-entry add or delete only needs the value-method rule reapplied to the
                    // focused sub-row.
                    this.setEnableByValueMethod(subEntryFocusIndex);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 判断是否可以新增行
     * 
     * @param args 操作前参数
     * @param model 数据模型
     * @param view 界面
     */
    @SuppressWarnings("unused")
    private void checkBeforeNewSubE(BeforeDoOperationEventArgs args, IDataModel model, IFormView view) {
        // Cancels the operation with a tip when no bill entry row is focused, so new sub-rows are
        // never added without a parent row.
        EntryGrid matchRelateGrid = this.getControl("writeoffbillentry");
        int pFocusIndex = matchRelateGrid.getEntryState().getFocusRow();
        if (pFocusIndex == -1) {
            view.showTipNotification(ResManager.loadKDString("请先选择核销单据分录行。", "WriteOffTypeEditPluginNotSelEntryRow",
                "mpscmm-mscommon-writeoff", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * 值发生变化后触发的事件
     * 
     * @param e 值对象
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        // Only the first change in the set is read. Its row index is used by the entry-field
        // cases, and header-field cases such as writeofftype ignore it.
        ChangeData changeSet = e.getChangeSet()[0];
        int rowIndex = changeSet.getRowIndex();
        switch (proName) {
            case "writeofftype":
                this.writeOffTypeChange();
                break;
            case "valuemethod":
                this.valueMethodChange(rowIndex);
                this.setEnableByValueMethod(rowIndex);
                break;
            case "writeoffbilltype":
                // Clearing runs before initialising, so the old conditions and sub-rows are gone
                // before the name, number and mapping of the new bill are written.
                this.clearWFBillEntryRow(rowIndex);
                this.initEntryRow(rowIndex);
                break;
            case "srcbilltype":
                this.billTypeChanged(rowIndex);
                break;
            case "targetbilltype":
                this.billTypeChanged(rowIndex);
                // The delete filter on the auto-generate entry is built on targetbilltype (see
                // getFormConditions), so a new target makes it stale.
                getModel().setValue("isdeletefilter", null, rowIndex);
                getModel().setValue("isdeletefilterdesc_tag", null, rowIndex);
                break;
            case "isautogenerate":
                this.isAutoGeneChanged(rowIndex);
                break;
            case "writeoffcalcfield":
                this.mainFieldChanged(e);
                break;
            case "calculationrule":
                this.calRuleFieldChanged(e);
                break;
            case "isinvolved": {
                // The sub-entry is cleared before its editability is recomputed, so a row that no
                // longer takes part ends up empty and locked.
                this.isInvolvedChanged(rowIndex);
                this.setSubEntryEnable(rowIndex);
                break;
            }
            case "writeoffrecordbill":
                this.wfRecordChanged();
                break;
            case "wfbillalias":
                this.writeoffAliasChanged(rowIndex);
                break;
            case "ismainshare":
                this.isManShare(changeSet, rowIndex);
                break;
            default:
                break;
        }

    }

    /**
     * 勾选主份额后进行的操作
     * 
     * @param changeSet 值对象
     * @param rowIndex 行号
     */
    private void isManShare(ChangeData changeSet, int rowIndex) {
        // The lock is recomputed first so the other rows' checkboxes follow the new choice.
        // Unticking deletes the shown sub-entry rows. Ticking sets the sub-entry of every other
        // bill row to null, so only the main-share row keeps field rows.
        this.lockMainShare();
        this.setSubEntryEnable(rowIndex);
        if (!(boolean)changeSet.getNewValue()) {
            this.getModel().deleteEntryData("wffieldsubentry");
        } else {
            for (int i = 0; i < this.getModel().getEntryEntity("writeoffbillentry").size(); i++) {
                if (i != rowIndex) {
                    DynamicObject entry = (DynamicObject)this.getModel().getEntryEntity("writeoffbillentry").get(i);
                    entry.set("wffieldsubentry", null);
                }

            }
        }

    }

    /**
     * 核销单据选择变化后触发
     * 
     * @param rowIndex 行号
     */
    private void writeoffAliasChanged(int rowIndex) {
        // The bill type is derived from the alias's wfbill, or cleared with it. Writing
        // writeoffbilltype through setValue reaches the writeoffbilltype case when the model
        // raises the change.
        DynamicObject alias = (DynamicObject)this.getModel().getValue("wfbillalias", rowIndex);
        if (alias == null) {
            getModel().setValue("writeoffbilltype", null, rowIndex);
        } else {
            DynamicObject wfBill = alias.getDynamicObject("wfbill");
            getModel().setValue("writeoffbilltype", wfBill, rowIndex);
        }
    }

    /**
     * 当核销记录变化
     */
    private void wfRecordChanged() {
        IDataModel model = this.getModel();
        // Every row's mapping is re-resolved against the new record. For example, a row whose bill
        // matches two enabled mappings gets null, and the user must pick one through the filtered
        // F7 list.
        DynamicObject wfRecord = (DynamicObject)model.getValue("writeoffrecordbill");
        DynamicObjectCollection entryEntity = model.getEntryEntity("writeoffbillentry");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject wfBill = (DynamicObject)model.getValue("writeoffbilltype", i);
            List<Object> wfRecordMapping = getWfRecordMapping(wfRecord, wfBill);
            if (CollectionUtils.isNotEmpty(wfRecordMapping) && wfRecordMapping.size() == 1) {
                model.setValue("wfmapping", wfRecordMapping.get(0), i);
            } else {
                model.setValue("wfmapping", null, i);
            }
        }
        // Refreshes the grid so that the mapping cells show the values just set.
        this.getView().updateView("writeoffbillentry");
    }

    /**
     * 当是否参与计提改变后，相关处理
     * 
     * @param rowIndex 行
     */
    private void isInvolvedChanged(int rowIndex) {
        IDataModel model = this.getModel();
        // Rows that stop taking part in the share calculation lose all their sub-entry field rows.
        boolean isinvolved = (boolean)model.getValue("isinvolved", rowIndex);
        // 如果不参与份额计提,清空字段子分录
        if (!isinvolved) {
            DynamicObject wfBillEntry = model.getEntryRowEntity("writeoffbillentry", rowIndex);
            DynamicObjectCollection wfFieldSubEntry = wfBillEntry.getDynamicObjectCollection("wffieldsubentry");
            wfFieldSubEntry.clear();
            // The collection is cleared directly on the data object, which does not refresh the
            // screen, hence the explicit updateView.
            this.getView().updateView("wffieldsubentry");
        }
    }

    /**
     * 计算规则勾选后，当前子分录行同时勾选计算字段
     * 
     * @param e 变化对象
     */
    private void calRuleFieldChanged(PropertyChangedArgs e) {
        // Only a change to true has an effect. It also ticks the calculation field on the same
        // current sub-row, so a calculation rule never sits on a row that is not the calculation
        // field.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (newValue instanceof Boolean) {
            boolean calRule = (boolean)newValue;
            if (calRule) {
                int curRowIndex = getModel().getEntryCurrentRowIndex("wffieldsubentry");
                getModel().setValue("writeoffcalcfield", true, curRowIndex);
            }
        }
    }

    /**
     * 当核销类型发生变化，重置主份额和计算规则
     */
    private void writeOffTypeChange() {
        // A new type invalidates earlier choices. Every bill row loses its main-share flag and
        // every sub-row loses its calculation rule, then the sub-entry and its buttons are enabled
        // again.
        this.setFeeShareAndMainShareVisiable();
        DynamicObjectCollection wfBillEntryCollection = this.getModel().getEntryEntity("writeoffbillentry");
        for (DynamicObject wfBillEntry : wfBillEntryCollection) {
            wfBillEntry.set("ismainshare", Boolean.FALSE);
            DynamicObjectCollection entries = wfBillEntry.getDynamicObjectCollection("wffieldsubentry");
            for (DynamicObject entry : entries) {
                entry.set("calculationrule", Boolean.FALSE);
            }
        }
        this.getView().setEnable(true, "wffieldsubentry", "newentry_sub", "deleteentry_sub");
        // The flags were set on data objects, not through setValue, so both grids are refreshed by
        // hand.
        this.getView().updateView("writeoffbillentry");
        this.getView().updateView("wffieldsubentry");

    }

    /**
     * 当核销类型改变后，参与费用分摊、主辅单据模式切换，以及相应的隐藏字段的设置
     */
    private void setFeeShareAndMainShareVisiable() {
        IDataModel model = this.getModel();
        // Both fields are first reset to shown and fee share to 0, so switching away from type "B"
        // restores them. With "B", fee share is forced to 1 and hidden while main share is shown.
        // Any other value, including null, hides main share.
        String writeoffType = (String)model.getValue("writeofftype");
        model.setValue("isfeeshare", Integer.valueOf(0));
        this.getView().setVisible(true, "isfeeshare", "ismainshare");
        if ("B".equals(writeoffType)) {
            model.setValue("isfeeshare", Integer.valueOf(1));
            this.getView().setVisible(false, "isfeeshare");
        } else {
            this.getView().setVisible(false, "ismainshare");
        }
    }

    /**
     * 根据核销类型设置子分录的字段是否可以编辑
     */
    private void setSubEntryEnable(int rowIndex) {
        IDataModel model = this.getModel();
        // Enables the sub-entry first, then disables it when the result is true. Since && binds
        // tighter than ||, the result is (no main share and type "B") or isinvolved missing or
        // false. For example, type "B" with main share unticked and involved ticked locks the
        // sub-entry, while type "A" with the same flags leaves it editable.
        this.getView().setEnable(true, "wffieldsubentry", "newentry_sub", "deleteentry_sub");
        Boolean isMainShere = (Boolean)model.getValue("ismainshare", rowIndex);
        Boolean isInvolved = (Boolean)model.getValue("isinvolved", rowIndex);
        String writeoffType = (String)model.getValue("writeofftype");
        boolean result = (isMainShere == null || !isMainShere) && "B".equals(writeoffType) || isInvolved == null || !isInvolved;
        if (result) {
            this.getView().setEnable(false, "wffieldsubentry", "newentry_sub", "deleteentry_sub");
        }
    }

    /**
     * 改变取值方法需要清除关联字段值
     */
    private void valueMethodChange(int rowIndex) {
        IDataModel model = this.getModel();
        // The plugin, field name and field key depend on the chosen method, so all three are
        // cleared on change.
        model.setValue("wffieldplugin", null, rowIndex);
        model.setValue("writeofffieldname", null, rowIndex);
        model.setValue("writeofffieldkey", null, rowIndex);
    }

    /**
     * 根据取值方法设置可编辑
     */
    private void setEnableByValueMethod(int rowIndex) {
        IDataModel model = this.getModel();
        // Works on a sub-entry row. Both inputs are locked first, then "A" unlocks the field name
        // and "C" unlocks the plugin. Any other method leaves both locked.
        this.getView().setEnable(false, rowIndex, "wffieldplugin", "writeofffieldname");
        String valueMethod = (String)model.getValue("valuemethod", rowIndex);
        switch (valueMethod) {
            case "A":
                this.getView().setEnable(true, rowIndex, "writeofffieldname");
                break;
            case "C":
                this.getView().setEnable(true, rowIndex, "wffieldplugin");
                break;
        }
    }

    /**
     * 设置子分录字段可编辑
     */
    private void setSubEntryFieldEnable() {
        // Applies the value-method rule to each row of the sub-entry currently shown, which is the
        // one under the focused bill row.
        DynamicObjectCollection wffieldsubentry = this.getModel().getEntryEntity("wffieldsubentry");
        if (wffieldsubentry == null) {
            return;
        }
        for (int subRowIndex = 0; subRowIndex < wffieldsubentry.size(); subRowIndex++) {
            this.setEnableByValueMethod(subRowIndex);
        }
    }

    /**
     * 初始化分录行数据
     */
    private void initEntryRow(int rowIndex) {
        // Copies the name and number of the selected bill, or clears them when there is none. The
        // mapping uses the same single-match rule as wfRecordChanged.
        DynamicObject record = (DynamicObject)this.getModel().getValue("writeoffrecordbill");
        DynamicObject writeoffBillType = (DynamicObject)this.getModel().getValue("writeoffbilltype", rowIndex);

        if (writeoffBillType == null) {
            this.getModel().setValue("writeoffbillname", null, rowIndex);
            this.getModel().setValue("writeoffbillnumber", null, rowIndex);
        } else {
            String billName = writeoffBillType.getString("name");
            String billNumber = writeoffBillType.getString("number");
            this.getModel().setValue("writeoffbillname", billName, rowIndex);
            this.getModel().setValue("writeoffbillnumber", billNumber, rowIndex);
        }

        List<Object> wfRecordMapping = getWfRecordMapping(record, writeoffBillType);
        if (CollectionUtils.isNotEmpty(wfRecordMapping) && wfRecordMapping.size() == 1) {
            this.getModel().setValue("wfmapping", wfRecordMapping.get(0), rowIndex);
        } else {
            this.getModel().setValue("wfmapping", null, rowIndex);
        }
        // Only this row is refreshed, because only its cells changed.
        this.getView().updateView("writeoffbillentry", rowIndex);
    }

    /**
     * 获取核销记录映射的集合
     * 
     * @param record 记录数据
     * @param wfBill 核销单据
     * @return 映射id集合
     */
    private List<Object> getWfRecordMapping(DynamicObject record, DynamicObject wfBill) {
        // Returns an empty list when the record or the bill is missing, which makes callers clear
        // wfmapping. Otherwise it returns the ids of enabled sbs_billfieldmapping rows that link
        // this record (targetobj) to this bill (sourcebill).
        if (record == null || wfBill == null) {
            return new ArrayList<>();
        }
        QFilter qFilter = new QFilter("targetobj", "=", record.getPkValue());
        qFilter.and("sourcebill", "=", wfBill.getPkValue());
        qFilter.and("isenable", "=", Boolean.TRUE);
        return QueryServiceHelper.queryPrimaryKeys("sbs_billfieldmapping", qFilter.toArray(), null, -1);
    }

    /**
     * 当选择计算字段，选中计算行，清空其他所有行
     * 
     * @param e 变化对象
     */
    private void mainFieldChanged(PropertyChangedArgs e) {
        // Keeps at most one calculation-field row in the sub-entry. For example, with three
        // sub-rows and row 1 ticked, rows 0 and 2 lose both flags and have calculationrule locked,
        // while row 1 gets calculationrule unlocked.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (newValue instanceof Boolean) {
            boolean isMainFieldJob = (boolean)newValue;
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("wffieldsubentry");
            int rowCount = entryEntity.size();
            int curRowIndex = this.getModel().getEntryCurrentRowIndex("wffieldsubentry");
            if (isMainFieldJob) {
                this.getView().setEnable(true, curRowIndex, "calculationrule");
                for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                    if (curRowIndex != rowIndex) {
                        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("wffieldsubentry", rowIndex);
                        // The other rows are changed directly on their data objects between
                        // beginInit and endInit, then each cell is redrawn with updateView.
                        this.getModel().beginInit();
                        entryRowEntity.set("writeoffcalcfield", Boolean.FALSE);
                        entryRowEntity.set("calculationrule", Boolean.FALSE);
                        this.getView().setEnable(false, rowIndex, "calculationrule");
                        this.getModel().endInit();
                        this.getView().updateView("writeoffcalcfield", rowIndex);
                        this.getView().updateView("calculationrule", rowIndex);
                    }
                }
            } else {
                // Unticking the calculation field also drops the calculation rule on that row, the
                // reverse of calRuleFieldChanged.
                this.getModel().setValue("calculationrule", Boolean.FALSE, curRowIndex);
            }
        }
    }

    /**
     * 是否自动生成被修改
     * 
     * @param rowIndex 行索引
     */
    private void isAutoGeneChanged(int rowIndex) {
        IDataModel model = this.getModel();
        // Turning auto-generation on clears both filter-condition pairs. This matches
        // checkIsAutoGenerate, which then refuses to open the filter page for that row.
        boolean isAutoGenerate = (boolean)model.getValue("isautogenerate", rowIndex);
        if (isAutoGenerate) {
            this.getModel().setValue("filterconditiondesc_tag", "", rowIndex);
            this.getModel().setValue("filterconditionview", "", rowIndex);
            this.getModel().setValue("cfilterconditiondesc_tag", "", rowIndex);
            this.getModel().setValue("cfilterconditionview", "", rowIndex);
        }
    }

    /**
     * 来源或目标单据变化后，带出唯一匹配的转换规则
     * 
     * @param rowIndex 行索引
     */
    private void billTypeChanged(int rowIndex) {
        // The rule is cleared unless both source and target bills are set. Only then are
        // candidates queried.
        IDataModel model = this.getModel();
        DynamicObject srcBillType = (DynamicObject)model.getValue("srcbilltype", rowIndex);
        DynamicObject targetBillType = (DynamicObject)model.getValue("targetbilltype", rowIndex);
        if (srcBillType == null || targetBillType == null) {
            this.getModel().setValue("botprule", null, rowIndex);
            return;
        }

        // 收集其他行已使用的转换规则编号
        Set<String> botpNumSet = new HashSet<>(16);
        // Rule numbers already used on other auto-generate rows are collected and excluded, so a
        // rule is never filled in twice.
        int entryRowCount = model.getEntryRowCount("autogenebillentry");
        for (int i = 0; i < entryRowCount; i++) {
            if (i == rowIndex) {
                continue;
            }
            DynamicObject botpRuleObj = (DynamicObject)model.getValue("botprule", i);
            if (botpRuleObj == null) {
                continue;
            }
            String botpNumber = botpRuleObj.getString("number");
            botpNumSet.add(botpNumber);
        }

        String srcBlTypeNum = this.findBillNum(srcBillType);
        String targetBlTypeNum = this.findBillNum(targetBillType);

        QFilter botpFilter = new QFilter("sourceentitynumber.number", "=", srcBlTypeNum);
        botpFilter.and("targetentitynumber.number", "=", targetBlTypeNum);
        botpFilter.and("number", "not in", botpNumSet);
        botpFilter.and("enabled", "=", Boolean.TRUE);

        // Candidates are enabled rules that convert the source entity into the target entity. The
        // rule is filled in only when exactly one remains. For example, if two rules match and one
        // is used on row 0, row 1 receives the other.
        DynamicObjectCollection botpObjs = QueryServiceHelper.query("botp_crlist", "id", botpFilter.toArray());
        if (botpObjs == null || botpObjs.size() == 0 || botpObjs.size() > 1) {
            this.getModel().setValue("botprule", null, rowIndex);
            return;
        }
        Long destBotpId = botpObjs.get(0).getLong("id");
        this.getModel().setValue("botprule", destBotpId, rowIndex);

    }

    /**
     * 获取单据标识
     * 
     * @param wfBillType 单据类型
     * @return 单据标识编号
     */
    private String findBillNum(DynamicObject wfBillType) {
        // Source and target rows are resolved through their wfbill reference, so the rule filter
        // compares entity numbers.
        return wfBillType.getDynamicObject("wfbill").getString("number");
    }

    /**
     * 清空核销单据分录行字段值
     * 
     * @param rowIndex 行索引
     */
    private void clearWFBillEntryRow(int rowIndex) {
        // Resets the row's conditions, turns auto-generation off, marks the row as involved,
        // clears the whole-field selection and empties its field sub-entry.
        IDataModel model = this.getModel();
        model.setValue("filterconditiondesc_tag", "", rowIndex);
        model.setValue("filterconditionview", "", rowIndex);
        model.setValue("cfilterconditiondesc_tag", "", rowIndex);
        model.setValue("cfilterconditionview", "", rowIndex);
        model.setValue("isautogenerate", Boolean.FALSE, rowIndex);
        model.setValue("isinvolved", Boolean.TRUE, rowIndex);
        model.setValue("wholefieldname", "", rowIndex);
        model.setValue("wholefieldkey", "", rowIndex);
        DynamicObject writeOffBillEntry = model.getEntryRowEntity("writeoffbillentry", rowIndex);
        DynamicObjectCollection wfFieldSubEntry = writeOffBillEntry.getDynamicObjectCollection("wffieldsubentry");
        wfFieldSubEntry.clear();
        this.getView().updateView("writeoffbillentry");
        // The lock is reapplied because the row's checkbox editability depends on the current
        // main-share state.
        this.lockMainShare();
    }

    /**
     * 核销单据分录行点击，根据是否参与份额计提改变子分录的状态
     */
    @Override
    public void entryRowClick(RowClickEvent e) {
        // Only clicks on the bill entry grid matter. Its row decides whether the shown sub-entry
        // is editable.
        Control control = (Control)e.getSource();
        int rowIndex = e.getRow();
        if ("writeoffbillentry".equals(control.getKey())) {
            this.setSubEntryEnable(rowIndex);
            this.setSubEntryFieldEnable();
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Before a row is deleted from either entry, PresetHelper checks that entry's own preset
        // flag field (wfbeispreset or peispreset) and can stop the click.
        String key = evt.getItemKey();
        final IFormView view = this.getView();
        final IDataModel model = this.getModel();
        if ("deleteentry_a".equals(key)) {
            /* 删除按钮校验 */
            PresetHelper.presetEntryRowDeleteCheck(view, model, evt, "autogenebillentry", "wfbeispreset");
        } else if ("deleteentryplugin".equals(key)) {
            /* 删除按钮校验 */
            PresetHelper.presetEntryRowDeleteCheck(view, model, evt, "pluginentity", "peispreset");
        }
    }

    /**
     * f7框选前，统一调用此方法返回，然后判断
     * 
     * @param e 选择结果
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Both mapping fields share one filter. Keys not listed open their lookups unfiltered.
        String proName = e.getProperty().getName();
        int rowIndex = e.getRow();
        switch (proName) {
            case "writeoffrecordbill":
                this.beforeF7WfRecordBill(e);
                break;
            case "botprule":
                this.beforeF7BotpRule(e, rowIndex);
                break;
            case "wfmapping":
            case "rbwfmapping":
                this.beforeF7WfMapping(e, rowIndex);
                break;
            case "srcbilltype":
                this.beforeF7WfSrcBillType(e);
                break;
            case "targetbilltype":
                this.beforeF7WfTagBillType(e);
                break;
            case "wfbillalias":
                this.beforeF7WfBillAlias(e);
                break;
            default:
                break;
        }
    }

    /**
     * 添加行，对主份额锁定
     * 
     * @param e 添加行事件参数
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // A new row must follow the current lock, for example staying unable to take main share
        // while another row holds it.
        super.afterAddRow(e);
        String entryRow = e.getEntryProp().getName();
        if ("writeoffbillentry".equals(entryRow)) {
            this.lockMainShare();
        }
    }

    /**
     * 删除单据分录行，对主份额锁定
     * 
     * @param e 删除行事件参数
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Deleting the main-share row frees main share for all remaining rows, so the lock is
        // recomputed.
        super.afterDeleteRow(e);
        String entryRow = e.getEntryProp().getName();
        if ("writeoffbillentry".equals(entryRow)) {
            this.lockMainShare();
        }
    }

    /**
     * 锁定主份额，其他不勾选时，主份额可勾选，有一个勾选后，其他的均为置灰状态
     */
    private void lockMainShare() {
        // Finds the main-share row, keeping the last ticked row if several are ticked. That row
        // keeps main share editable and cannot auto-generate. Other rows can auto-generate and can
        // take main share only when no row holds it. For example, with row 1 ticked out of three,
        // rows 0 and 2 have main share locked.
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("writeoffbillentry");
        int mainShareIndex = -1;
        for (int i = 0; i < entryEntity.size(); i++) {
            if ((boolean)model.getValue("ismainshare", i)) {
                mainShareIndex = i;
            }
        }
        boolean isOnMainShare = mainShareIndex >= 0;
        for (int i = 0; i < entryEntity.size(); i++) {
            if (i == mainShareIndex) {
                this.getView().setEnable(true, i, "ismainshare");
                this.getView().setEnable(false, i, "isautogenerate");
            } else {
                this.getView().setEnable(!isOnMainShare, i, "ismainshare");
                this.getView().setEnable(true, i, "isautogenerate");
            }
        }
    }

    /**
     * 核销单据别名过滤
     * 
     * @param e 选择结果
     */
    @SuppressWarnings("unchecked")
    private void beforeF7WfBillAlias(BeforeF7SelectEvent e) {
        // Offers only aliases whose writeofftypenumber is this type's own number or an empty
        // string.
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        List<String> list = new ArrayList<>(4);
        String number = (String)this.getModel().getValue("number");
        list.add(number);
        list.add("");
        QFilter qFilter = new QFilter("writeofftypenumber", "in", list);
        showParameter.getListFilterParameter().setQFilters(Collections.singletonList(qFilter));
    }

    /**
     * 目标核销单据过滤
     * 
     * @param e 选择结果
     */
    private void beforeF7WfTagBillType(BeforeF7SelectEvent e) {
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        // Target bills come from bill rows marked auto-generate, and source bills (below) from the
        // rows that are not. For example, with alias A on an auto row and alias B on a manual row,
        // the target list offers A and the source list offers B.
        List<Long> tagBills = getBillAliasByWay(true);
        QFilter qFilter = new QFilter("id", "in", tagBills);
        showParameter.getListFilterParameter().setQFilters(Collections.singletonList(qFilter));
    }

    /**
     * 来源核销单据过滤
     * 
     * @param e 选择结果
     */
    private void beforeF7WfSrcBillType(BeforeF7SelectEvent e) {
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        List<Long> srcBills = getBillAliasByWay(false);
        QFilter qFilter = new QFilter("id", "in", srcBills);
        showParameter.getListFilterParameter().setQFilters(Collections.singletonList(qFilter));
    }

    /**
     * 根据是否自动生成获取核销单据别名
     * 
     * @param isAutoBill true：自动生成的核销单据，false：非自动生成的核销单据
     * @return 核销单据别名id集合
     */
    private List<Long> getBillAliasByWay(boolean isAutoBill) {
        List<Long> bills = new ArrayList<>(16);
        DynamicObjectCollection entryEntitys = this.getModel().getEntryEntity("writeoffbillentry");
        for (DynamicObject entiy : entryEntitys) {
            DynamicObject alias = entiy.getDynamicObject("wfbillalias");
            // A row qualifies when its auto-generate flag equals the requested one and it has an
            // alias. With no such row the list is empty.
            boolean auto = isAutoBill == entiy.getBoolean("isautogenerate");
            if (alias != null && auto) {
                bills.add((Long)alias.getPkValue());
            }
        }
        return bills;
    }

    /**
     * 映射关系F7选择前过滤
     * 
     * @param e 选择结果
     * @param rowIndex 当前行索引
     */
    private void beforeF7WfMapping(BeforeF7SelectEvent e, int rowIndex) {
        // Needs a record and a bill on the row, and otherwise cancels with a tip. The filter
        // repeats getWfRecordMapping's criteria, so the list shows the same candidates that
        // automatic filling considered.
        IDataModel model = this.getModel();
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        DynamicObject wfRecord = (DynamicObject)model.getValue("writeoffrecordbill");
        if (wfRecord == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先输入核销记录存储。", "WriteOffTypeEditPlugin_0",
                "mpscmm-mscommon-writeoff", new Object[0]));
            e.setCancel(true);
            return;
        }

        DynamicObject wfBill = (DynamicObject)model.getValue("writeoffbilltype", rowIndex);
        if (wfBill == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先输入当前行核销单据。", "WriteOffTypeEditPlugin_1",
                "mpscmm-mscommon-writeoff", new Object[0]));
            e.setCancel(true);
            return;
        }
        QFilter qFilter = new QFilter("targetobj", "=", wfRecord.getPkValue());
        qFilter.and("sourcebill", "=", wfBill.getPkValue());
        qFilter.and("isenable", "=", Boolean.TRUE);
        showParameter.getListFilterParameter().setQFilters(Collections.singletonList(qFilter));
    }

    /**
     * 核销记录单据F7选择前执行操作
     * 
     * @param e 选择结果
     */
    private void beforeF7WfRecordBill(BeforeF7SelectEvent e) {
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        String sql =
            "select   a.fnumber   from t_meta_formdesign  a  where a.finheritpath in (select  b.fid from t_meta_formdesign b where  b.fnumber in ('msmod_updownwfrecordtpl','msmod_leftrighwfrecordtpl','msmod_leftrtamounttpl','msmod_mainassisttpl','msmod_updownamounttpl'))";
        // Reads from the metadata database the numbers of forms whose finheritpath matches the ids
        // of the listed template forms. Those numbers become the id filter of the lookup.
        DataSet data = DB.queryDataSet(algoKey, DBRoute.meta, sql);
        List<String> list = new ArrayList<>(16);
        try {
            while (data.hasNext()) {
                String billType = data.next().getString("fnumber");
                list.add(billType);
            }
        } finally {
            // The DataSet is closed in finally so it is released even if reading a row fails.
            data.close();
        }
        QFilter qFilter = new QFilter("id", "in", list);
        showParameter.getListFilterParameter().setQFilters(Collections.singletonList(qFilter));
    }

    /**
     * 选择botp规则过滤
     * 
     * @param e 选择结果
     * @param rowIndex 当前行索引
     */
    @SuppressWarnings("unchecked")
    private void beforeF7BotpRule(BeforeF7SelectEvent e, int rowIndex) {
        // Uses the same criteria as billTypeChanged, including the exclusion of rules used on
        // other rows, but lists every candidate instead of filling in a single match.
        IDataModel model = this.getModel();
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        DynamicObject srcBillType = (DynamicObject)model.getValue("srcbilltype", rowIndex);
        if (srcBillType == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先输入来源单据。", "WriteOffTypeEditPlugin_2",
                "mpscmm-mscommon-writeoff", new Object[0]));
            e.setCancel(true);
            return;
        }
        DynamicObject targetBillType = (DynamicObject)model.getValue("targetbilltype", rowIndex);
        if (targetBillType == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先输入目标单据。", "WriteOffTypeEditPlugin_3",
                "mpscmm-mscommon-writeoff", new Object[0]));
            e.setCancel(true);
            return;
        }
        // 收集其他行已使用的转换规则编号
        Set<String> botpNumSet = new HashSet<>();
        int entryRowCount = model.getEntryRowCount("autogenebillentry");
        for (int i = 0; i < entryRowCount; i++) {
            if (i == rowIndex) {
                continue;
            }
            DynamicObject botpRuleObj = (DynamicObject)model.getValue("botprule", i);
            if (botpRuleObj == null) {
                continue;
            }
            String botpNumber = botpRuleObj.getString("number");
            botpNumSet.add(botpNumber);
        }
        String srcBlTypeNum = this.findBillNum(srcBillType);
        String targetBlTypeNum = this.findBillNum(targetBillType);
        QFilter botpFilter = new QFilter("sourceentitynumber.number", "=", srcBlTypeNum);
        botpFilter.and("targetentitynumber.number", "=", targetBlTypeNum);
        botpFilter.and("enabled", "=", Boolean.TRUE);
        botpFilter.and("number", "not in", botpNumSet);
        showParameter.getListFilterParameter().setQFilters(Collections.singletonList(botpFilter));
    }

    /**
     * 返回过滤条件字段配置
     * 
     * @return 筛选字段列表
     */
    @Override
    protected List<FormConditionFilter> getFormConditions() {
        // The first two conditions are edited per bill row and keyed by wfbillalias. The third is
        // built on targetbilltype in the auto-generate entry, which is why propertyChanged clears
        // isdeletefilter when the target changes.
        return Arrays.asList(
            FormConditionFilter.build("wfbillalias", "writeoffbillentry", "filterconditionview", "filterconditiondesc"),
            FormConditionFilter.build("wfbillalias", "writeoffbillentry", "cfilterconditionview",
                "cfilterconditiondesc"),
            FormConditionFilter.build("targetbilltype", "autogenebillentry", "isdeletefilter", "isdeletefilterdesc",
                false));
    }

    /**
     * 返回字段选择配置
     * 
     * @return 筛选字段列表
     */
    @Override
    protected List<FormSelectFieldKey> getSelectFieldKey() {
        // The whole-field choice sits on the bill row. The sub-entry field choice resolves its
        // alias from the parent bill row, named through setBillAliasEntryKey.
        FormSelectFieldKey wfWholeFieldKey =
            FormSelectFieldKey.buildBoolean("wfbillalias", "writeoffbillentry", "wholefieldname", "wholefieldkey");
        FormSelectFieldKey wfBillFieldKey =
            FormSelectFieldKey.buildQuantity("wfbillalias", "wffieldsubentry", "writeofffieldname", "writeofffieldkey");
        wfBillFieldKey.setBillAliasEntryKey("writeoffbillentry");
        return Arrays.asList(wfWholeFieldKey, wfBillFieldKey);
    }

    /**
     * 筛选弹框打开前触发操作
     * 
     * @param formCondition 选择条件
     */
    @Override
    protected boolean beforeShowFilterPage(FormConditionFilter formCondition) {
        super.beforeShowFilterPage(formCondition);
        switch (formCondition.getCondtionKey()) {
            case "filterconditionview":
            case "cfilterconditionview":
                return this.checkIsAutoGenerate();
            default:
                break;
        }
        return true;
    }

    /**
     * 筛选弹框打开前校验是否已启用自动生成
     */
    private boolean checkIsAutoGenerate() {
        // Checks the current bill row. A true value shows a tip and stops the filter page from
        // opening.
        int entryCurrRow = this.getModel().getEntryCurrentRowIndex("writeoffbillentry");
        boolean isAutoGenerate = (boolean)this.getModel().getValue("isautogenerate", entryCurrRow);
        if (isAutoGenerate) {
            this.getView().showTipNotification(ResManager.loadKDString("已启用自动生成，不能设置过滤条件。",
                "WriteOffTypeEditPluginCannotSetCdit", "mpscmm-mscommon-writeoff", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 点击字段前判断
     * 
     * @param fieldKey 字段key
     */
    @Override
    protected void beforeClickFieldKey(FormSelectFieldKey fieldKey) {
        // A row that does not take part cannot choose whole fields. The exception is thrown before
        // the base handler runs.
        if ("wholefieldname".equals(fieldKey.getFieldName())) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("writeoffbillentry");
            if (!(boolean)this.getModel().getValue("isinvolved", rowIndex)) {
                throw new KDBizException(FormLang.wfBillIsNotInvolved());
            }
        }
        super.beforeClickFieldKey(fieldKey);
    }

    /**
     * 获取排除的字段
     * 
     * @param fieldKey 字段key
     */
    @Override
    protected IColsSelectStrategy getSelectStrategy(FormSelectFieldKey fieldKey) {
        // Keys already chosen in the shown sub-entry are excluded from the field picker, so the
        // same field cannot be selected twice. For example, if the rows hold keys k1 and k2, both
        // are removed from the list.
        if ("writeofffieldname".equals(fieldKey.getFieldName())) {
            List<String> fields = new ArrayList<>();
            DynamicObjectCollection writeOffBillEntry = this.getModel().getEntryEntity("wffieldsubentry");
            for (DynamicObject entry : writeOffBillEntry) {
                fields.add(entry.getString("writeofffieldkey"));
            }
            return new ExcludeFieldStrategy(fields);
        }
        return super.getSelectStrategy(fieldKey);
    }
}
