/*
 * Drives the edit form for a match rule. Each row of matchrelateentry pairs a source and a target
 * bill type, and each row of its matchcditsubentry pairs a source field with a target field and a
 * comparison. Bill type lookups are limited to the bills of the chosen write-off type. Clicking a
 * field-name cell opens a column tree page for that bill, and closedCallBack writes the picked
 * text and key back to the sub-entry row. Changing a bill type clears the dependent field names
 * and drops rows left empty. Preset rules get their entry add and delete buttons disabled.
 */
package kd.mpscmm.mscommon.writeoff.form;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.PageShowHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.PresetHelper;
import kd.mpscmm.mscommon.writeoff.common.trans.FieldFormTranslator;
import kd.mpscmm.mscommon.writeoff.common.util.ColsTreeUtil;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;
import kd.mpscmm.mscommon.writeoff.common.util.FormUtils;
import kd.mpscmm.mscommon.writeoff.lang.NounLang;

/**
 * Supplies the base class hooks presetKey, clearWriteOffType and notPopWriteOffChange, and handles
 * every form event for the rule's two entries.
 */
public class MatchRuleEditPlugin extends AbstractWfTypeBaseDataPlugin {

    /**
     * Click listeners on the two field-name cells let click() open the field tree. F7 listeners on
     * the two bill-type fields reach beforeF7Select. Item listeners on both toolbars let
     * beforeItemClick see the delete items.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 加点击事件侦听
        this.addClickListeners(new String[]{
                "srcbillfieldname", "targetbillfieldname"
        });
        //F7侦听
        FormUtils.addF7Listener(this, "srcbilltype", "targetbilltype");
        // 添加子行新增侦听器
        this.addItemClickListeners(new String[]{"advcontoolbarap11", "advcontoolbarap1"});
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // 回写各字段别名
        translateInfo();
    }

    /**
     * Fills each sub-entry's name cells from its stored field key, using the bill type on the
     * parent relation row. A failure shows as an error notification instead of propagating.
     */
    private void translateInfo() {
        IDataModel model = this.getModel();
        FieldFormTranslator translator;
        try {
            translator = FieldFormTranslator.create(this.getModel());
            translator.entryToSubEntryTranslate("matchrelateentry", "srcbilltype",
                    "matchcditsubentry", "srcbillfieldkey", "srcbillfieldname");
            translator.entryToSubEntryTranslate("matchrelateentry", "targetbilltype",
                    "matchcditsubentry", "targetbillfieldkey", "targetbillfieldname");
        } catch (Exception e) {
            this.getView().showErrorNotification(e.getMessage());
        } finally {
            // Runs on success and failure alike, so filling display names during load never leaves
            // the form marked as edited.
            model.setDataChanged(false);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 预置时不允许对分录操作
        initEntryOpBtnEnable();
    }

    /**
     * Only the two delete items are checked. deleteentry_a guards condition sub-entry rows by
     * their mseispreset flag, and deleteentry_p guards plugin entry rows by mpeispreset. The event
     * is passed along with the entry key and flag field, and any other item key passes untouched.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();

        //删除规则分录校验
        if ("deleteentry_a".equals(key)) {
            PresetHelper.presetEntryRowDeleteCheck(view, model, evt, "matchcditsubentry", "mseispreset");
        } else if ("deleteentry_p".equals(key)) {
            PresetHelper.presetEntryRowDeleteCheck(view, model, evt, "matchpluginentry", "mpeispreset");
        }
    }

    /**
     * Names the head field that marks a preset rule; initEntryOpBtnEnable reads the same field.
     */
    @Override
    protected String presetKey() {
        return "ispreset";
    }

    /**
     * @Description 控制新增列表中规则上的新增/删除按钮是否可用
     **/
    private void initEntryOpBtnEnable() {
        // Buttons are only ever disabled here, never re-enabled, so a non-preset rule keeps
        // whatever state the form already has.
        boolean isPreSet = (boolean) this.getModel().getValue("ispreset");
        if (isPreSet) {
            this.setEntryOpBtnEnable(false);
        }
    }

    private void setEntryOpBtnEnable(boolean isEnable) {
        IFormView view = this.getView();
        // Covers both the relation entry buttons and the condition sub-entry ("_a") buttons.
        view.setEnable(isEnable, new String[]{"newentry", "deleteentry", "newentry_a", "deleteentry_a"});
    }

    /**
     * Only the two bill-type fields are handled; every other F7 opens unfiltered.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        String proName = e.getProperty().getName();
        switch (proName) {
            case "srcbilltype":
            case "targetbilltype":
                beforeBillType(e, model, view);
                break;
            default:
                break;
        }
    }

    /**
     * A write-off type must be chosen first; otherwise the lookup is cancelled with a tip. When
     * one is set, the list is limited to the ids returned by the inherited
     * getWriteOffTypeBillAlias.
     */
    private void beforeBillType(BeforeF7SelectEvent e, IDataModel model, IFormView view) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        DynamicObject writeOffType = (DynamicObject) model.getValue("writeofftype");
        if (writeOffType == null) {
            view.showTipNotification(ResManager.loadKDString("请先录入核销类别。",
                    "MatchRuleEditPluginWFTypeInputErr", "mpscmm-mscommon-writeoff"));
            e.setCancel(true);
            return;
        }
        List<Object> ids = this.getWriteOffTypeBillAlias();
        QFilter wfBillQFilter = new QFilter("id", "in", ids);
        showParameter.getListFilterParameter().setFilter(wfBillQFilter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String proName = e.getProperty().getName();
        // Only the first change entry is read. Its row index is the relation row for the bill-type
        // fields and the sub-entry row for the field-name cells.
        ChangeData changeSet = e.getChangeSet()[0];
        Object oldValue = changeSet.getOldValue();
        int rowIndex = changeSet.getRowIndex();
        IDataModel model = this.getModel();
        switch (proName) {
            case "srcbilltype":
                srcBillTypeChanged(model, (DynamicObject) oldValue, rowIndex);
                break;
            case "targetbilltype":
                targetBillTypeChanged(model, (DynamicObject) oldValue, (DynamicObject) changeSet.getNewValue(), rowIndex);
                break;
            case "srcbillfieldname":
                this.billFieldNameChanged("srcbillfieldname", changeSet);
                break;
            case "targetbillfieldname":
                this.billFieldNameChanged("targetbillfieldname", changeSet);
                break;
            default:
                break;
        }
    }

    /**
     * Runs when a name cell is edited by hand. A non-empty name leaves the key alone, since keys
     * are set only from the field tree callback. An emptied name nulls the matching key so the two
     * never disagree. For example, clearing srcbillfieldname in sub row 2 of parent row 0 sets
     * srcbillfieldkey in sub row 2 of parent row 0 to null.
     */
    private void billFieldNameChanged(String billNameKey, ChangeData changeSet) {
        int rowIndex = changeSet.getRowIndex();
        String value = (String)this.getModel().getValue(billNameKey, rowIndex, changeSet.getParentRowIndex());
        if (StringUtils.isNotEmpty(value)) {
            return;
        }
        if ("srcbillfieldname".equals(billNameKey)) {
            this.getModel().setValue("srcbillfieldkey", null, rowIndex, changeSet.getParentRowIndex());
        } else {
            this.getModel().setValue("targetbillfieldkey", null, rowIndex, changeSet.getParentRowIndex());
        }
    }

    /**
     * @Description 目标单据类型变化时，连动清理规则子分录上的对应单据字段信息
     **/
    private void targetBillTypeChanged(IDataModel model, DynamicObject oldValue, DynamicObject newValue, int index) {
        // The row count comes from the model's current sub-entry, while the reads and writes below
        // address the changed relation row through index.
        int subRowCount = model.getEntryRowCount("matchcditsubentry");
        if (subRowCount == 0) {
            return;
        }

        for (int i = 0; i < subRowCount; i++) {
            // Rows whose target key is the "id,entryid" pair keep that key and only get a
            // relabelled name. The cal_costrecord_subentity bill gets the business id wording, and
            // any other bill the plain id wording.
            if ("id,entryid".equals(this.getModel().getValue("targetbillfieldkey", i, index))) {
                if (newValue != null && "cal_costrecord_subentity".equals(newValue.getString("wfbill.number"))) {
                    this.getModel().setValue("targetbillfieldname", NounLang.bizIdAndBizEntryId(), i, index);
                } else {
                    this.getModel().setValue("targetbillfieldname", NounLang.idAndEntryId(), i, index);
                }
            } else {
                // Any other row loses only its target name; its target key is left as it was.
                this.getModel().setValue("targetbillfieldname", "", i, index);
            }
        }

        // Works on the changed relation row's own collection. The iterator's remove lets rows be
        // dropped while looping, which removing through the collection during a for-each would not
        // allow.
        DynamicObjectCollection subEntry = model.getEntryRowEntity("matchrelateentry", index).getDynamicObjectCollection("matchcditsubentry");
        Iterator<DynamicObject> iterator = subEntry.iterator();
        while (iterator.hasNext()) {
            DynamicObject matchSubEntry = iterator.next();
            String srcFieldName = matchSubEntry.getString("srcbillfieldname");
            String srcFieldKey = matchSubEntry.getString("srcbillfieldkey");
            // A row is dropped only when both its source name and source key are empty.
            if (StringUtils.isEmpty(srcFieldName) && StringUtils.isEmpty(srcFieldKey)) {
                //两边数据都为空则删除该子分录数据
                iterator.remove();
            }
        }

        //更新界面
        this.getView().updateView("matchcditsubentry");
    }

    /**
     * @Description 源单据类型变化时，连动清理规则子分录上的对应单据字段信息
     **/
    private void srcBillTypeChanged(IDataModel model, DynamicObject oldValue, int index) {
        // Unlike the target case, the row count here comes from the changed relation row's own
        // collection. No sub rows means nothing to clear.
        DynamicObject entryRowEntity = model.getEntryRowEntity("matchrelateentry", index);
        DynamicObjectCollection subEntry = entryRowEntity.getDynamicObjectCollection("matchcditsubentry");

        int subRowCount = subEntry.size();
        if (subRowCount == 0) {
            return;
        }

        // Also stops early when the model gives no sub-entry value at this parent index.
        Object value = this.getModel().getValue("matchcditsubentry",index);
        if(value==null){
            return;
        }

        // A new source bill makes every chosen source field and its comparison meaningless, so
        // both are blanked on every row.
        for (int i = 0; i < subRowCount; i++) {
            model.setValue("srcbillfieldname", "", i, index);
            model.setValue("comparison", "", i, index);
        }

        //如果该条子分录目标值与原值为空则删除
        Iterator<DynamicObject> iterator = subEntry.iterator();
        // After blanking, rows whose target side is also empty in name and key hold nothing and
        // are removed.
        while (iterator.hasNext()) {
            DynamicObject matchSubEntry = iterator.next();
            String targetFieldName = matchSubEntry.getString("targetbillfieldname");
            String targetFieldKey = matchSubEntry.getString("targetbillfieldkey");
            if (StringUtils.isEmpty(targetFieldName) && StringUtils.isEmpty(targetFieldKey)) {
                //两边数据都为空则删除该子分录数据
                iterator.remove();
            }
        }

        this.getView().updateView("matchcditsubentry");
    }

    /**
     * Called by the base class when the write-off type is cleared. It blanks the description and
     * refreshes it in the view, then empties the relation entry and the condition sub-entry, since
     * the bill types they hold depend on the old type.
     */
    @Override
    protected void clearWriteOffType() {
        this.getModel().setValue("description", null);
        this.getView().updateView("description");
        this.getModel().deleteEntryData("matchrelateentry");
        this.getModel().deleteEntryData("matchcditsubentry");
    }

    /**
     * Only newentry_a, adding a condition sub-entry row, is validated here.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = FormUtils.getOpKey(args);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        switch (operateKey) {
            case "newentry_a":
                this.checkBeforeNewSubE(args, model, view);
                break;
            default:
                break;
        }
    }

    /**
     * Reads both bill types on the relation grid's focused row. A condition row can be added only
     * when both are set; each missing combination cancels with its own tip.
     */
    private void checkBeforeNewSubE(BeforeDoOperationEventArgs args, IDataModel model, IFormView view) {
        EntryGrid matchRelateGrid = this.getControl("matchrelateentry");
        int pFocusIndex = matchRelateGrid.getEntryState().getFocusRow();
        Object srcBillType = model.getValue("srcbilltype", pFocusIndex);
        Object targetBillType = model.getValue("targetbilltype", pFocusIndex);
        if (srcBillType == null && targetBillType != null) {
            view.showTipNotification(ResManager.loadKDString("请先选择匹配关系分录的源单据。",
                    "MatchRuleEditPluginSrcBillNotInput", "mpscmm-mscommon-writeoff"));
            args.setCancel(true);
        } else if (srcBillType == null && targetBillType == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择匹配关系分录的源单据和目标单据。",
                    "MatchRuleEditPluginSTBillNotInput", "mpscmm-mscommon-writeoff"));
            args.setCancel(true);
        } else if (srcBillType != null && targetBillType == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择匹配关系分录的目标单据。",
                    "MatchRuleEditPluginTargetBillNotInput", "mpscmm-mscommon-writeoff"));
            args.setCancel(true);
        }

    }

    /**
     * The parent index is the current relation row. The sub index is read through the clicked
     * cell's own model.
     */
    @Override
    public void click(EventObject e) {
        super.click(e);
        Object source = e.getSource();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        if (source instanceof TextEdit) {
            TextEdit textEdit = (TextEdit) source;
            String fieldNameKey = textEdit.getFieldKey();
            int parentIndex = model.getEntryCurrentRowIndex("matchrelateentry");
            int currSubIndex = textEdit.getModel().getEntryCurrentRowIndex("matchcditsubentry");
            switch (fieldNameKey) {
                case "srcbillfieldname":
                    this.clickSBillFieldName(model, view, fieldNameKey, parentIndex, currSubIndex);
                    break;
                case "targetbillfieldname":
                    this.clickTBillFieldName(model, view, fieldNameKey, parentIndex, currSubIndex);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Needs a target bill type, otherwise it shows a tip and returns. If the row already has a
     * source field, that field's property on the source bill is looked up and passed on, so the
     * tree can offer fields that fit it.
     */
    private void clickTBillFieldName(IDataModel model, IFormView view, String fieldNameKey, int parentIndex, int currSubIndex) {
        //获取到目标单据
        DynamicObject targetBillType = (DynamicObject) model.getValue("targetbilltype", parentIndex);
        if (targetBillType == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择匹配关系分录的目标单据。",
                    "MatchRuleEditPluginTargetBillNotInput", "mpscmm-mscommon-writeoff"));
            return;
        }

        //根据字段ID获取元数据属性
        String srcFieldKey = (String) this.getModel().getValue("srcbillfieldkey", currSubIndex);
        // Stays null when no source bill type is set, which opens the tree with no property at
        // all.
        IDataEntityProperty property = null;
        DynamicObject srcBillType = (DynamicObject) model.getValue("srcbilltype", parentIndex);
        if (srcBillType != null) {
            DynamicObject srcBillNumber = srcBillType.getDynamicObject("wfbill");
            String srcFieldKeyTmp = DynamicObjectUtil.getLastKey(srcFieldKey);
            property = MetadataServiceHelper.getDataEntityType(srcBillNumber.getString("number")).findProperty(srcFieldKeyTmp);
        }
        //获取字段list,剔除之前选择的字段(禁用对应字段)
        DynamicObjectCollection matchCditSubEntry = this.getModel().getEntryEntity("matchcditsubentry");
        List<String> list = new ArrayList<>();
        for (DynamicObject entry : matchCditSubEntry) {
            String fieldKey = entry.getString("targetbillfieldkey");
            list.add(fieldKey);
        }

        // The key is split on dots and each segment is compared whole. For example,
        // "entryentity.id" contains "id" and skips the property, while "entryentity.qty" does not.
        List<String> fields = Arrays.asList(srcFieldKey.split("\\."));

        if (property == null) {
            this.clickFieldName(targetBillType, fieldNameKey, currSubIndex, list);
        } else {
            //如果字段为id,seq字段则不转换属性
            if (!fields.contains("id") && !fields.contains("seq")) {
                // A multi-language text source is matched as a plain TextProp. An integer source
                // is passed as a fresh IntegerProp instead of the bill's own property instance.
                if (property instanceof MuliLangTextProp) {
                    property = new TextProp();
                    this.clickFieldName(targetBillType, fieldNameKey, currSubIndex, list, property);
                } else if (property instanceof IntegerProp) {
                    property = new IntegerProp();
                    this.clickFieldName(targetBillType, fieldNameKey, currSubIndex, list, property);
                } else {
                    this.clickFieldName(targetBillType, fieldNameKey, currSubIndex, list, property);
                }
            } else {
                this.clickFieldName(targetBillType, fieldNameKey, currSubIndex, list);
            }
        }
    }

    /**
     * Mirror of clickTBillFieldName for the source cell, except the target field's property is
     * passed on unchanged, with no type conversion.
     */
    private void clickSBillFieldName(IDataModel model, IFormView view, String fieldNameKey, int parentIndex, int currSubIndex) {
        DynamicObject srcBillType = (DynamicObject) model.getValue("srcbilltype", parentIndex);
        if (srcBillType == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择匹配关系分录的源单据。",
                    "MatchRuleEditPluginSrcBillNotInput", "mpscmm-mscommon-writeoff"));
            return;
        }

        //获取字段list,剔除之前选择的字段(禁用对应字段)
        DynamicObjectCollection matchCditSubEntry = this.getModel().getEntryEntity("matchcditsubentry");
        // Collects the source keys already used on the current sub-entry rows; they go into the
        // exclusion list for the tree.
        List<String> list = new ArrayList<>();
        for (DynamicObject entry : matchCditSubEntry) {
            String fieldKey = entry.getString("srcbillfieldkey");
            list.add(fieldKey);
        }

        //根据字段ID获取元数据属性
        IDataEntityProperty property = null;
        DynamicObject tagBillType = (DynamicObject) model.getValue("targetbilltype", parentIndex);
        String tagFieldKey = (String) this.getModel().getValue("targetbillfieldkey", currSubIndex);
        if (tagBillType != null) {
            DynamicObject tgtBillNumber = tagBillType.getDynamicObject("wfbill");
            String tagFieldKeyTmp = DynamicObjectUtil.getLastKey(tagFieldKey);
            property = MetadataServiceHelper.getDataEntityType(tgtBillNumber.getString("number")).findProperty(tagFieldKeyTmp);
        }

        List<String> fields = Arrays.asList(tagFieldKey.split("\\."));

        if (property == null) {
            this.clickFieldName(srcBillType, fieldNameKey, currSubIndex, list);
        } else {
            if (!fields.contains("id") && !fields.contains("seq")) {
                this.clickFieldName(srcBillType, fieldNameKey, currSubIndex, list, property);
            } else {
                this.clickFieldName(srcBillType, fieldNameKey, currSubIndex, list);
            }
        }

    }

    /**
     * filterFields is changed in place: every multi-language text field of the bill is added, and
     * large text fields too when isWf holds. Head fields are added by bare name and entry fields
     * as "parent.name". For example, a field remark on entry billentry becomes "billentry.remark".
     * The list and any property are then handed to the column tree page.
     */
    private void clickFieldName(DynamicObject billType, String fieldName, int currSubIndex, List<String> filterFields, IDataEntityProperty...properties) {
        if (billType == null) {
            return;
        }
        //billType 为单据类型
        String billIEntity = billType.getDynamicObject("wfbill").getString("number");

        boolean isWf = this.isWf();
        //然后将所有文本字段添加进filterFields中
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(billIEntity);
        for (IDataEntityProperty prop : dataEntityType.getAllFields().values()) {
            if (prop instanceof MuliLangTextProp || (isWf && prop instanceof LargeTextProp)) {
                IDataEntityType parent = prop.getParent();
                // The bill's own entity name marks a head-level field.
                if (billIEntity.equals(parent.getName())) {
                    filterFields.add(prop.getName());
                } else {
                    filterFields.add(parent.getName() + '.' + prop.getName());
                }
            }
        }
        PageShowHelper.showSubEColsTree3Page(this, billIEntity, null, fieldName, currSubIndex, filterFields, properties);
    }

    /**
     * True only when the chosen write-off type's own writeofftype value equals "A".
     */
    private boolean isWf() {
        return "A".equals(((DynamicObject) this.getValue("writeofftype")).get("writeofftype"));
    }

    /**
     * The action id equals the name-cell key that opened the tree, which tells whether the source
     * or the target side is being filled.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String key = e.getActionId();
        switch (key) {
            case "srcbillfieldname":
                this.callBackFieldName(e, key, "srcbillfieldkey");
                break;
            case "targetbillfieldname":
                this.callBackFieldName(e, key, "targetbillfieldkey");
                break;
            default:
                break;
        }
    }

    /**
     * Only the first selected node is used, and an empty or missing selection changes nothing. The
     * target sub row is read from the page cache key "subindex".
     */
    private void callBackFieldName(ClosedCallBackEvent e, String fieldName, String fieldKey) {
        JSONArray data = ColsTreeUtil.parseReturnData(e);
        if (data == null || data.isEmpty()) {
            return;
        }

        JSONObject dataJson = JSONObject.parseObject(data.get(0).toString());
        int currSubIndex = Integer.parseInt(this.getPageCache().get("subindex"));
        this.handleValues(dataJson, fieldName, fieldKey, currSubIndex);
    }

    /**
     * 填充子分录属性
     *
     * @param dataJson
     * @param fieldName
     * @param fieldKey
     * @param currSubIndex
     */
    private void handleValues(JSONObject dataJson, String fieldName, String fieldKey, int currSubIndex) {
        // Writes straight into the focused relation row's sub-entry object, then refreshes the
        // grid once at the end. Every pick also resets the comparison to "=".
        IDataModel model = this.getModel();
        int parentIndex = model.getEntryCurrentRowIndex("matchrelateentry");
        DynamicObject parentDy = (DynamicObject) model.getEntryEntity("matchrelateentry").get(parentIndex);
        DynamicObject subDy = (DynamicObject) parentDy.getDynamicObjectCollection("matchcditsubentry").get(currSubIndex);
        subDy.set(fieldName, dataJson.get("text"));
        subDy.set(fieldKey, dataJson.get("id"));
        //默认比较符选择为"="
        subDy.set("comparison", "=");

        // Applies only to a source pick. A large text source forces the target side to the
        // "id,entryid" pair with emptyequal off. The name follows the same
        // cal_costrecord_subentity rule as targetBillTypeChanged.
        if ("srcbillfieldkey".equals(fieldKey)) {
            //源单字段如果为大文本，则目标单据字段带出id和分录id
            if (fieldIsLargeText(parentDy.getDynamicObject("srcbilltype").getString("wfbill.number"), dataJson.get("id"))) {
                DynamicObject target = parentDy.getDynamicObject("targetbilltype");
                if (target != null && "cal_costrecord_subentity".equals(target.getString("wfbill.number"))) {
                    subDy.set("targetbillfieldname", NounLang.bizIdAndBizEntryId());
                } else {
                    subDy.set("targetbillfieldname", NounLang.idAndEntryId());
                }
                subDy.set("emptyequal", Boolean.FALSE);
                subDy.set("targetbillfieldkey", "id,entryid");
            } else if ("id,entryid".equals(this.getModel().getValue("targetbillfieldkey",currSubIndex))) {
                subDy.set("targetbillfieldkey", "");
                subDy.set("targetbillfieldname", "");
            }
        }
        this.getView().updateView("matchcditsubentry");
    }

    /**
     * 判断字段是否为大文本
     * @param entity
     * @param object
     * @return
     */
    private boolean fieldIsLargeText(String entity, Object object) {
        // Reduces the picked key with getLastKey, then checks whether the entity's property of
        // that name is a LargeTextProp. A property that is not found yields false.
        String propKey = DynamicObjectUtil.getLastKey(object.toString());
        return MetadataServiceHelper.getDataEntityType(entity).findProperty(propKey) instanceof LargeTextProp;
    }

    /**
     * The base class decides from this result whether to prompt about a write-off type change; the
     * comparison is delegated to judgeWfBillIsSame.
     */
    @Override
    protected boolean notPopWriteOffChange(DynamicObject oldValue, DynamicObject newValue) {
        return CommonUtils.judgeWfBillIsSame(oldValue, newValue);
    }
}
