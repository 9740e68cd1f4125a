/*
 * Drives an edit form that pairs a write-off bill and one of its operations with entry rows of
 * write-off types and scheme sets. When a bill is set, the operation combo is rebuilt from that
 * bill form's entity operations whose keys appear in enabled scheme sets. Changing the bill or
 * operation after a first value shows a confirm; the old value is kept in the page cache under the
 * callback id, so the callback can either clear data or put the old value back. F7 lookups for
 * type and scheme set are narrowed by the chosen bill and operation and by values already on other
 * rows, and picking a type fills the row's scheme set when exactly one enabled set matches.
 */
package kd.mpscmm.mscommon.writeoff.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.PresetHelper;
import kd.mpscmm.mscommon.writeoff.common.util.FormUtils;

/**
 * 核销类别设置单据 插件
 */
public class WfTypeSortEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin for the two F7 fields; beforeF7Select below handles exactly these
        // two keys and ignores any other.
        FormUtils.addF7Listener(this,"writeoffschemeset","writeofftype");
        // Item clicks on this toolbar reach beforeItemClick, which is where preset rows are
        // guarded against deletion.
        this.addItemClickListeners("advcontoolbarap");
    }

    /**
     * 预置分录不允许删除
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // Only the deleteentry item is checked; every other toolbar item passes through untouched.
        if("deleteentry".equals(key)){
            // 判断当前分录是否可以删除
            PresetHelper.presetEntryRowDeleteCheck(view,model,evt,"entryentity","eispreset");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The stored operation key is passed in so the combo can still show its caption even if no
        // enabled scheme set lists that operation any more.
        String value = (String)this.getModel().getValue("writeoffop");
        this.wfBillChangedInit(value);
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // A copied record starts as non-preset, whatever the source record was.
        this.getModel().setValue("ispreset",Boolean.FALSE);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Each changed row runs the handler for the field once; the writeofftype handler is given
        // the whole change set but reads only its first entry.
        for(int i = 0; i < valueSet.length; i++){
            Object oldValue = valueSet[i].getOldValue();
            switch (fieldName){
                case "writeoffbill":
                    this.writeoffBillChanged(oldValue);
                    break;
                case "writeoffop":
                    this.writeoffTypeOpChanged(oldValue);
                    break;
                case "writeofftype":
                    this.writeOffTypeChanged(valueSet);
                    break;
            }
        }
    }
    /**
     * 核销类别更新后自动给核销方案套填值
     * 当核销类别只有一个核销方案套时自动带出核销方案套
     * 当有多个核销方案套时不带出值由用户自己选择
     */
    private void writeOffTypeChanged(ChangeData[] valueSet ){
        // The row to update is taken from the first change in the set.
        int rowIndex = valueSet[0].getRowIndex();
        DynamicObject row = this.getModel().getEntryRowEntity("entryentity",rowIndex);
        DynamicObject writeOffType = row.getDynamicObject("writeofftype");
        if(writeOffType != null) {
            QFilter filter = new QFilter("writeofftype","=", writeOffType.getPkValue());
            filter.and("enable","=","1");
            // Only ids of enabled scheme sets bound to this type are fetched, since the count
            // decides what happens next.
            DynamicObjectCollection wfSchemeSets = QueryServiceHelper.query(
                    "msmod_schemeset",
                    "id",
                    filter.toArray());
            // Exactly one match fills the cell; with zero or, say, two matches the current scheme
            // set is left as it was for the user to choose.
            if(wfSchemeSets != null && wfSchemeSets.size() == 1) {
                // Wrapping the assignment in beginInit/endInit keeps it from firing another
                // property change; updateView then redraws just this cell.
                this.getModel().beginInit();
                this.getModel().setValue("writeoffschemeset",wfSchemeSets.get(0).getLong("id"),rowIndex);
                this.getModel().endInit();
                this.getView().updateView("writeoffschemeset",rowIndex);
            }
        }else {
            // A cleared type also clears the row's scheme set, so no row keeps a set belonging to
            // a type it no longer has.
            this.getModel().beginInit();
            this.getModel().setValue("writeoffschemeset",null,rowIndex);
            this.getModel().endInit();
            this.getView().updateView("writeoffschemeset",rowIndex);
        }
    }

    /**
     * 操作改变后需要同步清空页面维护的分录
     */
    private void writeoffTypeOpChanged(Object oldValue){
        // A first choice (no old value) needs no confirm, because there is nothing to throw away
        // yet.
        if(oldValue != null) {
            IPageCache pagecache = this.getPageCache();
            // The previous operation key is kept under the same id as the callback so confirmOpCB
            // can restore it on cancel.
            pagecache.put("writeofftypesortopconfirmCB",String.valueOf(oldValue));
            String isUnCditMtConfmMsg = ResManager.loadKDString("操作切换将清除页面已维护分录的所有信息，确认是否继续操作？",
                    "WfTypeSortEditPlugin_2", "mpscmm-mscommon-writeoff",new Object[0]);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("writeofftypesortopconfirmCB", this);
            this.getView().showConfirm(isUnCditMtConfmMsg, null, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    confirmCallBacks, null, "");
        }
    }

    /**
     * 核销单据变更后需要给予提示
     */
    private void writeoffBillChanged(Object oldValue) {
        // 首次选择核销单据不提示
        if(oldValue != null){
            // The old value is the bill object; only its primary key is cached, as a string, and
            // confirmCB writes that string back into writeoffbill on cancel.
            Object pkValue = ((DynamicObject)oldValue).getPkValue();
            IPageCache pageCache = this.getPageCache();
            pageCache.put("writeofftypesortconfirmCB",String.valueOf(pkValue));
            String isUnCditMtConfmMsg = ResManager.loadKDString("核销单据切换将清除操作和页面已维护分录的所有信息，确认是否继续操作？","WfTypeSortEditPlugin_1",
                    "mpscmm-mscommon-writeoff", new Object[0]);
            // The callback id must match the case in confirmCallBack and the page cache key read
            // in confirmCB.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
                    "writeofftypesortconfirmCB", this);
            this.getView().showConfirm(isUnCditMtConfmMsg, null, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    confirmCallBacks, null, "");
        }else {
            // 更新核销操作的值
            this.wfBillChanged();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent msgBoxClosedEvent) {
        super.confirmCallBack(msgBoxClosedEvent);
        String callBackId = msgBoxClosedEvent.getCallBackId();
        MessageBoxResult result = msgBoxClosedEvent.getResult();
        // Routes by the callback id set when each confirm was shown; unknown ids fall through with
        // no action.
        switch (callBackId){
            case "writeofftypesortconfirmCB":
                this.confirmCB(result);
                break;
            case "writeofftypesortopconfirmCB":
                this.confirmOpCB(result);
                break;
        }
    }

    /**
     * 核销单据确认之后需要将操作、说明字段值清空，以及分录全部删除
     */
    private void confirmCB(MessageBoxResult result){
        // Order matters: the combo is first rebuilt for the new bill, then operation and
        // description are cleared without firing change events, then all entry rows go.
        if(result.equals(MessageBoxResult.Yes)){
            // 确认后更新页面的核销操作
            this.wfBillChanged();
            // 重新选择核销单据后需要将字段的值清空
            this.getModel().beginInit();
            // 修改说明需要清空
            this.getModel().setValue("writeoffop",null);
            this.getModel().setValue("description",null);
            Object wfType = this.getModel().getValue("writeoffbill");
            // When the bill was cleared, wfBillChanged left the combo alone, so its old items are
            // removed here explicitly.
            if(wfType == null){
                // 清空核销操作
                ComboEdit woffEdit = (ComboEdit) this.getView().getControl("writeoffop");
                woffEdit.setComboItems(new ArrayList<>(16));
            }
            this.getModel().endInit();
            this.getView().updateView("description");
            this.getView().updateView("writeoffop");
            // 分录全部删除
            this.getModel().deleteEntryData("entryentity");
        }else {
            // On cancel the cached primary key of the previous bill is written back without
            // events, undoing the user's change on screen.
            String oldValue = this.getPageCache().get("writeofftypesortconfirmCB");
            // 选取取消还要将值设置回原来中的核销单据
            this.getModel().beginInit();
            this.getModel().setValue("writeoffbill",oldValue);
            this.getView().updateView("writeoffbill");
            this.getModel().endInit();
        }
    }

    private void confirmOpCB(MessageBoxResult result){
        // Confirming an operation switch keeps the new operation and only wipes the entry rows,
        // unlike a bill switch which also clears operation and description.
        if(result.equals(MessageBoxResult.Yes)){
            this.getModel().deleteEntryData("entryentity");
        }else {
            // The cached previous operation key is restored inside init mode, so restoring it does
            // not raise a second confirm.
            String oldValue = this.getPageCache().get("writeofftypesortopconfirmCB");
            // 选取取消还要将值设置回原来的核销操作
            this.getModel().beginInit();
            this.getModel().setValue("writeoffop",oldValue);
            this.getView().updateView("writeoffop");
            this.getModel().endInit();
        }
    }

    /**
     * 核销单据切换之后需要触发更新核销操作字段中的值
     */
    private void wfBillChanged() {
        // Does nothing when no bill is set, leaving the combo items as they were.
        DynamicObject value = (DynamicObject) this.getModel().getValue("writeoffbill");
        if (value != null) {
            List<ComboItem> operationItems = new ArrayList<>(16);
            // The bill's number serves as the form id used for both the operation metadata lookup
            // and the scheme set query.
            String formId = value.getString("number");
            List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(formId);
            // 方案套值
            List<String> opList = this.buildSchemeSetOps(formId);
            for (Map<String, Object> op : ops) {
                String opType = (String) op.get("type");
                String opKey = (String) op.get("key");
                // Keeps an operation only if it is an entity operation and some enabled scheme set
                // lists its key; e.g. sets listing "audit,submit" against form ops audit, submit
                // and save give two items, in the form's own order.
                if (OperationTypeCache.isEntityOperation(opType)
                        && opList.contains(opKey)) {
                    operationItems.add(new ComboItem(LocaleString.fromMap((Map) op.get("name")), opKey));
                }
            }
            ComboEdit woffEdit = (ComboEdit) this.getView().getControl("writeoffop");
            // The combo is replaced as a whole, so items from a previous bill never linger.
            woffEdit.setComboItems(operationItems);
        }
    }

    /**
     * 初始化协同单据操作
     * @param writeOffOp 当前已选的核销操作，不在方案套中时以隐藏项保留
     */
    private void wfBillChangedInit(String writeOffOp) {
        DynamicObject value = (DynamicObject) this.getModel().getValue("writeoffbill");
        if (value != null) {
            List<ComboItem> operationItems = new ArrayList<>(16);
            String formId = value.getString("number");
            List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(formId);
            ComboEdit woffEdit = (ComboEdit) this.getView().getControl("writeoffop");
            // 方案套值
            List<String> opList = this.buildSchemeSetOps(formId);
            for (Map<String, Object> op : ops) {
                String opType = (String) op.get("type");
                String opKey = (String) op.get("key");
                if (OperationTypeCache.isEntityOperation(opType)
                        && opList.contains(opKey)) {
                    operationItems.add(new ComboItem(LocaleString.fromMap((Map) op.get("name")), opKey));
                } else if(OperationTypeCache.isEntityOperation(opType)) {
                    if(opKey.equals(writeOffOp)){
                        ComboItem comboItem = new ComboItem();
                        comboItem.setValue(writeOffOp);
                        comboItem.setCaption(LocaleString.fromMap((Map) op.get("name")));
                        comboItem.setItemVisible(false);
                        operationItems.add(comboItem);
                    }
                }
            }
            woffEdit.setComboItems(operationItems);
        }
    }

    /**
     * 构建方案套下的操作列表
     */
    private List<String> buildSchemeSetOps(String formId) {
        // Matches enabled scheme sets having a bill row for this form; each bill row yields its
        // own result record.
        QFilter qFilter = new QFilter("msmod_scheme_bill.writeoffbill.wfbill", "=", formId);
        qFilter.and("enable", "=", "1");
        DynamicObjectCollection query = QueryServiceHelper.query("msmod_schemeset", "msmod_scheme_bill.writeoffop", qFilter.toArray());
        List<String> opList = new ArrayList<>();
        for (DynamicObject bill : query) {
            String billOps = bill.getString("msmod_scheme_bill.writeoffop");
            // Each writeoffop value is a comma-separated key list; e.g. "audit,unaudit" adds two
            // keys, and keys shared by several rows are added more than once, which contains()
            // tolerates.
            String[] splitOps = billOps.split(",");
            opList.addAll(Arrays.asList(splitOps));
        }
        return opList;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Both lookups read the list show parameter, so the filters set below apply to the F7 list
        // shown.
        String fieldKey = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        switch (fieldKey){
            case "writeoffschemeset":
                wfSchemeSetF7Select(showParameter,e);
                break;
            case "writeofftype":
                writeOffTypeF7Select(showParameter,e);
                break;
        }
    }
    /**
     * 核销类别过滤
     */
    private void writeOffTypeF7Select(ListShowParameter showParameter,BeforeF7SelectEvent e) {
        // 获取核销单据和操作
        DynamicObject wfBill = (DynamicObject) this.getModel().getValue("writeoffbill");
        String opkey = (String) this.getModel().getValue("writeoffop");
        // Both bill and operation are required; otherwise the user gets a tip and the F7 is
        // cancelled so no unfiltered list opens.
        if(wfBill != null && opkey != null) {
            String name = wfBill.getString("number");
            QFilter wfBillFilter = new QFilter("msmod_scheme_bill.writeoffbill.wfbill","=",name);
            // A substring match over the comma-separated operation list, not an exact key match.
            wfBillFilter.and("msmod_scheme_bill.writeoffop", "like", "%" + opkey + "%");
            wfBillFilter.and("enable","=","1");
            DynamicObjectCollection schemeSets = QueryServiceHelper.query(
                    "msmod_schemeset",
                    "writeofftype",
                    wfBillFilter.toArray());
            // A set, so a type shared by several scheme sets is offered once.
            Set<Long> writeOffTypes = new HashSet<>(16);
            for (DynamicObject schemeSet : schemeSets) {
                writeOffTypes.add(schemeSet.getLong("writeofftype"));
            }
            // 移除已选择的核销类别
            Set<Long> existTypeIds = getExistTypeIds();
            // Removes types used on other rows, so each type appears on at most one row; e.g. rows
            // typed A, B and empty, editing the empty row, leave A and B out.
            writeOffTypes.removeAll(existTypeIds);
            QFilter filter2 = new QFilter("id","in",writeOffTypes);
            showParameter.getListFilterParameter().setFilter(filter2);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先输入核销单据和操作。","WfTypeSortEditPlugin_0", "mpscmm-mscommon-writeoff",new Object[0]));
            e.setCancel(true);
        }
    }

    /**
     * 获取单据上已存在的核销类别
     */
    private Set<Long> getExistTypeIds() {
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
        // The current row is skipped below, so re-opening the F7 on a filled row still offers that
        // row's own type.
        int curIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        Set<Long> existIds = new HashSet<>(16);
        for(int i = 0; i < entry.size();i++){
            DynamicObject entryRow = (DynamicObject)entry.get(i);
            DynamicObject writeoffType = entryRow.getDynamicObject("writeofftype");
            if(i!= curIndex && writeoffType != null){
                existIds.add(writeoffType.getLong("id"));
            }
        }
        return existIds;
    }

    /**
     * 核销方案过滤
     */
    private void wfSchemeSetF7Select(ListShowParameter showParameter, BeforeF7SelectEvent e){
        // 获取核销单据和操作
        DynamicObject wfBill = (DynamicObject) this.getModel().getValue("writeoffbill");
        String opkey = (String) this.getModel().getValue("writeoffop");
        if(wfBill != null && opkey != null) {
            String name = wfBill.getString("number");
            QFilter filter1 = new QFilter("msmod_scheme_bill.writeoffbill.wfbill","=",name);
            filter1.and("msmod_scheme_bill.writeoffop", "like", "%" + opkey + "%");
            filter1.and("enable","=","1");
            // Unlike the type lookup, every row's scheme set is excluded here, the current row's
            // included.
            List<Object> schemesetPks = this.getSelectedPk();
            filter1.and("id","not in",schemesetPks);
            // 当前选择行
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity",this.getModel().getEntryCurrentRowIndex("entryentity"));
            DynamicObject writeOffType = (DynamicObject) entryRowEntity.getDynamicObject("writeofftype");
            // When the current row already has a type, only scheme sets of that type are offered.
            if(writeOffType != null){
                filter1.and("writeofftype","=",writeOffType.getPkValue());
            }
            showParameter.getListFilterParameter().setFilter(filter1);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先输入核销单据和操作。","WfTypeSortEditPlugin_0", "mpscmm-mscommon-writeoff",new Object[0]));
            e.setCancel(true);
        }
    }

    /**
     * 获取已选取的核销方案主键
     */
    private List<Object> getSelectedPk() {
        // Rows without a scheme set are skipped, so the list holds one primary key per filled row.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        List<Object> schemesetPks = new ArrayList<>(12);
        for(DynamicObject object:entryEntity){
            DynamicObject schemeset = object.getDynamicObject("writeoffschemeset");
            if(schemeset != null){
                schemesetPks.add(schemeset.getPkValue());
            }
        }
        return schemesetPks;
    }
}
