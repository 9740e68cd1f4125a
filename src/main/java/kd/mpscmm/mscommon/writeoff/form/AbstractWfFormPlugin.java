/*
 * Base form plugin for write-off forms. Subclasses declare three kinds of entry-row helper fields
 * (filter conditions, formulas and field selections) by overriding list-returning hooks, and each
 * kind goes through the same cycle. registerListener adds click listeners for their keys, click
 * opens the matching editor page, closedCallBack writes the returned data into the current entry
 * row, and propertyChanged clears companion fields when the visible field is emptied. Every event
 * matches descriptors by key, so a key listed twice runs each matching handler. The plugin also
 * blocks new sub-entry rows without a focused parent row, resets a flag after copy, routes F7
 * lookups to a filter hook, and provides getters that throw a warning when a required field is
 * empty.
 */
package kd.mpscmm.mscommon.writeoff.form;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.common.cols.IColsSelectStrategy;
import kd.mpscmm.mscommon.writeoff.common.consts.PropertyDataType;
import kd.mpscmm.mscommon.writeoff.common.helper.PageShowHelper;
import kd.mpscmm.mscommon.writeoff.common.util.ColsTreeUtil;
import kd.mpscmm.mscommon.writeoff.common.util.FormUtils;
import kd.mpscmm.mscommon.writeoff.common.util.WfWarnException;
import kd.mpscmm.mscommon.writeoff.form.entity.FormConditionFilter;
import kd.mpscmm.mscommon.writeoff.form.entity.FormFormula;
import kd.mpscmm.mscommon.writeoff.form.entity.FormSelectFieldKey;
import kd.mpscmm.mscommon.writeoff.lang.FormLang;

/**
 * <p>
 * 核销表单插件公共基础实现
 * </p>
 *
 */
public abstract class AbstractWfFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Runs before any form operation but only acts on NewEntry, so a child row cannot be added
     * unless a parent row is focused.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        if (args.getSource() instanceof NewEntry) {
            NewEntry newEntry = (NewEntry)args.getSource();

            // The target entry key comes from the operation's "entryId" parameter and is looked up
            // among all entities of the form's main entity type.
            String entryKey = String.valueOf(newEntry.getParameter().get("entryId"));
            // 未指定分录
            if (StringUtils.isEmpty(entryKey)) {
                return;
            }

            Map<String, EntityType> allEntities = getModel().getDataEntityType().getAllEntities();
            EntityType entityType = allEntities.get(entryKey);
            // Only sub-entry types are checked. A top-level entry, or a key not found in the map,
            // skips the parent-row test.
            if (entityType instanceof SubEntryType) {
                // 当前分录是父分录的子分录
                IDataEntityType parentEntry = ((SubEntryType)entityType).getParent();
                EntryGrid parentEntryControl =  (EntryGrid)getControl(parentEntry.getName());
                int pFocusIndex = parentEntryControl.getEntryState().getFocusRow();
                String parentEntryDisName = parentEntry.getDisplayName().getLocaleValue();
                // A focus row of -1 means no parent row is selected. The warning names the parent
                // entry by its display name in the current locale.
                if (pFocusIndex == -1) {
                    throw new WfWarnException(FormLang.plsParentEntrySelect(parentEntryDisName));
                }

            }

        }
    }

    /**
     * The three descriptor lists default to empty, so no click listener is added here unless a
     * subclass overrides getFormConditions, getFormulaField or getSelectFieldKey.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        for (FormConditionFilter formCondition : getFormConditions()) {
            this.addClickListeners(formCondition.getCondtionKey());
        }

        for (FormFormula formula : getFormulaField()) {
            this.addClickListeners(formula.getFormulaKey());
        }

        for (FormSelectFieldKey fieldKey : getSelectFieldKey()) {
            this.addClickListeners(fieldKey.getFieldName());
        }

    }

    // region 复制新增，清除特殊字段处理

    /**
     * 子类重写，指定复制需要重置的字段
     * @return
     */
    protected String presetKey() {

        // Default is null, which makes afterCopyData skip the reset entirely.
        return null;
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);

        String presetKey = presetKey();

        // The named field is set to Boolean.FALSE, so the key returned by presetKey must name a
        // boolean field on the copied bill.
        if (StringUtils.isNotEmpty(presetKey)) {
            getModel().setValue(presetKey, Boolean.FALSE);
        }

    }

    // endregion

    // region 各种

    /**
     *  设置基础资料F7 过滤
     * @param f7Name 基础资料F7 标识
     */
    public void addF7Listener(String... f7Name) {
        // Registers this plugin itself as the listener, so its beforeF7Select handles the named F7
        // fields.
        addF7Listener(this, f7Name);
    }

    /**
     * 设置基础资料 F7 过滤监听, 可以自定义监听器
     * @param listener 基础资料F7监听
     * @param f7Name 基础资料F7标识
     */
    public void addF7Listener(BeforeF7SelectListener listener, String... f7Name) {
        FormUtils.addF7Listener(listener, this, f7Name);
    }

    /**
     * Asks buildF7SelectFilter for a filter keyed by the F7 property name. A null result leaves
     * the lookup list unfiltered. A KDBizException from the hook cancels the selection, and its
     * message is shown as a tip unless the lookup came from setItemByNumber.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        try {
            QFilter filter = buildF7SelectFilter(event.getProperty().getName(), event);
            if (filter != null) {
                // The cast requires the F7 to open a list page, since only ListShowParameter
                // carries a list filter parameter.
                ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(filter);
            }
        } catch (KDBizException e) {
            event.setCancel(true);
            if (!event.getSourceMethod().equals("setItemByNumber")) {
                getView().showTipNotification(e.getMessage());
            }
        }
    }

    /**
     * F7 基础资料过滤条件组装
     * @param key 基础资料属性标识
     * @return
     */
    protected QFilter buildF7SelectFilter(String key, BeforeF7SelectEvent event) {
        // Default hook returns null, which applies no extra filter to any F7.
        return null;
    }

    /**
     * 获取指定字段的值， 值为空，给予提示
     * @param key 字段 id
     * @return Object
     */
    protected Object getValue(String key) {
        // keyNoValue always throws, so this method only returns non-null values and callers need
        // no null check.
        Object value = getModel().getValue(key);

        if (value == null) {
            keyNoValue(key);
        }

        return value;
    }

    /**
     * 获取指定字段的值， 值为空，给予提示
     * @param key 字段 id
     * @return String
     */
    protected String getStrValue(String key) {
        // The field must hold a String, or the cast fails. Both null and the empty string count as
        // missing and raise the warning.
        String value = (String)getModel().getValue(key);

        if (StringUtils.isEmpty(value)) {
            keyNoValue(key);
        }

        return value;
    }

    /**
     * 获取指定分录字段的值， 值为空，给予提示
     * @param key 分录字段 id
     * @param index 行号
     * @return Object
     */
    protected Object getValue(String key, int index) {
        // Entry-row version of getValue: the value is read from the given row, and a null value
        // throws through entryKetNoValue.
        Object value = getModel().getValue(key, index);

        if (value == null) {
            entryKetNoValue(key, index);
        }

        return value;
    }

    /**
     * 获取指定分录字段的值， 值为空，给予提示
     * @param key 分录字段 id
     * @param index 行号
     * @return String
     */
    protected String getStrValue(String key, int index) {
        // Both null and empty text in the given row raise the warning, so a returned value always
        // has content.
        String value = (String)getModel().getValue(key, index);

        if (StringUtils.isEmpty(value)) {
            entryKetNoValue(key, index);
        }

        return value;
    }

    /**
     * Builds the same message as keyNoValue. The row index is not part of the message; only the
     * field's display name is.
     */
    private void entryKetNoValue(String key, int index) {
        MainEntityType entityType = getModel().getDataEntityType();
        IDataEntityProperty findProperty = entityType.findProperty(key);
        // The localized "%s" template is filled with the property's display name in the current
        // locale and thrown as a WfWarnException.
        throw new WfWarnException(String.format(
            ResManager.loadKDString("请先录入%s。", "AbstractWfFormPlugin_0", "mpscmm-mscommon-writeoff",
                new Object[0]), findProperty.getDisplayName().getLocaleValue()));
    }

    /**
     * Header-field counterpart of entryKetNoValue; it always throws and never returns normally.
     */
    private void keyNoValue(String key) {
        MainEntityType entityType = getModel().getDataEntityType();
        IDataEntityProperty findProperty = entityType.findProperty(key);
        throw new WfWarnException(String.format(
            ResManager.loadKDString("请先录入%s。", "AbstractWfFormPlugin_0", "mpscmm-mscommon-writeoff",
                new Object[0]), findProperty.getDisplayName().getLocaleValue()));
    }

    /**
     * Dispatches a field change to the clearing handler of each descriptor whose key equals the
     * changed property name.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String fieldName = e.getProperty().getName();

        // 过滤条件设置
        for (FormConditionFilter formCondition : getFormConditions()) {
            if (fieldName.equals(formCondition.getCondtionKey())) {
                // 过滤条件清
                changeConditionField(e, formCondition);
            }
        }
        // 公式设置
        for (FormFormula formula : getFormulaField()) {
            if (fieldName.equals(formula.getFormulaKey())) {
                changeFormula(e, formula);
            }
        }
        // 字段 选择
        for (FormSelectFieldKey fieldKey : getSelectFieldKey()) {
            if (fieldName.equals(fieldKey.getFieldName())) {
                changeFieldName(e, fieldKey);
            }
        }

    }

    /**
     * Matches the clicked control's key against each descriptor list. A WfWarnException raised on
     * the way, for example by getValue on an empty bill alias, becomes a tip notification. Other
     * exceptions are not caught.
     */
    @Override
    public void click(EventObject evt) {
        try {
            super.click(evt);
            Control source = (Control)evt.getSource();
            String fieldKey = source.getKey();

            // 过滤条件设置
            for (FormConditionFilter formCondition : getFormConditions()) {
                if (fieldKey.equals(formCondition.getCondtionKey())) {
                    // 过滤条件点击
                    this.clickFilterCondition(formCondition);
                }
            }
            // 公式设置
            for (FormFormula formula : getFormulaField()) {
                if (fieldKey.equals(formula.getFormulaKey())) {
                    // 公式
                    this.clickFormula(formula);
                }
            }
            // 字段 选择
            for (FormSelectFieldKey selectfieldKey : getSelectFieldKey()) {
                if (fieldKey.equals(selectfieldKey.getFieldName())) {
                    // 取值字段， 维度字段 选择
                    this.clickFieldKey(selectfieldKey);
                }
            }

        } catch (WfWarnException e) {
            this.getView().showTipNotification(e.getMessage());
        }

    }

    /**
     * The close callback's action id tells which editor returned. Condition pages are matched by
     * condition description tag key, formula pages by formula key, and field selection pages by
     * field name.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        String actionId = e.getActionId();

        for (FormConditionFilter formCondition : getFormConditions()) {
            if (actionId.equals(formCondition.getCondtionDescTagKey())) {
                // 条件编辑后回调
                this.callBackSetFilterCdit((String)e.getReturnData(), formCondition);
            }
        }

        for (FormFormula formula : getFormulaField()) {
            if (actionId.equals(formula.getFormulaKey())) {
                // 公式编辑后回调
                this.callBackFormula((String)e.getReturnData(), formula);
            }
        }

        for (FormSelectFieldKey selectfieldKey : getSelectFieldKey()) {
            if (actionId.equals(selectfieldKey.getFieldName())) {
                // 取值字段，维度字段
                this.callBackSelectFieldKey(ColsTreeUtil.parseReturnData(e), selectfieldKey);
            }
        }

    }

    // endregion

    // region 单据过滤条件字段设置

    /**
     * 单据条件设置相关数据
     * @return
     */
    protected List<FormConditionFilter> getFormConditions() {
        // Default is an empty list, so no condition field is wired unless a subclass supplies
        // descriptors.
        return Collections.emptyList();
    }

    /**
     * 点击条件设置
     * @param formCondition
     */
    private void clickFilterCondition(FormConditionFilter formCondition) {
        // Subclasses can veto opening the condition page through beforeShowFilterPage.
        if (!this.beforeShowFilterPage(formCondition)) {
            return;
        }
        // 获取当前行号
        int entryCurrRow = getModel().getEntryCurrentRowIndex(formCondition.getEntryKey());
        // 获取单据别名
        DynamicObject wfBillAlias = (DynamicObject)getValue(formCondition.getWfBillAliasKey(), entryCurrRow);
        // 单据别名为动态实体或者基础资料类型，取单据编码的方式不一样
        String wfBillTypeNum = null;
        // getValue has already thrown if the alias is empty, so wfBillAlias is non-null here. Its
        // type decides how the bill number is read.
        IDataEntityType entityType = wfBillAlias.getDataEntityType();
        // A bos_billmainentity object carries the bill number in "number". Any other (base data)
        // object carries it through its "wfbill" reference as "wfbill.number".
        if ("bos_billmainentity".equals(entityType.getName())) {
            // 动态实体
            wfBillTypeNum = wfBillAlias.getString("number");
        } else {
            // 基础资料
            wfBillTypeNum = wfBillAlias.getString("wfbill.number");
        }

        // Opens the condition editor for that bill and row. The description tag key is passed as
        // the callback id that closedCallBack matches, and isShowHighCondition is passed through
        // to the page.
        PageShowHelper.showEntryFieldFilterForm(this, this.getModel(), wfBillTypeNum, entryCurrRow,
            formCondition.getCondtionDescTagKey(), formCondition.getCondtionDescTagKey(),
            formCondition.isShowHighCondition());
    }

    /**
     *  页面展示前
     * @param formCondition
     * @return 是否展示条件设置页面
     */
    protected boolean beforeShowFilterPage(FormConditionFilter formCondition) {
        return true;
    }

    /**
     * 条件编辑后回调
     * @param returnData
     * @param formCondition
     */
    private void callBackSetFilterCdit(String returnData, FormConditionFilter formCondition) {
        // 选择取消，返回空
        if (returnData == null) {
            return;
        }
        // The returned string is a serialized CRCondition. A null return, meaning the page was
        // cancelled, has already returned above.
        CRCondition condition = SerializationUtils.fromJsonString(returnData, CRCondition.class);

        String entityNumCache =
            getPageCache().get("entitynumbercachekey");
        // The target entity number and row index are read from the page cache, so both must be
        // present when the filter page closes. parseInt fails if the row entry is absent.
        int entryRow = Integer.parseInt(getPageCache().get("entryrowindex"));
        // The filter is built against the metadata of the cached entity number, using the returned
        // condition's filter condition.
        FilterBuilder filterBulider =
            new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumCache),
                condition.getFilterCondition());
        // 【UI层】1、转换filtercond
        filterBulider.buildFilter(false);
        IDataModel model = this.getModel();
        // A null translated expression is treated as empty, which sends it to the clearing branch.
        String exprTran = condition.getExprTran() == null ? "" : condition.getExprTran();
        // An empty expression clears the condition text, description and stored JSON in that row,
        // so no old condition survives.
        if (StringUtils.isEmpty(exprTran)) {
            model.setValue(formCondition.getCondtionKey(), "", entryRow);
            model.setValue(formCondition.getCondtionDescKey(), "", entryRow);
            model.setValue(formCondition.getCondtionDescTagKey(), "", entryRow);
        } else {
            // Display text is capped at 255 characters. For example, a 300-character expression
            // becomes its first 252 characters plus "..." (255 in all), while a 254-character one
            // is kept as is.
            String destValueShow = exprTran.length() >= 255 ? exprTran.substring(0, 252) + "..."
                : exprTran;
            model.setValue(formCondition.getCondtionKey(), destValueShow, entryRow);
            model.setValue(formCondition.getCondtionDescKey(), "", entryRow);
            // The full returned JSON is kept in the description tag field. The description field
            // is blanked in both branches.
            model.setValue(formCondition.getCondtionDescTagKey(), returnData, entryRow);
        }
    }

    /**
     * 过滤条件字段被清空时, 需要清空相关字段
     * @param e
     * @param formCondition
     */
    private void changeConditionField(PropertyChangedArgs e, FormConditionFilter formCondition) {
        // For every changed row whose new value's text form is empty, that row's description and
        // stored condition JSON are cleared.
        ChangeData[] changeSet = e.getChangeSet();
        IDataModel model = getModel();
        for (ChangeData data : changeSet) {
            if (StringUtils.isEmpty(String.valueOf(data.getNewValue()))) {
                model.setValue(formCondition.getCondtionDescKey(), "", data.getRowIndex());
                model.setValue(formCondition.getCondtionDescTagKey(), "", data.getRowIndex());
            }
        }
    }

    // endregion

    // region 取值维度字段选择

    /**
     * 取值字段，维度字段 维护
     * @return 取值字段，维度字段信息
     */
    protected List<FormSelectFieldKey> getSelectFieldKey() {

        // Default is an empty list, so no field selection is wired unless a subclass supplies
        // descriptors.
        return Collections.emptyList();
    }

    /**
     * 点击取值字段，维度字段
     * @param fieldKey 字段选择相关信息
     */
    private void clickFieldKey(FormSelectFieldKey fieldKey) {
        // 字段选择前调用方法
        beforeClickFieldKey(fieldKey);
        // The bill alias is a header field when billAliasEntryKey is empty. Otherwise it is read
        // from the current row of that entry. Either way getValue throws when it is empty.
        IDataModel model = getModel();
        // 单据别名
        DynamicObject wfBillType = null;
        String billAliasEntryKey = fieldKey.getBillAliasEntryKey();
        if (StringUtils.isEmpty(billAliasEntryKey)) {
            // 单据别名为表头字段
            wfBillType = (DynamicObject)getValue(fieldKey.getWfBillAliasKey());
        } else {
            // 当前所选行
            int billentry = model.getEntryCurrentRowIndex(billAliasEntryKey);
            // 单据别名
            wfBillType = (DynamicObject)getValue(fieldKey.getWfBillAliasKey(), billentry);
        }
        // 当前选择点击字段分录所在行
        int index = model.getEntryCurrentRowIndex(fieldKey.getEntryKey());
        if (wfBillType == null) {

            return;
        }
        // 单据别名为动态实体或者基础资料类型，取单据编码的方式不一样
        IDataEntityType entityType = wfBillType.getDataEntityType();
        // Same rule as for conditions: bos_billmainentity aliases give "number", and other aliases
        // give "wfbill.number".
        String wfBillTypeNum = null;
        if ("bos_billmainentity".equals(entityType.getName())) {
            // 动态实体
            wfBillTypeNum = wfBillType.getString("number");
        } else {
            // 基础资料
            wfBillTypeNum = wfBillType.getString("wfbill.number");
        }
        // 过滤字段数据类型
        PropertyDataType[] filterDataProp = fieldKey.getFilterDataProp();
        // 获取选择策略
        IColsSelectStrategy strategy = getSelectStrategy(fieldKey);

        // 字段选择
        if (fieldKey.isShowId()) {
            // When isShowId is set, the three-column tree page opens with an empty list. Otherwise
            // the standard tree page is filtered to the allowed property data types. In both cases
            // the field name is the callback id and the strategy may be null by default.
            PageShowHelper.showSubEColsTree3Page(this, wfBillTypeNum, strategy,
                fieldKey.getFieldName(), index, Collections.emptyList());
        } else {
            PageShowHelper.showSubEColsTreePage(this, wfBillTypeNum, strategy,
                fieldKey.getFieldName(), index,
                // 过滤字段类型
                null, filterDataProp);
        }

    }

    /**
     * 字段选择， 字段选择前处理操作
     * @param fieldKey
     */
    protected void beforeClickFieldKey(FormSelectFieldKey fieldKey) {}

    /**
     * 指定字段选择策略
     * @return
     */
    protected IColsSelectStrategy getSelectStrategy(FormSelectFieldKey fieldKey) {

        // Default hook gives no strategy, so the page is opened with a null strategy.
        return null;
    }

    /**
     * 字段选择后回调
     * @param returnData
     * @param selectfieldKey
     */
    private void callBackSelectFieldKey(JSONArray returnData,
        FormSelectFieldKey selectfieldKey) {
        // A cancelled page returns nothing or an empty array. Only the first selected node is used
        // after that.
        if (returnData == null || returnData.isEmpty()) {
            // 选择取消，返回空
            return;
        }
        IDataModel model = getModel();
        JSONObject dataJson = JSONObject.parseObject(returnData.get(0).toString());

        // The target row is read again as the entry's current row when the page closes, not taken
        // from the row clicked earlier.
        int index = model.getEntryCurrentRowIndex(selectfieldKey.getEntryKey());

        // The node's "text" becomes the visible field name and its "id" is stored in the companion
        // field key of the same row.
        model.setValue(selectfieldKey.getFieldName(), dataJson.get("text"), index);
        // 存储id值
        model.setValue(selectfieldKey.getFieldKey(), dataJson.get("id"), index);
    }

    /**
     * 字段选择有变动，清空相关值
     * @param e
     * @param fieldKey
     */
    private void changeFieldName(PropertyChangedArgs e, FormSelectFieldKey fieldKey) {
        // When the visible field name is emptied in a row, the stored field id in that row is
        // cleared so the two stay consistent.
        ChangeData[] changeSet = e.getChangeSet();
        IDataModel model = getModel();
        for (ChangeData data : changeSet) {
            if (StringUtils.isEmpty(String.valueOf(data.getNewValue()))) {
                model.setValue(fieldKey.getFieldKey(), "", data.getRowIndex());
            }
        }
    }

    // endregion

    // region 公式
    /**
     * 获取公式字段
     * @return
     */
    protected List<FormFormula> getFormulaField() {
        // Default is an empty list, so no formula field is wired unless a subclass supplies
        // descriptors.
        return Collections.emptyList();
    }

    /**
     * 点击公式： 打开公式编辑器
     * @param formula
     */
    private void clickFormula(FormFormula formula) {
        // Works on the current row of the formula's entry. getValue throws a warning if that row
        // has no bill alias.
        int index = this.getModel().getEntryCurrentRowIndex(formula.getEntryKey());

        DynamicObject wfBillType = (DynamicObject)getValue(formula.getWfBillAliasKey(), index);
        // The bill's main entity type is looked up from the alias's "wfbill.number".
        MainEntityType dataEntityType =
            EntityMetadataCache.getDataEntityType(wfBillType.getString("wfbill.number"));
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(dataEntityType);
        String formulaJson = (String)getModel().getValue(formula.getFormulaTextTagKey(), index);
        // The bill's field tree is built from its metadata and serialized to JSON, so the formula
        // editor can offer the bill's fields.
        TreeNode billTreeNode = EntityParseHelper.buildBillTreeNodes(parameter);
        // 字段树
        String fldNodes = SerializationUtils.toJsonString(billTreeNode);
        FormShowParameter showParameter = new FormShowParameter();
        // The stored formula JSON of this row (null if none) is passed, so the editor opens with
        // the current formula.
        showParameter.getCustomParams().put("formula", formulaJson);
        showParameter.getCustomParams().put("entitynumber", dataEntityType.getName());
        showParameter.getCustomParams().put("treenodes", fldNodes);
        // Opens the botp_formula editor as a modal. The callback id is the formula key, which
        // closedCallBack matches.
        showParameter.setFormId("botp_formula");
        // 设置回调监听
        showParameter.setCloseCallBack(new CloseCallBack(this, formula.getFormulaKey()));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 公式设置回调
     * @param result
     * @param formula
     */
    private void callBackFormula(String result, FormFormula formula) {
        // 选择取消，返回空
        if (result == null) {
            return;
        }
        // The editor returns a serialized CRCondition. A cancelled editor gives null, which
        // returned above.
        CRCondition formulaStr = SerializationUtils.fromJsonString(result, CRCondition.class);

        // The row is the entry's current row at callback time.
        int row = getModel().getEntryCurrentRowIndex(formula.getEntryKey());

        if (formulaStr != null) {
            String exprTran = formulaStr.getExpression();
            // Same 255-character cap as condition text: longer expressions keep 252 characters
            // plus "...".
            String destValueShow =
                exprTran.length() >= 255 ? exprTran.substring(0, 252) + "..." : exprTran;

            // 完整的标记描述
            this.getModel().setValue(formula.getFormulaTextTagKey(), result, row);
            // 展示的表达式
            this.getModel().setValue(formula.getFormulaTextKey(), destValueShow, row);
            // 公式保存格式
            this.getModel().setValue(formula.getFormulaKey(), formulaStr.getExprDesc(), row);
        }
    }
    /**
     * 公式字段被清空时， 相关字段数据清空
     * @param formula
     */
    private void changeFormula(PropertyChangedArgs e, FormFormula formula) {
        // For rows whose formula value became empty, the display text and stored JSON are cleared.
        ChangeData[] changeSet = e.getChangeSet();
        IDataModel model = getModel();
        // The clearing happens between beginInit and endInit, so the model takes the values as
        // initialisation.
        model.beginInit();
        for (ChangeData data : changeSet) {
            if (StringUtils.isEmpty(String.valueOf(data.getNewValue()))) {
                model.setValue(formula.getFormulaTextKey(), "", data.getRowIndex());
                model.setValue(formula.getFormulaTextTagKey(), "", data.getRowIndex());
            }
        }
        model.endInit();
        // The entry grid is refreshed explicitly after the init block so the cleared values appear
        // in the view.
        this.getView().updateView(formula.getEntryKey());

    }
    // endregion

}
