/*
 * Drives the edit card for a write-off scheme, which has a main entry (msmod_scheme_bill) and a
 * sub-entry (msmod_sch_subentry). The main entry holds write-off bills with their filter
 * conditions and their write-off and reverse write-off operations. The sub-entry holds linked
 * schemes and the write-off method checkboxes. After load, stored condition and operation codes
 * are translated into display text. After binding or adding rows, preset flags and fee-share mode
 * decide which cells are editable. Clicking an operation-name field opens a modal chooser, and its
 * close callback writes the comma-joined names and numbers back to the current main row. Field
 * changes clear dependent row data, fill the header write-off type from a chosen scheme and keep
 * the method checkboxes mutually exclusive.
 */
package kd.mpscmm.mscommon.writeoff.form.schemeset;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.common.helper.PresetHelper;
import kd.mpscmm.mscommon.writeoff.common.trans.CRConditionFormTranslator;
import kd.mpscmm.mscommon.writeoff.common.trans.OpNameFormTranslator;
import kd.mpscmm.mscommon.writeoff.common.util.FormUtils;
import kd.mpscmm.mscommon.writeoff.common.util.WfWarnException;
import kd.mpscmm.mscommon.writeoff.form.AbstractWfTypeBaseDataPlugin;
import kd.mpscmm.mscommon.writeoff.form.entity.FormConditionFilter;

import org.apache.commons.lang.StringUtils;

/**
 * 实现功能：核销方案配置卡片
 */
public class SchemeSetEditPlugin extends AbstractWfTypeBaseDataPlugin {
    /**
     * Sub-entry checkbox keys whose editability is switched together, as one array passed to
     * setEnable for a single row.
     */
    private static final String[] SCHEME_CONFIG_KEY = {"sub_whole","sub_lastwhole" ,"sub_equalsfirst","sub_rbpriority","sub_equalsfirst","sub_onlyequals"};

    /**
     * 注册界面事件的监听
     */
    @Override
    public void registerListener(EventObject e) {
        // The base registration runs first, then this plugin adds its own listeners on top.
        super.registerListener(e);
        // Click listeners on the operation fields let click() open the operation chooser for these
        // text fields.
        addClickListeners(new String[]{"writeoffop", "writeoffopname", "rewriteoffopname"});
        // Lookups on the bill and sub-entry scheme fields are routed to beforeF7Select, which
        // narrows the lists shown.
        FormUtils.addF7Listener(this, "writeoffbill", "sub_wf_scheme");
        // Item clicks on both entry toolbars reach beforeItemClick, where row deletion is checked.
        addItemClickListeners(new String[]{"advcontoolbarap", "advcontoolbarap11"});
    }

    /***
     * 功能：节点编辑和新增页面工具栏按钮事件监听
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();

        // Each delete button goes to the same helper, called with its own entry key and that
        // entry's row preset flag field, together with the click event.
        if ("deleterow".equals(key)) {
            // 节点删除
            PresetHelper.presetEntryRowDeleteCheck(view,model,evt,"msmod_scheme_bill","sbispreset");
        } else if("deletesubrow".equals(key)){
            PresetHelper.presetEntryRowDeleteCheck(view,model,evt,"msmod_sch_subentry","seispreset");
        }
    }

    @Override
    protected String presetKey() {
        // Header preset flag field key handed to the base class through this override.
        return "preset";
    }

    /**
     * 功能描述：绑定数据后，根据预置标识控制单元格是否可编辑
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Fee-share mode is read once and reused for every sub-entry row below.
        boolean feeShare = isFeeShare();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("msmod_scheme_bill");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = (DynamicObject) entryEntity.get(i);
            boolean isPreset = entry.getBoolean("sbispreset");
            // The condition cell follows the row's preset flag: a row with sbispreset true gets
            // cwriteoffbillfilter enabled, and a row with false gets it disabled.
            this.getView().setEnable(isPreset, i, new String[]{"cwriteoffbillfilter"});
        }
        // In fee-share mode every sub-entry row has its method checkboxes disabled, whatever its
        // preset state.
        if(feeShare){
            int subRowCount = this.getModel().getEntryRowCount("msmod_sch_subentry");
            for (int j = 0; j < subRowCount; j++) {
                this.getView().setEnable(Boolean.FALSE, j, SCHEME_CONFIG_KEY);
            }
        }
        // The main entry grid is refreshed so the enable changes made above become visible.
        this.getView().updateView("msmod_scheme_bill");
    }

    /**
     * 功能描述：加载数据后，翻译字段的内容
     */
    @Override
    public void afterLoadData(EventObject e) {
        // 翻译分录单据为核销要求
        translateInfo();
    }

    /**
     * 功能描述：翻译分录的单据或操作为核销要求
     */
    private void translateInfo() {
        IDataModel model = this.getModel();
        try {
            // The condition translator turns the stored condition tag of each row's bill into the
            // readable writeoffbillfilter text.
            CRConditionFormTranslator crTranslator = CRConditionFormTranslator.create(model);
            crTranslator.entryToEntryTranslate("msmod_scheme_bill", "writeoffbill",
                    "filterconditiondesc_tag", "writeoffbillfilter");
            // The operation translator maps the stored operation numbers of the row's bill into
            // the name fields, first for write-off and then for reverse write-off.
            OpNameFormTranslator translator = OpNameFormTranslator.create(model);
            translator.entryToEntryTranslate("msmod_scheme_bill", "writeoffbill",
                    "writeoffop", "writeoffopname");
            translator.entryToEntryTranslate("msmod_scheme_bill", "writeoffbill",
                    "rewriteoffop", "rewriteoffopname");
        } catch (Exception e) {
            // Any translation failure is shown as an error notification instead of interrupting
            // the load.
            this.getView().showErrorNotification(e.getMessage());
        } finally {
            // Runs even after a failure, so the values written purely for display do not leave the
            // freshly loaded record marked as modified.
            model.setDataChanged(false);
        }
    }

    /**
     * 功能描述：新增行时，根据预置标识控制单元格是否可编辑
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // Only rows added to the main entry are handled; new sub-entry rows keep their default
        // editability.
        String entryName = e.getEntryProp().getName();
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        //主分录
        if ("msmod_scheme_bill".equals(entryName)) {
            boolean feeShare = isFeeShare();
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                int rowIndex = rowDataEntity.getRowIndex();
                boolean isPreset = rowDataEntity.getDataEntity().getBoolean("sbispreset");
                // The same preset rule as afterBindData is applied to the condition cell of each
                // new row.
                this.getView().setEnable(isPreset, rowIndex, new String[]{"cwriteoffbillfilter"});
                if(feeShare){
                    // In fee-share mode the scheme checkbox keys on the new row also follow the
                    // row's preset flag.
                    this.getView().setEnable(isPreset, rowIndex, SCHEME_CONFIG_KEY);
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        // A WfWarnException raised anywhere in the handler, including inside super.click, ends as
        // a tip notification rather than an error.
        try {
            super.click(evt);

            Object source = evt.getSource();
            if (!(source instanceof TextEdit)) {
                return;
            }
            TextEdit textEdit = (TextEdit) source;
            String fieldKey = textEdit.getFieldKey();
            // Only the two operation-name fields open the chooser; other registered fields stop
            // here.
            if (!"writeoffopname".equals(fieldKey) && !"rewriteoffopname".equals(fieldKey)) {
                return;
            }

            // The operation list depends on the bill chosen in the current main row, so a missing
            // bill stops with a tip.
            int entryCurrRow = textEdit.getModel().getEntryCurrentRowIndex("msmod_scheme_bill");
            Object writeOffBillType = this.getModel().getValue("writeoffbill", entryCurrRow);
            if (writeOffBillType == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入核销单据。", "WriteOffTypeEditPluginInputWFBTypeErr", "mpscmm-mscommon-writeoff"));
                return;
            }

            // The number of the bill's wfbill is the entity whose operations the chooser lists.
            String wfBillType = ((DynamicObject) writeOffBillType).getDynamicObject("wfbill").getString("number");
    
            switch (fieldKey) {
                case "writeoffopname":
                    // Each field passes its own action id, so closedCallBack knows which name and
                    // number pair to fill.
                    this.showEntryOpForm(this, this.getView(), wfBillType, "buttonKeyCB", "writeoffopname", entryCurrRow);
                    break;
                case "rewriteoffopname":
                    this.showEntryOpForm(this, this.getView(), wfBillType, "rebuttonKeyCB", "rewriteoffopname", entryCurrRow);
                    break;
            }
        }catch (WfWarnException e){
            getView().showTipNotification(e.getMessage());
        }

    }
    public void showEntryOpForm(AbstractFormPlugin formPlugin, IFormView view, String entityNumber, String closeCallBackActionId, String opName, int entryCurrRow) {
        List<String> filterOp = new ArrayList<>();

        // The row is read again from the main entry's current row.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("msmod_scheme_bill");
        // The operations already chosen on the opposite field are passed as filterOp. For example,
        // a rewriteoffop of "audit,submit" becomes ["audit","submit"] when the write-off chooser
        // opens.
        if("writeoffopname".equals(opName)){
            String value = (String) this.getModel().getValue("rewriteoffop", rowIndex);
            if (value != null) {
                filterOp = Arrays.asList(value.split(","));
            }
        }else{
            String value = (String) this.getModel().getValue("writeoffop", rowIndex);
            if (value != null) {
                filterOp = Arrays.asList(value.split(","));
            }
        }

        // Bill number and filter list travel to the chooser inside one JSON object under the
        // custom param key "params".
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("billType", entityNumber);
        jsonObject.put("filterOp", filterOp);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("msmod_button");
        showParameter.getCustomParams().put("params", jsonObject);
        // The close callback targets the given plugin with the action id, and the form opens
        // modally.
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, closeCallBackActionId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        IDataModel bill = this.getModel();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // The header write-off type is read once. The bill lookup requires it, while the scheme
        // lookup only narrows by it when present.
        Object writeOffTypeOb = bill.getValue("writeofftype");
        DynamicObject writeOffType = (DynamicObject) writeOffTypeOb;

        switch (fieldKey) {
            case "writeoffbill":
                if(writeOffTypeOb==null){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核销类别。", "SchemeEditPlugin_0", "mpscmm-mscommon-writeoff"));
                    // Cancelling the event keeps the bill lookup from opening until a type is
                    // chosen.
                    e.setCancel(true);
                    return;
                }
                wfBillF7Select(showParameter, writeOffType);
                break;
            case "sub_wf_scheme":
                wfBillSchemeF7Select(showParameter,writeOffType);
                break;
            default:
                break;
        }
    }

    private void wfBillSchemeF7Select(ListShowParameter showParameter, DynamicObject writeOffType) {
        //核销方案过滤，去掉明细分录已选和无条件类型的方案
        List<Object> list = new ArrayList<>();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("msmod_sch_subentry");
        for (DynamicObject entry:entryEntity){
            DynamicObject dynamicObject = entry.getDynamicObject("sub_wf_scheme");
            if(dynamicObject!=null){
                list.add(dynamicObject.getPkValue());
            }
        }
        QFilter qFilter1 = new QFilter("id", "not in", list);
        if(writeOffType!=null){
            // The key is converted through its string form, so an Integer or Long key both become
            // a Long for the filter.
            Long writeOffTypeId = Long.parseLong(writeOffType.getPkValue().toString());
            QFilter qFilter = new QFilter("writeofftype", "=", writeOffTypeId);
            qFilter1.and(qFilter);
        }
        // Schemes flagged as unconditional match are always excluded, whether or not a type is
        // set.
        qFilter1.and("isunconditionmatch","=",Boolean.FALSE);
        showParameter.getListFilterParameter().setFilter(qFilter1);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Each change in the set is handled with its own row index, so a change touching three
        // rows runs the matching handler three times.
        for (int i = 0; i < valueSet.length; i++) {
            Object newValue = valueSet[i].getNewValue();
            int rowIndex = valueSet[i].getRowIndex();
            switch (fieldName) {
                case "writeoffbill":
                    writeoffbillChanged(rowIndex);
                    break;
                case "sub_wf_scheme":
                    // The scheme handler takes the new value instead of the row, because it fills
                    // a header field.
                    writeoffSchemeChenged(newValue);
                    break;
                // sub_rbpriority has no case here, so checking it clears nothing, although
                // checking sub_whole clears it.
                case "sub_whole":
                    //全额
                    writeoffMethodChanged("sub_whole", rowIndex);
                    break;
                case "sub_lastwhole":
                    //尾款
                    writeoffMethodChanged("sub_lastwhole", rowIndex);
                    break;
                case "sub_equalsfirst":
                    //同源优先
                    writeoffMethodChanged("sub_equalsfirst", rowIndex);
                    break;
                case "sub_onlyequals":
                    //同源核销
                    writeoffMethodChanged("sub_onlyequals", rowIndex);
                    break;
                case "writeoffopname":
                    //核销操作名称
                    writeOffOpNameChanged(rowIndex);
                    break;
                case "rewriteoffopname":
                    //反核销操作名称
                    reWriteOffOpNameChanged(rowIndex);
                    break;
                default:
                    break;
            }
        }
    }

    private void writeoffSchemeChenged(Object newValue) {
        //核销方案，自动带出核销类别
        if(newValue==null){
            return;
        }
        DynamicObject scheme = (DynamicObject)newValue;
        IDataModel model = this.getModel();
        Object writeOffTypeOb = model.getValue("writeofftype");
        if(writeOffTypeOb==null){
            // The type is written in init mode and then refreshed with updateView, so the header
            // is filled from the scheme without running the normal change handling of that field.
            model.beginInit();
            model.setValue("writeofftype",scheme.get("writeofftype"));
            model.endInit();
            this.getView().updateView("writeofftype");
        }
    }

    private void reWriteOffOpNameChanged(int rowIndex) {
        String value = (String)this.getModel().getValue("rewriteoffopname", rowIndex);
        // Emptying the displayed names, whether null or "", also clears the stored operation
        // numbers so they do not outlive the names.
        if(StringUtils.isEmpty(value)){
            this.getModel().setValue("rewriteoffop", null);
        }
    }

    private void writeOffOpNameChanged(int rowIndex) {
        String value  = (String)this.getModel().getValue("writeoffopname", rowIndex);
        if(StringUtils.isEmpty(value)){
            this.getModel().setValue("writeoffop", null);
        }
    }


    /**
     * 功能描述：勾选某种核销方式后，取消与之互斥的其他方式的勾选
     */
    private void writeoffMethodChanged(String op, int rowIndex) {
        IDataModel model = this.getModel();
        // Each branch runs only when its box was just checked; unchecking changes nothing. For
        // example, checking sub_whole on row 2 sets sub_equalsfirst, sub_onlyequals,
        // sub_rbpriority and sub_lastwhole to false on row 2. Those writes re-enter
        // propertyChanged, but each new value is false, so no further clearing cascades.
        if ("sub_whole".equals(op) && (Boolean) model.getValue("sub_whole", rowIndex)) {
            model.setValue("sub_equalsfirst", false,rowIndex);
            model.setValue("sub_onlyequals", false,rowIndex);
            model.setValue("sub_rbpriority", false,rowIndex);
            model.setValue("sub_lastwhole", false,rowIndex);
        } else if ("sub_equalsfirst".equals(op) && (Boolean) model.getValue("sub_equalsfirst", rowIndex)) {
            //同原优先若勾选--》仅同原取消勾选，全额取消勾选
            model.setValue("sub_onlyequals", false,rowIndex);
            model.setValue("sub_whole", false,rowIndex);
            model.setValue("sub_lastwhole", false,rowIndex);
        } else if ("sub_onlyequals".equals(op) && (Boolean) model.getValue("sub_onlyequals", rowIndex)) {
            //仅同原若勾选--》同原优先取消勾选，全额取消勾选
            model.setValue("sub_equalsfirst", false,rowIndex);
            model.setValue("sub_whole", false,rowIndex);
            model.setValue("sub_lastwhole", false,rowIndex);
        }else if ("sub_lastwhole".equals(op) && (Boolean) model.getValue("sub_lastwhole", rowIndex)) {
            //尾款若勾选--》同原优先、仅同原、全额取消勾选
            model.setValue("sub_equalsfirst", false,rowIndex);
            model.setValue("sub_onlyequals", false,rowIndex);
            model.setValue("sub_whole", false,rowIndex);
        }
    }

    private void writeoffbillChanged(int rowIndex) {
        // A different bill makes the old bill's conditions and operations meaningless, so the row
        // is cleared.
        clearRowData(rowIndex);
    }

    /**
     * 功能描述：清空分录行的过滤条件和核销操作
     */
    private void clearRowData(int rowIndex) {
        IDataModel model = this.getModel();
        // Both condition sets, the plain one and the c-prefixed one, are cleared with their tag
        // and description fields, followed by the operation numbers and names.
        model.setValue("writeoffbillfilter",null,rowIndex);
        model.setValue("filtercondition",null,rowIndex);
        model.setValue("filtercondition_tag",null,rowIndex);
        model.setValue("filterconditiondesc",null,rowIndex);
        model.setValue("filterconditiondesc_tag",null,rowIndex);
        model.setValue("cwriteoffbillfilter",null,rowIndex);
        model.setValue("cfiltercondition",null,rowIndex);
        model.setValue("cfiltercondition_tag",null,rowIndex);
        model.setValue("cfilterconditiondesc",null,rowIndex);
        model.setValue("cfilterconditiondesc_tag",null,rowIndex);
        model.setValue("writeoffop",null,rowIndex);
        model.setValue("writeoffopname",null,rowIndex);
        model.setValue("rewriteoffop",null,rowIndex);
        model.setValue("rewriteoffopname",null,rowIndex);
    }

    @Override
    protected void clearWriteOffType() {
        // When the write-off type is cleared, the description is reset and both entries are
        // emptied, since their bills and schemes were picked under that type.
        this.getModel().setValue("description", null);
        this.getView().updateView("description");
        //删除相关的分录行
        this.getModel().deleteEntryData("msmod_scheme_bill");
        this.getModel().deleteEntryData("msmod_sch_subentry");
    }

    /**
     * 功能描述：核销单据的F7只显示核销单据列表中的数据
     *
     * @param showParameter 列表过滤参数
     * @param writeOffType  核销分类
     */
    private void wfBillF7Select(ListShowParameter showParameter, DynamicObject writeOffType) {
        // The bill lookup shows only the ids returned by getWriteOffTypeBillAlias.
        QFilter wfBillQFilter = new QFilter("id", "in", this.getWriteOffTypeBillAlias());
        showParameter.getListFilterParameter().setFilter(wfBillQFilter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String closeActionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A close without an action id or without returned data leaves the row unchanged.
        if (StringUtils.isEmpty(closeActionId) || returnData == null) {
            return;
        }
        switch (closeActionId) {
            case "buttonKeyCB":
                // The target row is the main entry's current row at close time.
                int entryRow = this.getModel().getEntryCurrentRowIndex("msmod_scheme_bill");
                this.setButtonKey(returnData, entryRow, "writeoffopname", "writeoffop");
                break;
            case "rebuttonKeyCB":
                int reEntryRow = this.getModel().getEntryCurrentRowIndex("msmod_scheme_bill");
                this.setButtonKey(returnData, reEntryRow, "rewriteoffopname", "rewriteoffop");
                break;
            default:
                break;
        }
    }

    private void setButtonKey(Object returnData, int entryRow, String opNameKey, String opKey) {
        // The returned data is read as a list of maps with opname and opnumber entries. Both lists
        // keep that order, so the i-th name matches the i-th number.
        List<Map<String, Object>> objects = (List<Map<String, Object>>) returnData;
        List<String> opNames = new ArrayList<>(16);
        List<String> opNums = new ArrayList<>(16);
        for (Map<String, Object> map : objects) {
            String opname = (String) map.get("opname");
            String opnumber = (String) map.get("opnumber");
            opNames.add(opname);
            opNums.add(opnumber);
        }
        // For example, [{opname:Audit, opnumber:audit}, {opname:Submit, opnumber:submit}] stores
        // "Audit,Submit" as the names and "audit,submit" as the numbers. An empty list stores
        // empty strings.
        this.getModel().setValue(opNameKey, StringUtils.join(opNames, ','), entryRow);
        this.getModel().setValue(opKey, StringUtils.join(opNums, ','), entryRow);
    }

    /***
     * 功能：指定单据界面条件选择数据定义
     */
    @Override
    protected List<FormConditionFilter> getFormConditions() {
        // Two condition definitions on the main entry's bill field: writeoffbillfilter is
        // described by filterconditiondesc, and cwriteoffbillfilter by cfilterconditiondesc.
        return Arrays.asList(
                FormConditionFilter.build("writeoffbill", "msmod_scheme_bill", "writeoffbillfilter", "filterconditiondesc"),
                FormConditionFilter.build("writeoffbill", "msmod_scheme_bill", "cwriteoffbillfilter", "cfilterconditiondesc")
        );
    }
}
