/*
 * Runs a manual write-off form that shows several parties' bills side by side, one entry grid per
 * party of the chosen write-off type. init reads the type's configuration into JSON maps in the
 * page cache, keyed by grid key. Almost every later step reads those maps back, so init has to run
 * before querying, filtering, validating or writing off. bindEntryData builds each party's
 * filters, requires an organization and a date condition, and refills the grids. The manual and
 * auto actions check the selections, recheck the bills against the database, then pass the scheme
 * flags, amounts and filters to a remote write-off or fee-share service. Other plugins configured
 * on the same form are resolved by class name and asked for default filters, extra filters,
 * messages, field values and parameters.
 */
package kd.mpscmm.mscommon.writeoff.form.manual;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;
import kd.bos.isv.ISVService;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.business.engine.core.context.WFSnapshotContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.consts.WfManualConst;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;
import kd.mpscmm.mscommon.writeoff.common.util.FilterGridControlUtils;
import kd.mpscmm.mscommon.writeoff.common.util.WfManualUtil;
import kd.mpscmm.mscommon.writeoff.common.util.WfPluginFactory;
import kd.mpscmm.mscommon.writeoff.common.util.WfWarnException;
import kd.mpscmm.mscommon.writeoff.form.queryscheme.ISchemeSavePlugin;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.mpscmm.mscommon.writeoff.lang.FormLang;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

/**
 * 手工核销页面
 *
 */
public class WfManualPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, ICloseCallBack, IWfManualExtService, ISchemeSavePlugin {

    /**
     * Page-cache key. getWfTypeFromParam sets it to "true" just before it throws because it cannot
     * resolve a usable write-off type from the entry parameters.
     */
    private static final String WFTYPE_ERRO = "WFTYPEERRO";
    private static final Log log = LogFactory.getLog(WfManualPlugin.class);

    /**
     * 核销方式
     */
    private static final String[] WF_SCHEME_CONFIGKEY = new String[] {"lastwhole", "whole", "onlyequals",
            "single", "equalsfirst"};

    /**
     * The type from the entry parameters is written before setDefaultScheme runs, because
     * setDefaultScheme picks its scheme by the type currently on the model. If the parameters
     * resolve to no type, getWfTypeFromParam throws and no scheme is set.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getModel().setValue("writeofftype", getWfTypeFromParam());
        this.setDefaultScheme();
    }

    /**
     * The per-party cache is rebuilt on every bind, so it always matches the type the model holds
     * at that moment.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.init();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // One listener instance serves both fields; beforeF7Select tells them apart by field name.
        this.addF7Listener(this, "wfscheme", "writeofftype");
        // 工具栏及各分录条件过滤按钮
        this.addItemClickListeners("toolbarap", "advcontoolbarap_a", "advcontoolbarap_b", "advcontoolbarap_c", "advcontoolbarap_d");
    }

    /**
     * F7监听
     *
     * @param listener
     * @param name
     */
    private void addF7Listener(BeforeF7SelectListener listener, String... name) {
        // A control missing from the view is skipped without error, so a layout without one of
        // these fields still opens.
        for (String str : name) {
            BasedataEdit f7Control = this.getView().getControl(str);
            if (null != f7Control) {
                f7Control.addBeforeF7SelectListener(listener);
            }
        }
    }

    /**
     * 页面过滤条件
     */
    private void openConditonPage(String suffix) {
        // The bill entity is looked up with the grid key built from the suffix. Before init has
        // stored entrybillmap, getCacheValue returns an empty map and billType is null.
        String curEntryKey = "entry" + suffix;
        Map<String, String> entryBillMap = this.getCacheValue("entrybillmap");
        String billType = entryBillMap.get(curEntryKey);

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mscommon_query_condition");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The condition page receives the bill entity, the grid key, and the serialized default
        // filter from extension plugins, which may be null. It also receives the type's primary
        // key as text and the extra filter-grid fields. Its close callback id
        // queryConditionCallBack is matched in closedCallBack.
        parameter.setCustomParam("billType", billType);
        parameter.setCustomParam("entryKey", curEntryKey);
        parameter.setCustomParam("defaultFilter", this.addDefaultPageFilterConditon(this.getView(), curEntryKey));

        // Assumes a write-off type is set on the model; getValue returns a null reference
        // otherwise.
        String pkValue = String.valueOf(((DynamicObject) this.getModel().getValue("writeofftype")).getPkValue());
        parameter.setCustomParam("writeofftype", pkValue);

        // 添加过滤表格，参数为所有关联的自定义插件配置的字段名和显示名
        List<Map<String, Object>> maps = this.addFilterGrid(billType);
        parameter.setCustomParam("filterConditonField", maps);

        parameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "queryConditionCallBack"));
        this.getView().showForm(parameter);
    }

    /**
     * 增加默认的页面过滤字段
     *
     * @param iFormView
     * @param curEntryKey 当前单据分录的索引
     * @return String序列化后的过滤条件字符串
     */
    @Override
    public String addDefaultPageFilterConditon(IFormView iFormView, String curEntryKey) {
        // Same dispatch pattern as the other extension methods below. Each enabled plugin on the
        // form is resolved through WfPluginFactory, and this class itself is skipped so the lookup
        // cannot come back to this form plugin.
        List<Plugin> plugins = this.getView().getFormShowParameter().getFormConfig().getPlugins();
        for (Plugin plugin : plugins) {
            String className = plugin.getClassName();
            if ((!plugin.isEnabled())||(this.getClass().getName().equals(className))) {
                continue;
            }
            IWfManualExtService pagePlugin = WfPluginFactory.getWfManualExtPlugin(className);
            if (pagePlugin != null) {
                String examAllAgredjson = pagePlugin.addDefaultPageFilterConditon(iFormView, curEntryKey);
                // The first plugin that resolves answers at once, even with null, and later
                // plugins are not asked. The result is null when no plugin resolves.
                return examAllAgredjson;
            }
        }
        return null;
    }

    /**
     * 处理对话框回调
     *
     * @param e 对话框关闭事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {

        // Only returns from the query-condition page are handled. Closing that page without return
        // data leaves the saved filters unchanged.
        String actionId = e.getActionId();
        Object object = e.getReturnData();
        if (object != null && "queryConditionCallBack".equals(actionId)) {
            JSONObject returnData = ((JSONObject) object);
            String filterValue = returnData.getString("filtervalue");
            String entryValue = returnData.getString("entryKey");
            String billEntity = returnData.getString("billEntity");

            // Filters live in one JSON map. For a party with grid key K, K holds the filter text
            // and K + "billEntity" holds the bill entity. The map is deserialized fresh from the
            // cache, so it has to be written back, as done next, before queryPageData reads the
            // filters again.
            Map<String, String> filterMap = getCacheValue("writeOffPageFilter");
            filterMap.put(entryValue, filterValue);
            filterMap.put(entryValue + "billEntity", billEntity);
            this.getPageCache().put("writeOffPageFilter", SerializationUtils.toJsonString(filterMap));
            // 根据过滤条件重新查询当前数据
            this.queryPageData();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Each condition button stands for a fixed party index from 0 to 3. The index becomes the
        // suffix that names that party's grid.
        String itemKey = evt.getItemKey();
        if ("btnhistorywf".equals(itemKey)) {
            // 查看历史核销记录
            this.viewHistory();
        } else if ("btncurwf".equals(itemKey)) {
            this.viewCurrent();
        } else if ("querycondition_a".equals(itemKey)) {
            String suffix = this.transIndexToSuffix(0);
            this.openConditonPage(suffix);
        } else if ("querycondition_b".equals(itemKey)) {
            String suffix = this.transIndexToSuffix(1);
            this.openConditonPage(suffix);
        } else if ("querycondition_c".equals(itemKey)) {
            String suffix = this.transIndexToSuffix(2);
            this.openConditonPage(suffix);
        } else if ("querycondition_d".equals(itemKey)) {
            String suffix = this.transIndexToSuffix(3);
            this.openConditonPage(suffix);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        // Nothing below runs after a failed operation, so a failure in the operation layer never
        // triggers a query or a write-off.
        String key = event.getOperateKey();
        OperationResult result = event.getOperationResult();
        if (!result.isSuccess()) {
            return;
        }
        // Business errors from querying are shown as a notification and do not propagate out of
        // the event.
        if ("query".equals(key)) {
            try {
                // 查询数据按钮
                this.queryPageData();
            } catch (KDBizException e) {
                this.getView().showErrorNotification(e.getMessage());
            }
        } else if ("wfmanual".equals(key) || "wfauto".equals(key)) {
            // 检查方案配置是否满足费用分摊
            if (this.isFeeShare()) {
                IDataModel model = this.getModel();
                MainEntityType dataEntityType = model.getDataEntityType();
                // Fee sharing cannot be combined with any write-off method flag in
                // WF_SCHEME_CONFIGKEY (lastwhole, whole, onlyequals, single, equalsfirst). The
                // first flag that is true aborts with a message naming that field, before any
                // record is generated.
                for (String configKey : WF_SCHEME_CONFIGKEY) {
                    if ((Boolean) model.getValue(configKey)) {
                        IDataEntityProperty prop = dataEntityType.findProperty(configKey);
                        throw new KDBizException(FormLang.feeShareNotSupport(prop));
                    }
                }
            }
            // 手工核销和自动核销按钮
            this.generateWfRecord(key, result, event);
        } else if ("btnrefresh".equals(key)) {
            // 刷新
            this.init();
        }
    }

    /**
     * Runs before every manual or automatic write-off. A scheme must be selected, and each party's
     * combined filter list must reference an organization field and a date field. These are the
     * same checks bindEntryData makes, repeated here so that filters changed since the last query
     * are caught too.
     */
    private void checkFilterData() {
        DynamicObject wfScheme = (DynamicObject) this.getModel().getValue("wfscheme");
        if (wfScheme == null) {

            throw new KDBizException(
                    ResManager.loadKDString("核销方案不能为空。", "WfManualPlugin_13", "mpscmm-mscommon-writeoff"));
        }

        // wfcount is the number of parties counted by init, so init must have stored it before
        // this loop runs.
        String wfCount = this.getView().getPageCache().get("wfcount");
        Map<String, String> entryBillMap = this.getCacheValue("entrybillmap");
        for (int i = 0; i < Integer.parseInt(wfCount); i++) {
            String suffix = this.transIndexToSuffix(i);
            String curEntryKey = "entry" + suffix;
            curEntryKey = this.getEntryKey(curEntryKey);

            String entityNumber = entryBillMap.get(curEntryKey);
            List<QFilter> qFilters = this.filterDeal(curEntryKey, entryBillMap);
            this.checkOrgAndDateFilter(entityNumber, qFilters);
        }
    }

    /**
     * The current-record button is hidden first, so it stays hidden if the write-off fails. Any
     * exception from validation or the service call is caught here. It is logged, shown as an
     * error, written to the operation log as a failure, and the result is marked failed so the
     * refresh block below is skipped. startWfManual may also mark the result failed when it only
     * opens a confirmation; confirmCallBack then does the refresh.
     */
    private void generateWfRecord(String key, OperationResult result, AfterDoOperationEventArgs event) {
        this.getView().setVisible(Boolean.FALSE, "btncurwf");
        try {
            this.checkFilterData();
            if ("wfmanual".equals(key)) {
                // 手工核销
                this.startWfManual(result);
            } else {
                // 自动核销
                this.startAutoManual();
            }
        } catch (Exception e) {
            log.error("核销失败：", e);

            String errorMsgByExp = this.getErrorMsgByExp(e);
            this.getView().showErrorNotification(errorMsgByExp);
            result.setSuccess(false);
            // 异常提示
            result.setShowMessage(false);
            // 记录操作日志
            this.insertAppLogInfo(false, errorMsgByExp, event);
        }
        // 执行后续操作
        if (result.isSuccess()) {
            // 重新查询单据
            this.bindEntryData();
            // 查询本次核销记录页面
            this.getPageCache().put("currentwfseq", null);
            // currentwfseq was cleared just before this, so viewCurrent looks up the user's newest
            // record sequence again instead of showing the previous run.
            this.getView().setVisible(Boolean.TRUE, "btncurwf");
            // 记录操作日志
            this.insertAppLogInfo(true, "", event);
        }

    }

    /**
     * 记录操作日志
     *
     * @param isSuccess
     * @param errorMsgByExp
     * @param event
     */
    private void insertAppLogInfo(boolean isSuccess, String errorMsgByExp, AfterDoOperationEventArgs event) {
        // The organization comes from the operation's "org" option variable, defaulting to the
        // current request organization id as text; Long.valueOf needs that text to be numeric. The
        // description is the operation's localized name plus a success word, or plus a failure
        // word and the error text.
        FormOperate source = (FormOperate) event.getSource();
        String org = source.getOption().getVariableValue("org", RequestContext.get().getOrgId() + "");
        OpLogAppInfo appLogInfo = new OpLogAppInfo();
        appLogInfo.setBizAppID(MetadataServiceHelper.getDataEntityType(source.getEntityId()).getAppId());
        appLogInfo.setBizObjID(source.getEntityId());
        appLogInfo.setOpName(source.getOperateKey(), source.getOperateName().getLocaleValue());
        appLogInfo.setOpTime(new Date());
        appLogInfo.setOrgID(Long.valueOf(org));
        appLogInfo.setUserID(RequestContext.get().getCurrUserId());
        appLogInfo.setClientIP(RequestContext.get().getLoginIP());
        appLogInfo.setClientName(RequestContext.get().getClient());
        appLogInfo.setClientType(RequestContext.get().getClient());
        appLogInfo.setAccountId(RequestContext.get().getAccountId());

        if (isSuccess) {
            // 执行成功
            String msg = ResManager.loadKDString("成功", "WfManualPlugin_15", "mpscmm-mscommon-writeoff");
            appLogInfo.setOpDescription(source.getOperateName().getLocaleValue() + msg);
        } else {
            String msg = ResManager.loadKDString("失败：", "WfManualPlugin_16", "mpscmm-mscommon-writeoff");
            appLogInfo.setOpDescription(source.getOperateName().getLocaleValue() + msg + errorMsgByExp);
        }
        LogServiceHelper.addLog(appLogInfo);
    }

    /**
     * 查询页面数据
     */
    private void queryPageData() {
        // init rebuilds the configuration before bindEntryData, so a changed type or new filters
        // take effect. The trace span closes before the elapsed time is logged. If either call
        // throws, no time is logged and the exception reaches the caller; afterDoOperation catches
        // KDBizException for the query button.
        long start = System.currentTimeMillis();
        try (TraceSpan trace = Tracer.create("WfManualPlugin-queryPageData", "queryPageData")) {
            this.init();
            this.bindEntryData();
        }
        long end = System.currentTimeMillis();
        log.info("手工核销页面查询时间:" + (end - start) + "ms");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The scheme picker lists only schemes whose writeofftype equals the current type id.
        // getWfTypeByForm throws when no type is set, so schemes cannot be picked before a type
        // exists.
        String fieldKey = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        if ("wfscheme".equals(fieldKey)) {
            QFilter wfTypef = new QFilter("writeofftype", "=", this.getWfTypeByForm());
            showParameter.getListFilterParameter().getQFilters().add(wfTypef);
        } else if ("writeofftype".equals(fieldKey)) {
            beforeF7WfType(e);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // calcWfFieldCur runs first on every change, entry fields included. The method flags are
        // then kept mutually consistent before the single and writeofftype fields get their own
        // handling.
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String name = e.getProperty().getName();

        // 如果是_cur字段填写的数据，需要根据被核销主字段来计算其他_cur字段的值
        calcWfFieldCur(e);

        // 核销方式设置值变更
        this.writeOffMethodChanged(name);

        // 核销设置值变更
        if ("single".equals(name)) {
            // Single-sided mode disables the auto write-off button, and turning the mode off
            // enables it again.
            if ((boolean) this.getModel().getValue("single")) {
                this.getView().setEnable(Boolean.FALSE, "btnautowf");
            } else {
                this.getView().setEnable(Boolean.TRUE, "btnautowf");
            }
        } else if ("writeofftype".equals(name)) {
            // Only the first change record is read for the type field.
            ChangeData changeData = e.getChangeSet()[0];
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            // A cleared type is quietly put back. The old value is written between beginInit and
            // endInit so the restore is applied as initialization, and nothing else on the page is
            // reset.
            if (newValue == null) {
                model.beginInit();
                model.setValue("writeofftype", oldValue);
                model.endInit();
                // 禁止赋null值，界面恢复原来值
                return;
            }
            // 清空方案和缓存的过滤条件
            this.getModel().setValue("wfscheme", null);
            // After a real type change, the scheme is cleared and all saved page filters are
            // dropped, since both belong to the old type. setDefaultScheme then fills in the
            // lowest-numbered enabled scheme of the new type, the scheme field is redrawn, and
            // init rebuilds the per-party configuration.
            this.getPageCache().remove("writeOffPageFilter");
            // 切换核销类别后，获取核销类别下，排序第一的方案
            this.setDefaultScheme();
            this.getView().updateView("wfscheme");
            this.init();
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);

        // Checks a typed amount before it reaches the model. The control key is looked up among
        // all fields of the form, and controls that are not fields return at once. For a "_cur"
        // field the partner field is the same name without "_cur" in the same entity. For a plain
        // entry field, the partner comes from the cached main-field configuration through
        // getWFMainFieldEntryKey. Both fields must be decimal fields and the posted value must not
        // be null.
        OperationContext op = OperationContext.get();
        Object fieldValue = e.getValue();
        String key = ((Control) e.getSource()).getKey();
        MainEntityType dataEntityType = (MainEntityType) this.getView().getModel().getDataEntity().getDataEntityType();
        Map<String, IDataEntityProperty> properties = dataEntityType.getAllFields();
        IDataEntityProperty fieldProp = properties.get(key);
        if (fieldProp == null) {
            return;
        }
        String proName = fieldProp.getName();
        String wfMainField = proName.replace("_cur", "");
        if (proName.equals(wfMainField) && fieldProp.getParent() instanceof EntryType) {
            wfMainField = getWFMainFieldEntryKey(fieldProp);
        }
        IDataEntityProperty property = (IDataEntityProperty) fieldProp.getParent().getProperties().get(wfMainField);
        if (property != null && fieldValue != null
            // 获取被核销主字段和其核销字段校验
            && property instanceof DecimalProp && fieldProp instanceof DecimalProp) {
            // The posted value is parsed as a decimal string. The partner's value on the edited
            // row is read as BigDecimal; an Integer is widened and null counts as zero.
            BigDecimal curMainWfFieldNewValue = new BigDecimal((String) fieldValue);
            BigDecimal wfMainValue = null;
            Object wfMainValueObj = this.getModel().getValue(wfMainField, e.getRowIndex());
            if (wfMainValueObj == null) {
                wfMainValue = BigDecimal.ZERO;
            } else if (wfMainValueObj instanceof Integer) {
                wfMainValue = BigDecimal.valueOf((Integer) wfMainValueObj);
            } else {
                wfMainValue = (BigDecimal) wfMainValueObj;
            }
            // 填写核销金额与被核销主字段金额正负不一致
            boolean judge = wfMainValue.multiply(curMainWfFieldNewValue).compareTo(BigDecimal.ZERO) < 0;
            if (judge) {
                e.setCancel(true);
                this.getView().updateView(proName, e.getRowIndex());
                // 行点击时不提示错误
                if (!"entryRowClick".equals(op.getOpMethod())) {
                    this.getView()
                        .showErrorNotification(
                            String.format(
                                ResManager.loadKDString("%1$s,%2$s需保持符号一致。", "WfManualPlugin_6",
                                    "mpscmm-mscommon-writeoff"),
                                fieldProp.getDisplayName().getLocaleValue(),
                                property.getDisplayName().getLocaleValue()));
                    return;
                }
            }
            // 核销金额 绝对值 > 被核销主字段金额 绝对值
            if (curMainWfFieldNewValue.abs().compareTo(wfMainValue.abs()) > 0) {
                e.setCancel(true);
                this.getView().updateView(proName, e.getRowIndex());
                // 行点击时不提示错误
                if (!"entryRowClick".equals(op.getOpMethod())) {
                    this.getView()
                        .showErrorNotification(
                            String.format(ResManager.loadKDString("%1$s不能超过%2$s。", "WfManualPlugin_1",
                                "mpscmm-mscommon-writeoff"), fieldProp.getDisplayName().getLocaleValue(),
                                property.getDisplayName().getLocaleValue()));
                }
            }
        }
    }

    private String getWFMainFieldEntryKey(IDataEntityProperty fieldProp) {
        String entryKey = fieldProp.getParent().getName();
        String mainField = getCacheValue("entrywfmainfieldmap").get(entryKey);
        String lastKey = DynamicObjectUtil.getLastKey(mainField.replaceAll("@@A", ""));
        return lastKey + entryKey.replaceAll("entry", "");
    }

    /**
     * 自定义单据过滤字段映射，由扩展插件提供
     *
     * @param entityNumber 单据标识
     * @return 返回string字段名和string字段显示名的map集合。
     */
    @Override
    public List<Map<String, Object>> addFilterGrid(String entityNumber) {
        // Collects filter-grid field descriptions from every enabled, resolvable extension plugin,
        // in form order. Null or empty results add nothing, and an empty list comes back when no
        // plugin contributes.
        List<Map<String, Object>> list = new ArrayList<>(16);
        List<Plugin> plugins = this.getView().getFormShowParameter().getFormConfig().getPlugins();
        for (Plugin plugin : plugins) {
            String className = plugin.getClassName();
            if ((!plugin.isEnabled())||(this.getClass().getName().equals(className))) {
                continue;
            }
            IWfManualExtService pagePlugin = WfPluginFactory.getWfManualExtPlugin(className);
            if (pagePlugin != null) {
                List<Map<String, Object>> results = pagePlugin.addFilterGrid(entityNumber);
                if (!CollectionUtils.isEmpty(results)) {
                    list.addAll(results);
                }
            }
        }
        return list;
    }

    @Override
    public String wfManualConfirmMessage() {
        // The default text has one %s, which startWfManual fills with the first party's write-off
        // field name. Every resolved plugin replaces the text in turn, so the last one in form
        // order wins.
        String message = ResManager.loadKDString("存在主方辅方%s不一致的数据，请重新选择。", "WfManualPlugin_4", "mpscmm-mscommon-writeoff");
        List<Plugin> plugins = this.getView().getFormShowParameter().getFormConfig().getPlugins();
        for (Plugin plugin : plugins) {
            String className = plugin.getClassName();
            if ((!plugin.isEnabled())||(this.getClass().getName().equals(className))) {
                continue;
            }
            IWfManualExtService pagePlugin = WfPluginFactory.getWfManualExtPlugin(className);
            if (pagePlugin != null) {
                message = pagePlugin.wfManualConfirmMessage();
            }
        }
        return message;
    }

    @Override
    public String wfQueryCheckMessage(String name, String number) {
        // The default text names only the bill's display name; the bill number is passed on for
        // plugins. As with the confirm message, the last resolved plugin's text wins.
        String message = String.format(
            ResManager.loadKDString("单据(%s)需要增加组织和日期过滤条件。", "WfManualPlugin_9", "mpscmm-mscommon-writeoff"),
            name);
        List<Plugin> plugins = this.getView().getFormShowParameter().getFormConfig().getPlugins();
        for (Plugin plugin : plugins) {
            String className = plugin.getClassName();
            if ((!plugin.isEnabled())||(this.getClass().getName().equals(className))) {
                continue;
            }
            IWfManualExtService pagePlugin = WfPluginFactory.getWfManualExtPlugin(className);
            if (pagePlugin != null) {
                message = pagePlugin.wfQueryCheckMessage(name, number);
            }
        }
        return message;
    }

    /**
     * 由扩展插件补充单据过滤条件
     *
     * @param curEntryKey 分录key
     * @param entityNumber 单据标识
     * @param billFilters 要填入的过滤条件
     * @param pageDataMap 页面上的模型和视图
     */
    @Override
    public void addBillFilter(String curEntryKey, String entityNumber, List<QFilter> billFilters,
        Map<String, Object> pageDataMap) {
        // Plugins append to billFilters in place. They all share the list, so later plugins see
        // earlier additions. pageDataMap gives them the form model under "model" and the view
        // under "view".
        List<Plugin> plugins = this.getView().getFormShowParameter().getFormConfig().getPlugins();
        for (Plugin plugin : plugins) {
            String className = plugin.getClassName();
            if ((!plugin.isEnabled())||(this.getClass().getName().equals(className))) {
                continue;
            }
            IWfManualExtService pagePlugin = WfPluginFactory.getWfManualExtPlugin(className);
            if (pagePlugin != null) {
                pagePlugin.addBillFilter(curEntryKey, entityNumber, billFilters, pageDataMap);
            }
        }
    }

    @Override
    public void dealFieldsValueByBiz(TableValueSetter tableValueSetter, String curEntryKey) {
        // Both overloads are called on each plugin, first without the view and then with it, so a
        // plugin that implements either variant is reached.
        List<Plugin> plugins = this.getView().getFormShowParameter().getFormConfig().getPlugins();
        for (Plugin plugin : plugins) {
            String className = plugin.getClassName();
            if ((!plugin.isEnabled())||(this.getClass().getName().equals(className))) {
                continue;
            }
            IWfManualExtService pagePlugin = WfPluginFactory.getWfManualExtPlugin(className);
            if (pagePlugin != null) {
                pagePlugin.dealFieldsValueByBiz(tableValueSetter, curEntryKey);
                pagePlugin.dealFieldsValueByBiz(tableValueSetter, curEntryKey, this.getView());
            }
        }
    }

    /**
     * 核销类别F7过滤
     *
     * @param e
     */
    private void beforeF7WfType(BeforeF7SelectEvent e) {
        // With wftypenumber the list shows only that type number. Otherwise it shows the types
        // listed in the group wfGroupNum, collected as ids in the group's entry order. A missing
        // or unknown group yields an empty id set. The list is sorted by number, ascending.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        QFilter wfTypeQ = null;
        String wfType = (String) this.getView().getFormShowParameter().getCustomParam("wftypenumber");
        if (wfType == null) {
            // 入参为核销类别分组编码，此时的过滤条件从分组中带出
            final String wfGroupNum =
                (String) this.getView().getFormShowParameter().getCustomParam("wfGroupNum");
            DynamicObjectCollection wfTypes =
                QueryServiceHelper.query("msmod_recordtypegroup", "entryentity.wftype",
                    new QFilter[] {new QFilter("number", "=", wfGroupNum)},
                    "entryentity.seq");
            Set<Long> wfTypeIdSet = new HashSet<>(16);
            for (DynamicObject type : wfTypes) {
                wfTypeIdSet.add(type.getLong("entryentity.wftype"));
            }
            wfTypeQ = new QFilter("id", "in", wfTypeIdSet);
        } else {
            wfTypeQ = new QFilter("number", "=", wfType);
        }
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        listFilterParameter.getQFilters().add(wfTypeQ);
        listFilterParameter.setOrderBy("number asc");
    }

    /**
     * 获取界面缓存变量值
     *
     * @param cacheKey
     * @return
     */
    private Map<String, String> getCacheValue(String cacheKey) {
        // Returns a new empty map when the key is absent or empty, so callers can call get()
        // without null checks. Otherwise it returns a map deserialized from the cached JSON.
        // Changes to the returned map are not saved unless written back to the cache.
        String cacheValueStr = this.getPageCache().get(cacheKey);
        if (StringUtils.isEmpty(cacheValueStr)) {
            return new HashMap<>(1);
        }
        @SuppressWarnings("unchecked")
        Map<String, String> cacheValueMap = (Map<String, String>) SerializationUtils.fromJsonString(cacheValueStr, Map.class);
        return cacheValueMap;
    }

    /**
     * Only the page-filter key is supported; any other key returns null. When nothing is cached
     * for the page, or nothing for this grid, the extension default filter is used instead.
     * Defaults therefore apply until the user saves a filter on the condition page.
     */
    private String getPageFilterCacheValue(String cacheKey, String curEntryKey) {
        if (!"writeOffPageFilter".equals(cacheKey)) {
            return null;
        }
        String cacheValueStr = this.getPageCache().get(cacheKey);
        if (StringUtils.isEmpty(cacheValueStr)) {
            // 取默认页面过滤条件
            return this.addDefaultPageFilterConditon(this.getView(), curEntryKey);
        }
        @SuppressWarnings("unchecked")
        Map<String, String> cacheValueMap = (Map<String, String>) SerializationUtils.fromJsonString(cacheValueStr, Map.class);
        String filterText = cacheValueMap.get(curEntryKey);
        if (StringUtils.isEmpty(filterText)) {
            // 取默认页面过滤条件
            return this.addDefaultPageFilterConditon(this.getView(), curEntryKey);
        }
        return filterText;
    }

    /**
     * 读取缓存的核销主字段配置，公式或插件取数的分录取当前核销数据字段
     *
     * @param cacheKey 缓存key
     * @return
     */
    private Map<String, String> getCacheMainFieldValue(String cacheKey) {
        // Turns each "value@@method" entry into the grid column to read amounts from. Method A
        // keeps the configured field path, while B (formula) and C (plugin) both map to curwfdata.
        // For example, "billentry.amount@@A" stays "billentry.amount" and a formula entry becomes
        // "curwfdata". Other methods are left out. The cache key must be present and every value
        // must contain "@@".
        String cacheValueStr = this.getPageCache().get(cacheKey);
        Map<String, String> cacheValueMap =
            (Map<String, String>) SerializationUtils.fromJsonString(cacheValueStr, Map.class);
        Map<String, String> mainFiled = new HashMap<>(16);
        for (Map.Entry<String, String> entry : cacheValueMap.entrySet()) {
            String value = entry.getValue();
            String[] split = value.split("@@");
            // 核销主字段的获取方式 A:取单据字段 B:公式取数 C:插件取数
            if ("B".equals(split[1])) {
                // 公式取数默认取当前金额
                mainFiled.put(entry.getKey(), "curwfdata");
            } else if ("C".equals(split[1])) {
                mainFiled.put(entry.getKey(), "curwfdata");
            } else if ("A".equals(split[1])) {
                mainFiled.put(entry.getKey(), split[0]);
            }
        }
        return mainFiled;
    }

    /**
     * 获取缓存中按分录存放的字段列表
     *
     * @param cacheKey 缓存key
     * @return
     */
    private Map<String, List<String>> getCacheValueList(String cacheKey) {
        // Expects init to have stored the key. Values map grid keys to lists of field names.
        String cacheValueStr = this.getPageCache().get(cacheKey);
        Map<String, List<String>> cacheValueMap =
            (Map<String, List<String>>) SerializationUtils.fromJsonString(cacheValueStr, Map.class);
        return cacheValueMap;
    }

    /**
     * 根据核销类别初始化分录配置缓存
     */
    private void init() {

        Map<String, String> entryBillMap = new HashMap<>(16);
        // 分录与核销主字段配置
        Map<String, String> entryWfMainFieldMap = new HashMap<>(16);
        // 分录与被核销字段
        Map<String, List<String>> entryWfFieldMap = new HashMap<>(16);
        // 分录与_cur核销字段
        Map<String, List<String>> entryWfFieldPreMap = new HashMap<>(16);
        // 核销单据过滤条件
        Map<String, String> entryFilterStrMap = new HashMap<>(16);
        Map<String, String> entryCFilterStrMap = new HashMap<>(16);
        // 分录与核销类别单据分录ID
        Map<String, String> entryTypeEntryIdMap = new HashMap<>(16);

        // 获取核销类别
        Long wfTypeId = this.getWfTypeByForm();
        DynamicObject wfTypeDyc = BusinessDataServiceHelper.loadSingle(wfTypeId, "msmod_writeofftype");
        DynamicObjectCollection writeOffBillEntities = wfTypeDyc.getDynamicObjectCollection("writeoffbillentry");
        // Sorting by seq fixes the party order, and with it the suffix and grid each bill type
        // lands in.
        Collections.sort(writeOffBillEntities, Comparator.comparingInt(entry -> entry.getInt("seq")));

        int i = 0;
        for (DynamicObject writeOffBillEntry : writeOffBillEntities) {
            String suffix = this.transIndexToSuffix(i);
            String curEntryKey = "entry" + suffix;
            curEntryKey = this.getEntryKey(curEntryKey);
            // 是否自动产生
            if (writeOffBillEntry.getBoolean("isautogenerate")
                    // 是否参与核销
                    || !writeOffBillEntry.getBoolean("isinvolved")) {
                continue;
            }
            String entityNum = writeOffBillEntry.getDynamicObject("writeoffbilltype").getString("number");
            entryBillMap.put(curEntryKey, entityNum);

            // 核销类别-被核销字段分录
            DynamicObjectCollection subEntries = writeOffBillEntry.getDynamicObjectCollection("wffieldsubentry");
            // 费用分摊且未配置被核销字段时，取分摊规则中的字段
            if (this.isFeeShare() && subEntries.isEmpty()) {
                String wfFieldKey = this.getShareRuleFieldKey();
                entryWfMainFieldMap.put(curEntryKey, wfFieldKey + "@@" + "A");
            } else {
                for (DynamicObject writeOffColumnEntry : subEntries) {
                    String wfFieldKey = writeOffColumnEntry.getString("writeofffieldkey");
                    // 被核销主字段的获取方式 A:取单据字段 B:公式取数 C:插件取数
                    String valueMethod = writeOffColumnEntry.getString("valuemethod");
                    // 是否为核销主字段
                    if (writeOffColumnEntry.getBoolean("writeoffcalcfield")) {
                        if ("B".equals(valueMethod)) {
                            String formula = writeOffColumnEntry.getString("calformuladesc_tag");
                            entryWfMainFieldMap.put(curEntryKey, formula + "@@" + "B");
                            wfFieldKey = "curwfdata";
                        } else if ("C".equals(valueMethod)) {
                            String plugin = writeOffColumnEntry.getString("wffieldplugin");
                            entryWfMainFieldMap.put(curEntryKey, plugin + "@@" + "C");
                            wfFieldKey = "curwfdata";
                        } else {
                            entryWfMainFieldMap.put(curEntryKey, wfFieldKey + "@@" + "A");
                        }
                    }
                    // 目标单据被核销字段
                    entryWfFieldMap.putIfAbsent(curEntryKey, new ArrayList<>(16));
                    entryWfFieldMap.get(curEntryKey).add(wfFieldKey);
                }
            }
            // getEntryEntity needs the resolved grid key to exist on this form.
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(curEntryKey);
            DataEntityPropertyCollection properties = entryEntity.getDynamicObjectType().getProperties();

            entryWfFieldPreMap.putIfAbsent(curEntryKey, new ArrayList<>(16));

            // Picks the party's _cur fields. A property qualifies when its name contains the
            // suffix, its text from the first occurrence of the suffix ends with "_cur", and its
            // name without "_cur" is also a property of the entry. calcWfFieldCur later rescales
            // these fields.
            for (IDataEntityProperty item : properties) {
                String keyName = item.getName();
                int prefixIndex = keyName.indexOf(suffix);
                if (prefixIndex == -1) {
                    continue;
                }
                // 是否存在去掉_cur后的主字段
                boolean containsWfField = properties.containsKey(item.getName().replace("_cur", ""));
                keyName = keyName.substring(prefixIndex);
                // 以后缀开头、以_cur结尾且存在对应主字段
                if ((containsWfField && keyName.startsWith(suffix)) && keyName.endsWith("_cur")) {
                    entryWfFieldPreMap.get(curEntryKey).add(item.getName());
                }
            }

            // 记录核销单据过滤条件
            String billFilterStr = writeOffBillEntry.getString("filterconditiondesc_tag");
            entryFilterStrMap.put(curEntryKey, billFilterStr);
            String cbillFilterStr = writeOffBillEntry.getString("cfilterconditiondesc_tag");
            entryCFilterStrMap.put(curEntryKey, cbillFilterStr);

            // 核销类别单据分录ID
            entryTypeEntryIdMap.put(curEntryKey, String.valueOf(writeOffBillEntry.getPkValue()));
            i++;
        }

        // 核销类别
        this.getPageCache().put("writeOffTypeId", String.valueOf(wfTypeId));
        this.getPageCache().put("entrybillmap", SerializationUtils.toJsonString(entryBillMap));
        this.getPageCache().put("wfcount", String.valueOf(i));
        this.getPageCache().put("entrywfmainfieldmap", SerializationUtils.toJsonString(entryWfMainFieldMap));
        this.getPageCache().put("entrywffieldmap", SerializationUtils.toJsonString(entryWfFieldMap));
        this.getPageCache().put("entrywffieldpremap", SerializationUtils.toJsonString(entryWfFieldPreMap));
        this.getPageCache().put("entryfilterstrmap", SerializationUtils.toJsonString(entryFilterStrMap));
        this.getPageCache().put("entrycfilterstrmap", SerializationUtils.toJsonString(entryCFilterStrMap));
        // 核销记录单据
        this.getPageCache().put("recordentity", wfTypeDyc.getDynamicObject("writeoffrecordbill").getString("number"));
        this.getPageCache().put("writeOffTypeEntryIdsMap", SerializationUtils.toJsonString(entryTypeEntryIdMap));
    }

    /**
     * Reads the share rule of the selected scheme and returns the bill field key of a standard row
     * whose share weight is "0". The key with the most dot-separated levels is preferred, and
     * among equal depths the first one found is kept. For example, "amount", then "entry.amount",
     * then "entry.qty" gives "entry.amount". The result is null when no row has weight "0"; a
     * missing scheme or share rule throws.
     */
    private String getShareRuleFieldKey() {
        DynamicObject wfScheme = (DynamicObject) this.getModel().getValue("wfscheme");
        if (wfScheme == null) {
            throw new KDBizException(
                    ResManager.loadKDString("核销方案不能为空。", "WfManualPlugin_13", "mpscmm-mscommon-writeoff"));
        }

        DynamicObject wfSchemeSRObj = QueryServiceHelper.queryOne("msmod_scheme", "sharerule",
                new QFilter("id", "=", wfScheme.getPkValue()).toArray());

        long shareRuleId = wfSchemeSRObj.getLong("sharerule");
        DynamicObject shareRule = BusinessDataServiceHelper.loadSingleFromCache(shareRuleId, "msmod_sharerule");
        if (shareRule == null) {
            throw new KDBizException(FormLang.schemeNotConfigShareRule());
        }
        String fieldKey = null;
        int level = 0;
        for (DynamicObject shareRuleEntry : shareRule.getDynamicObjectCollection("entryentity")) {
            DynamicObjectCollection standardEntries = shareRuleEntry.getDynamicObjectCollection("subentryentity");
            for (DynamicObject standardEntry : standardEntries) {
                // 只处理分摊权重为"0"的行
                if (!"0".equals(standardEntry.getString("shareweight"))) {
                    continue;
                }
                String shareFieldKey = standardEntry.getString("sharebillfieldkey");
                // 取层级最深的字段
                int length = shareFieldKey.split("\\.").length;
                if ((length <= level) && fieldKey != null) {
                    continue;
                }
                fieldKey = shareFieldKey;
                level = length;
            }
        }
        return fieldKey;
    }

    /**
     * 根据入口参数中的核销类别编码或分组编码获取核销类别
     *
     * @return
     */
    private Long getWfTypeFromParam() {
        // Resolves the type from the entry parameters: the number in wftypenumber, or otherwise
        // every type number listed in the group wfGroupNum. Only enabled types among those numbers
        // count, and the one whose number sorts first ascending is returned. Both failure paths
        // flag WFTYPE_ERRO in the page cache before throwing WfWarnException: a group with no
        // rows, or no enabled type.
        Set<String> wfTypeNums = new HashSet<>();
        String wfType = (String) this.getView().getFormShowParameter().getCustomParam("wftypenumber");
        if (wfType == null) {
            // 入参为核销类别分组编码，此时的过滤条件从分组中带出
            final String wfGroupNum =
                    (String) this.getView().getFormShowParameter().getCustomParam("wfGroupNum");
            DynamicObjectCollection wfTypes = QueryServiceHelper.query("msmod_recordtypegroup",
                    "entryentity.wftype.number",
                    new QFilter[] {new QFilter("number", "=", wfGroupNum)},
                    "entryentity.seq");
            if (wfTypes.isEmpty()) {
                // 标记核销类别异常
                this.getPageCache().put(WfManualPlugin.WFTYPE_ERRO, "true");
                throw new WfWarnException(ResManager.loadKDString("表单配置的核销类别分组可能已被删除，请重新配置入口参数。", "WfManualPlugin_17",
                        "mpscmm-mscommon-writeoff"));
            }
            for (DynamicObject wfTypeObj : wfTypes) {
                wfTypeNums.add(wfTypeObj.getString("entryentity.wftype.number"));
            }
            // 取分组排序第一个核销类别
            wfType = wfTypes.get(0).getString("entryentity.wftype.number");
        } else {
            wfTypeNums.add(wfType);
        }
        List<Object> wfTypeId = QueryServiceHelper.queryPrimaryKeys("msmod_writeofftype",
                new QFilter[] {new QFilter("number", "in", wfTypeNums), new QFilter("enable", "=", true)},
                "number asc", 1);
        if (wfTypeId.isEmpty()) {
            // 标记核销类别异常
            this.getPageCache().put(WfManualPlugin.WFTYPE_ERRO, "true");
            throw new WfWarnException(
                    ResManager.loadKDString("没有可用的核销类别。", "WfManualPlugin_19", "mpscmm-mscommon-writeoff"));
        }
        return (Long) wfTypeId.get(0);
    }

    /**
     * 获取form上的核销类别
     *
     * @return
     */
    private Long getWfTypeByForm() {
        // Most paths call this to get the type id, so an empty type field stops them with this
        // message.
        DynamicObject wfType = (DynamicObject) this.getModel().getValue("writeofftype");
        if (wfType == null) {
            throw new KDBizException(ResManager.loadKDString("核销类别不能为空。", "WfManualPlugin_8", "mpscmm-mscommon-writeoff"));
        }
        return wfType.getLong("id");
    }

    /**
     * 下标转换成字符后缀
     *
     * @param index
     * @return
     */
    private String transIndexToSuffix(int index) {
        // Adds the index to the character constant WfManualConst.MIN_SUFFIX and puts "_" in front.
        // Each party index therefore maps to its own two-character suffix, and consecutive indices
        // give consecutive characters. A party's grid key, field names and condition buttons all
        // end with it.
        return "_" + (char) (WfManualConst.MIN_SUFFIX + index);
    }

    /**
     * Builds the same filter list as filterDeal for the party of the given suffix. The order is
     * the type filter, the type's second filter, the page filter or extension default, then
     * extension additions. checkSelectDataQfilter uses it to requery selected rows under current
     * conditions. Entries may be null when a text converts to no filter.
     */
    private List<QFilter> buildQfilter(String billType, String suffix) {
        String curEntryKey = "entry" + suffix;
        curEntryKey = this.getEntryKey(curEntryKey);
        Map<String, String> entryBillMap = this.getCacheValue("entrybillmap");
        // 页面过滤
        String filterText = this.getPageFilterCacheValue("writeOffPageFilter", curEntryKey);
        // 单据类型
        String entityNumber = entryBillMap.get(curEntryKey);
        List<QFilter> billFilters = new ArrayList<>(16);
        // 核销类别单据过滤条件
        Map<String, String> entryFilterStrMap = this.getCacheValue("entryfilterstrmap");
        String wfCfgFilter = entryFilterStrMap.get(curEntryKey);
        QFilter wfCfgs = FilterGridControlUtils.crFilterTextToQfilter(entityNumber, wfCfgFilter);

        billFilters.add(wfCfgs);
        Map<String, String> entryCFilterStrMap = this.getCacheValue("entrycfilterstrmap");
        String wfCfgCFilter = entryCFilterStrMap.get(curEntryKey);
        QFilter wfCfgCs = FilterGridControlUtils.crFilterTextToQfilter(entityNumber, wfCfgCFilter);
        billFilters.add(wfCfgCs);

        QFilter curBillFilter = FilterGridControlUtils.filterTextToQfilter(entityNumber, filterText);
        billFilters.add(curBillFilter);

        Map<String, Object> pageDataMap = new HashMap<>(16);
        pageDataMap.put("model", this.getModel());
        pageDataMap.put("view", this.getView());
        // 扩展插件追加过滤条件
        this.addBillFilter(curEntryKey, entityNumber, billFilters, pageDataMap);

        return billFilters;
    }

    /**
     * 查询单据数据并填充到分录
     */
    private void bindEntryData() {
        // Loads every party in index order. For each one it builds and checks the filters, maps
        // bill fields to grid fields, creates a WfManualDataReader, clears the grid and refills it
        // in one batch. maxShowSize caps the rows the reader returns. A scheme must be selected
        // before anything is loaded.
        int maxShowSize = getMaxShowSize();
        DynamicObject wfScheme = (DynamicObject) this.getModel().getValue("wfscheme");
        if (wfScheme == null) {
            throw new KDBizException(
                    ResManager.loadKDString("核销方案不能为空。", "WfManualPlugin_13", "mpscmm-mscommon-writeoff"));
        }

        String wfCount = this.getView().getPageCache().get("wfcount");
        Map<String, String> entryBillMap = this.getCacheValue("entrybillmap");
        // 查询当前参与方的所有分录需要的数据
        for (int i = 0; i < Integer.parseInt(wfCount); i++) {
            // 本次循环所使用的分录
            String suffix = this.transIndexToSuffix(i);
            String curEntryKey = "entry" + suffix;
            curEntryKey = this.getEntryKey(curEntryKey);
            // 单据类型
            String entityNumber = entryBillMap.get(curEntryKey);
            // 核销类别单据过滤条件
            Map<String, String> entryFilterStrMap = this.getCacheValue("entryfilterstrmap");
            String wfCfgFilter = entryFilterStrMap.get(curEntryKey);
            Map<String, String> entryCFilterStrMap = this.getCacheValue("entrycfilterstrmap");
            String wfCfgCFilter = entryCFilterStrMap.get(curEntryKey);
            // 获取全部过滤条件
            List<QFilter> billFilters = this.filterDeal(curEntryKey, entryBillMap);
            // A party without organization or date filtering throws here and stops the loop.
            // Parties already reloaded keep their new rows.
            this.checkOrgAndDateFilter(entityNumber, billFilters);
            // 单据字段与分录字段映射
            Map<String, String> billFormFieldMap = new HashMap<>(16);
            // 分录上对应单据的字段
            List<String> formFields = getBillFields(suffix, curEntryKey, entityNumber, billFormFieldMap);
            // 拿所有的被核销字段
            Map<String, List<String>> entryWfMap = this.getCacheValueList("entrywffieldmap");
            List<String> wfFields = entryWfMap.get(curEntryKey);
            // A party without configured write-off fields, such as fee sharing with a share-rule
            // main field, gets an empty list.
            if (wfFields == null) {
                wfFields = new ArrayList<>(16);
            }

            // 核销主字段配置
            Map<String, String> entryWfMainFieldMap = this.getCacheValue("entrywfmainfieldmap");
            String wfMainField = entryWfMainFieldMap.get(curEntryKey);

            // 被核销字段与核销字段映射
            Map<String, String> wfFieldAssistField = this.getWfFieldAssistFieldMap(curEntryKey, billFormFieldMap, wfFields);

            // 创建数据读取器
            String writeOffTypeEntyId = this.getCacheValue("writeOffTypeEntryIdsMap").get(curEntryKey);
            WfManualDataReader wfManualDataReader =
                new WfManualDataReader(entityNumber, wfMainField, wfCfgFilter, wfCfgCFilter, curEntryKey, writeOffTypeEntyId);
            wfManualDataReader.setBillFilters(billFilters);
            // 扩展插件自定义的核销字段
            String customField = new WfManualPluginExtHandler(this.getView()).manualWriteOffField(this.getWfTypeByForm(), suffix);
            if (StringUtils.isNotEmpty(customField)) {
                String mainFieldKey = DynamicObjectUtil.getLastKey(wfMainField.replaceAll("@@A", ""));
                wfFieldAssistField.put(mainFieldKey, customField);
            }

            // 删除所有的存量
            this.getModel().deleteEntryData(curEntryKey);
            // 批量填充数据
            TableValueSetter tableValueSetter =
                wfManualDataReader.createTableValueSetter(formFields, billFormFieldMap, wfFieldAssistField, maxShowSize);
            // Rows are created between beginInit and endInit, and the grid is redrawn once
            // afterwards. Extension plugins may adjust values in the setter before rows are
            // created. An empty result leaves the grid cleared.
            this.getModel().beginInit();
            int rowCount = tableValueSetter.getCount();
            // 获取的数据达到最大限制，提示只查出部分数据
            if (rowCount >= maxShowSize) {
                // Reaching the limit means more bills may match than are shown. For example, a
                // limit of 5000 with 5000 rows returned shows the tip.
                this.getView().showTipNotification(EngineLang.overQueryBillSize(entityNumber, maxShowSize));
            }

            if (rowCount != 0) {
                dealFieldsValueByBiz(tableValueSetter, curEntryKey);
                ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(curEntryKey, tableValueSetter);
            }
            this.getModel().endInit();
            this.getView().updateView(curEntryKey);
        }
    }

    /**
     * 最大查询行数
     *
     * @return
     */
    private int getMaxShowSize() {
        // The row limit per party grid comes from the write-off parameters.
        return WriteOffParamManager.create().getMaxQuerySize();
    }

    /**
     * 拼装过滤条件
     *
     * @param curEntryKey 核销单据分录的key
     * @param entryBillMap 核销单据分录和单据编码的map
     * @return
     */
    private List<QFilter> filterDeal(String curEntryKey, Map<String, String> entryBillMap) {
        // 页面过滤
        String filterText = this.getPageFilterCacheValue("writeOffPageFilter", curEntryKey);
        // 单据类型
        String entityNumber = entryBillMap.get(curEntryKey);
        // The list order is the type filter, the type's second filter, the page filter, then
        // extension additions. Converted filters can be null, and consumers such as
        // checkOrgAndDateFilter skip null entries.
        List<QFilter> billFilters = new ArrayList<>(16);
        // 核销类别单据过滤条件
        Map<String, String> entryFilterStrMap = this.getCacheValue("entryfilterstrmap");
        String wfCfgFilter = entryFilterStrMap.get(curEntryKey);
        QFilter wfCfgs = FilterGridControlUtils.crFilterTextToQfilter(entityNumber, wfCfgFilter);
        billFilters.add(wfCfgs);
        Map<String, String> entryCFilterStrMap = this.getCacheValue("entrycfilterstrmap");
        String wfCfgCFilter = entryCFilterStrMap.get(curEntryKey);
        QFilter wfCfgCs = FilterGridControlUtils.crFilterTextToQfilter(entityNumber, wfCfgCFilter);
        billFilters.add(wfCfgCs);

        QFilter curBillFilter = FilterGridControlUtils.filterTextToQfilter(entityNumber, filterText);
        billFilters.add(curBillFilter);
        Map<String, Object> pageDataMap = new HashMap<>(16);
        pageDataMap.put("model", this.getModel());
        pageDataMap.put("view", this.getView());
        // 扩展插件追加过滤条件
        this.addBillFilter(curEntryKey, entityNumber, billFilters, pageDataMap);
        return billFilters;
    }

    /**
     * 过滤条件必须要有组织和日期过滤
     *
     * @param entityNumber 要进行过滤校验的单据
     * @param billFilters 条件
     */
    private void checkOrgAndDateFilter(String entityNumber, List<QFilter> billFilters) {
        // 当前单据实体对象
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // 所有分录
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        // 把所有字段都加入到集合
        Map<String, IDataEntityProperty> fieldMap = this.getEntityPropertyMap(entityNumber, allEntities);
        // fieldMap holds main-entity fields under their plain key and entry fields as
        // "entry.field", as built by getEntityPropertyMap.
        Set<String> entryNames = allEntities.keySet();
        boolean isOrg = false;
        boolean isDate = false;

        // Every field used in any filter, nested ones included, is resolved to a property. "a.b.c"
        // becomes "a.b" when a is an entity of the bill, and plain "a" otherwise. For example,
        // "billentry.material.number" becomes "billentry.material", and "org.number" becomes
        // "org". At least one field must be an OrgProp and one a DateTimeProp across all filters,
        // or the message from wfQueryCheckMessage is thrown.
        for (QFilter qFilter : billFilters) {
            if (qFilter == null) {
                continue;
            }
            Set<String> vars = new HashSet<>(16);
            this.buildQfilterAllFields(qFilter, vars);
            for (String field : vars) {
                // 获取filter对应的字段,字段可能包含分录
                String[] spitFields = field.split("\\.");
                String spitField = spitFields[0];
                String fieldName;
                if (spitFields.length > 1 && entryNames.contains(spitField)) {
                    fieldName = spitField + "." + spitFields[1];
                } else {
                    fieldName = spitField;
                }
                IDataEntityProperty property = fieldMap.get(fieldName);
                if (property instanceof OrgProp) {
                    isOrg = true;
                }
                if (property instanceof DateTimeProp) {
                    isDate = true;
                }
            }
        }
        if (!(isOrg && isDate)) {
            String name = dataEntityType.getDisplayName().getLocaleValue();
            String message = this.wfQueryCheckMessage(name, dataEntityType.getName());
            throw new KDBizException(message);
        }
    }

    /**
     * 把filter中所有的字段都拿出来
     *
     * @param qFilter 过滤条件
     */
    private void buildQfilterAllFields(QFilter qFilter, Set<String> fields) {
        // Collects the property names of the filter and, recursively, of each nested filter into
        // fields. A null filter or one without nests ends that branch.
        if (qFilter == null) {
            return;
        }
        String[] properties = qFilter.getProperties();
        fields.addAll(Arrays.asList(properties));
        List<QFilter.QFilterNest> nests = qFilter.getNests(false);
        if (CollectionUtils.isEmpty(nests)) {
            return;
        }
        for (QFilter.QFilterNest nest : nests) {
            QFilter filter = nest.getFilter();
            this.buildQfilterAllFields(filter, fields);
        }
    }

    private Map<String, IDataEntityProperty> getEntityPropertyMap(String entityNumber,
        Map<String, EntityType> allEntities) {
        // Main-entity fields are stored under their own key. Fields of every other entity, entries
        // and sub-entries, are stored as "entityKey.fieldKey".
        Map<String, IDataEntityProperty> fieldMap = new HashMap<>(16);
        for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
            String entryKey = entry.getKey();
            EntityType value = entry.getValue();
            Map<String, IDataEntityProperty> fields = value.getFields();
            for (Map.Entry<String, IDataEntityProperty> fieldEntry : fields.entrySet()) {
                String fieldKey = fieldEntry.getKey();
                IDataEntityProperty property = fieldEntry.getValue();
                if (entityNumber.equals(entryKey)) {
                    fieldMap.put(fieldKey, property);
                } else {
                    String keyResult = entryKey + "." + fieldKey;
                    fieldMap.put(keyResult, property);
                }
            }
        }
        return fieldMap;
    }

    /**
     * 获取分录中与单据对应的字段，并记录单据字段与分录字段的映射
     */
    private List<String> getBillFields(String suffix, String curEntryKey, String entityNumber, Map<String, String> billFormFieldMap) {
        // Considers grid fields that end with the party suffix or with "_x", and strips the suffix
        // (or the suffix plus "_x") to get the bill field name. A grid field named "amount" plus
        // the suffix becomes "amount". billFormFieldMap maps bill name to grid field, with a later
        // grid field of the same bill name overwriting an earlier one.
        List<String> formFields = new ArrayList<>(16);
        // 核销单据分录对应的实体对象
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(curEntryKey);
        // 分录的所有的字段
        DataEntityPropertyCollection properties = entryEntity.getDynamicObjectType().getProperties();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        for (IDataEntityProperty item : properties) {
            String keyName = item.getName();
            if (!keyName.endsWith(suffix) && !keyName.endsWith("_x")) {
                continue;
            }
            if (keyName.endsWith("_x")) {
                keyName = keyName.substring(0, keyName.lastIndexOf(suffix + "_x"));
            } else {
                keyName = keyName.substring(0, keyName.lastIndexOf(suffix));
            }
            // A stripped name starting with the ISV id and "_" loses that prefix, but only when
            // the bill has the unprefixed field.
            String isvKey = ISVService.getISVInfo().getId() + "_";
            if (keyName.startsWith(isvKey)) {
                String newKeyName = keyName.substring(isvKey.length());
                // 单据上存在去掉前缀的字段时，使用去前缀的字段名
                if (dataEntityType.getProperties().containsKey(newKeyName)) {
                    keyName = newKeyName;
                }
            }
            if (!formFields.contains(keyName)) {
                formFields.add(keyName);
            }
            // key=去后缀的字段名，value=分录字段名
            billFormFieldMap.put(keyName, item.getName());
        }
        // 只保留单据上存在的字段
        Map<String, IDataEntityProperty> billAllFields = dataEntityType.getAllFields();
        // Only names that are fields of the bill, in any entity, are returned, each once.
        // billFormFieldMap keeps its extra entries.
        formFields.retainAll(billAllFields.keySet());
        return formFields;
    }

    private Map<String, String> getWfFieldAssistFieldMap(String curEntryKey, Map<String, String> billFormFieldMap,
        List<String> wfFields) {
        // For each configured write-off field, takes its last path segment and finds that bill
        // field's grid column. The matching _cur column is built by inserting "_cur" before the
        // last two characters, which are the party suffix: grid "amount" plus S gives "amount_cur"
        // plus S. A pair is recorded, keyed by the bill field name, only when both columns exist
        // on the grid. Fields without a grid column are skipped.
        Map<String, String> wfFieldAssistField = new HashMap<>(16);
        for (String wfField : wfFields) {
            String[] splits = wfField.split("\\.");
            wfField = splits[splits.length - 1];
            String formField = billFormFieldMap.get(wfField);
            String mainField = billFormFieldMap.get(wfField + "_cur");
            // 主字段和_cur字段都不在分录上时跳过
            if (formField == null && mainField == null) {
                continue;
            }
            String assistWfField;
            // 主方字段没有则按辅方生成assistFieldKey
            if (formField != null) {
                assistWfField = formField.substring(0, formField.length() - 2) + "_cur"
                        + formField.substring(formField.length() - 2);
            } else {
                assistWfField = mainField.substring(0, mainField.length() - 2)
                        + mainField.substring(mainField.length() - 2);
            }
            DynamicObjectType curEntryType = this.getModel().getEntryEntity(curEntryKey).getDynamicObjectType();
            // 分录上同时存在两个字段时才记录
            boolean containsAssistField = curEntryType.getProperties().containsKey(assistWfField);
            boolean containsFormField = curEntryType.getProperties().containsKey(formField);
            if (containsAssistField && containsFormField) {
                wfFieldAssistField.put(wfField, assistWfField);
            }
        }
        return wfFieldAssistField;
    }

    /**
     * 单据核销记录_cur字段更新处理
     *
     * @param e
     */
    private void calcWfFieldCur(PropertyChangedArgs e) {
        // When a party's main _cur field changes, every other _cur field on that row is rescaled
        // in proportion. The formula is other_cur = newMainCur × other / main, at 10 decimals with
        // HALF_UP rounding. For example, main 200, main_cur set to 50 and other 40 give 50 × 40 /
        // 200 = 10. When main is zero, the others become zero.
        String proName = e.getProperty().getName();
        // 当前的分录实体
        String curEntryKey = e.getProperty().getParent().getName();
        Map<String, List<String>> entryWfPreMap = this.getCacheValueList("entrywffieldpremap");
        List<String> curWfFields = entryWfPreMap.get(curEntryKey);
        // Header fields and entries without cached _cur fields stop here.
        if (curWfFields == null) {
            return;
        }

        String wfMainField = proName.replace("_cur", "");
        IDataEntityProperty property = (IDataEntityProperty) e.getProperty().getParent().getProperties().get(wfMainField);
        Map<String, String> entryWfMainFieldMap = this.getCacheValue("entrywfmainfieldmap");
        // The entry must have a main-field configuration. Its value before "@@" is split on dots
        // and the last segment is kept. The changed field then counts as the main field when its
        // name with "_cur" removed contains that segment.
        String[] splitWfMainFields = entryWfMainFieldMap.get(curEntryKey).split("@@")[0].split("\\.");
        String splitWfMainField = splitWfMainFields[splitWfMainFields.length - 1];
        // 参与金额的主方字段
        if (property != null && wfMainField.contains(splitWfMainField)) {
            ChangeData[] valueSet = e.getChangeSet();
            for (int i = 0; i < valueSet.length; i++) {
                int rowIndex = valueSet[i].getRowIndex();
                Object newValue = valueSet[i].getNewValue();
                // Only decimal values trigger recalculation. Each change record is handled with
                // its own row index.
                if (newValue instanceof BigDecimal) {
                    BigDecimal curMainWfFieldNewValue = (BigDecimal) newValue;
                    BigDecimal wfMainFieldValue = (BigDecimal) this.getModel().getValue(wfMainField, rowIndex);

                    for (String item : curWfFields) {
                        // The field the user just edited is skipped, so its new value is not
                        // overwritten.
                        if (proName.equals(item)) {
                            continue;
                        }
                        BigDecimal wfFieldValue =
                            (BigDecimal) this.getModel().getValue(item.replace("_cur", ""), rowIndex);

                        BigDecimal curWfFieldValue = BigDecimal.ZERO;
                        // 被核销主字段等于0时，核销金额为0
                        if (wfMainFieldValue.compareTo(BigDecimal.ZERO) != 0) {
                            // 按10位精度计算
                            int scale = 10;
                            // Multiplying before dividing and scaling the product first keeps
                            // precision. For example, 50 × 40 = 2000 divided by 200 gives
                            // 10.0000000000.
                            curWfFieldValue = curMainWfFieldNewValue.multiply(wfFieldValue)
                                    .setScale(scale, RoundingMode.HALF_UP).divide(wfMainFieldValue, scale,
                                            RoundingMode.HALF_UP);
                        }
                        // The computed value is written inside beginInit and endInit, and the view
                        // is redrawn for that row explicitly.
                        this.getModel().beginInit();
                        this.getModel().setValue(item, curWfFieldValue);
                        this.getModel().endInit();
                        this.getView().updateView(item, rowIndex);
                    }
                }

            }
        }

    }

    /**
     * 自动核销组装参数
     */
    private void startAutoManual() {
        // 组装核销方案参数
        Map<String, Object> schemaMap = buildSchemaSortTypeConfigMap();
        // Automatic write-off sends the scheme map, the current time, each party's filter
        // conditions and plugin parameters; selected rows are not used. isFeeShare decides whether
        // the fee-share service or the write-off service is called.
        Date wfDate = new Date();
        Map<String, Object> extParam = new HashMap<>(16);
        // 得到插件的需要参数
        this.putWfParam(extParam, this.getView());

        if (this.isFeeShare()) {
            // 分摊
            DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "FeeShareService", "startAutoManualFeeShare",
                    new Object[] {this.getWfTypeByForm(), schemaMap, wfDate, this.getConditionsMap(), extParam});
        } else {
            DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "WriteOffService", "startAutoManualWriteOff",
                    new Object[] {this.getWfTypeByForm(), schemaMap, wfDate, this.getConditionsMap(), extParam});
        }
    }

    /**
     * 手工核销组装参数
     *
     * @param result
     */
    private void startWfManual(OperationResult result) {
        // 选择数据合法校验
        String wfCount = this.getPageCache().get("wfcount");
        // Validates the selections party by party, then either writes off directly or asks for
        // confirmation. count adds up selected rows over all parties for the single-sided check
        // after the loop. The record bill number decides the record template, which matters only
        // for whole write-off.
        int count = 0;
        // 核销方式
        Boolean single = (Boolean) this.getModel().getValue("single");
        Boolean whole = (Boolean) this.getModel().getValue("whole");
        Boolean lastWhole = (Boolean) this.getModel().getValue("lastwhole");
        // 用于比较的核销总金额
        BigDecimal allCountTwo = null;
        Boolean isShowConfirm = Boolean.FALSE;
        StringBuilder builder = new StringBuilder();
        DynamicObject wfType = (DynamicObject) this.getModel().getValue("writeofftype");
        DynamicObject record = wfType.getDynamicObject("writeoffrecordbill");
        WriteoffTemplateTypeEnum name = WfManualUtil.getWfTemplateType(record.getString("number"));
        boolean isMainAssist = WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST == name;
        boolean isLeft = WriteoffTemplateTypeEnum.TEMPLATE_LEFT_RIGHT == name;
        // 查询当前参与方的所有分录需要的数据
        for (int i = 0; i < Integer.parseInt(wfCount); i++) {
            // 本次循环所使用的分录
            String suffix = this.transIndexToSuffix(i);
            String entryKey = this.getEntryKey("entry" + suffix);
            EntryGrid entryGrid = this.getView().getControl(entryKey);
            // 选中的行数
            int[] rows = entryGrid.getSelectRows();
            count += rows.length;
            // Outside single-sided mode, the first party must have a selection, and so must each
            // later party; each case has its own message. In single mode only the total across
            // parties must be at least one, which is checked after the loop.
            if ((i == 0) && (rows.length < 1) && !single) {
                throw new KDBizException(ResManager
                    .loadKDString("选择的主方单据不能为空，请先选择主方单据。", "WfManualPlugin_2", "mpscmm-mscommon-writeoff"));
            }
            if ((i > 0) && (rows.length < 1) && !single) {
                throw new KDBizException(
                    ResManager.loadKDString("所有参与方单据至少各选择一条数据，请选择单据。", "WfManualPlugin_3", "mpscmm-mscommon-writeoff"));
            }
            // 管控完全核销方式 只能选择一行
            if (whole && rows.length != 1) {
                if (isMainAssist) {
                    throw new KDBizException(ResManager.loadKDString("核销记录结构为主辅结构，主辅方只能一对一完全核销，请重新选择。", "WfManualPlugin_10",
                        "mpscmm-mscommon-writeoff"));
                } else if (isLeft) {
                    throw new KDBizException(ResManager.loadKDString("核销记录结构为左右结构，主辅方只能一对一完全核销，请重新选择。", "WfManualPlugin_11",
                        "mpscmm-mscommon-writeoff"));
                }
            }
            // 统计核销金额
            if (this.isFeeShare() || lastWhole) {
                continue;
            }
            BigDecimal allCount = this.getWfCount(suffix, entryKey, rows, builder, i);
            // Each later party's total is compared with the stored total by absolute value. For
            // example, 100 and -100 match, while 100 and 80 set isShowConfirm. allCountTwo is
            // replaced only when the totals match, so after a mismatch the comparison base stays
            // the same.
            if ((allCountTwo != null) && (allCountTwo.abs().compareTo(allCount.abs()) != 0)) {
                isShowConfirm = Boolean.TRUE;
            } else {
                allCountTwo = allCount;
            }
        }

        if (single && (count < 1)) {
            throw new KDBizException(ResManager
                .loadKDString("所有参与方单据至少选择一条数据，请选择单据。", "WfManualPlugin_7", "mpscmm-mscommon-writeoff"));
        }
        // 各参与方核销金额不一致时先提示确认
        if (!single && !whole && isShowConfirm && !"B".equals(wfType.getString("writeofftype"))) {
            String message = this.wfManualConfirmMessage();
            String format = String.format(message, builder.toString());
            this.getView().showConfirm(format, MessageBoxOptions.None,
                new ConfirmCallBackListener("wfmanual", this));
            result.setSuccess(false);
            result.setShowMessage(false);
        } else {
            this.wfManualDeal();
            result.setSuccess(true);
        }
    }

    /**
     * Adds up the write-off amounts of the selected rows. The column is the last segment of the
     * main field from getCacheMainFieldValue, plus "_cur" and the suffix, resolved for an ISV
     * prefix; for B and C configurations that is curwfdata with "_cur" and the suffix. A plugin
     * field replaces it when given. For the first party, the column's display name is appended to
     * builder for the confirmation text.
     */
    private BigDecimal getWfCount(String suffix, String entryKey, int[] rows, StringBuilder builder, int line) {
        Map<String, String> entryMainFieldMap = this.getCacheMainFieldValue("entrywfmainfieldmap");
        String[] splits = entryMainFieldMap.get(entryKey).split("\\.");
        String formField = splits[splits.length - 1] + "_cur" + suffix;
        // 核销字段
        String curMainFieldKey = getFormField(formField);
        // 扩展插件自定义的核销字段
        String customField = new WfManualPluginExtHandler(this.getView()).manualWriteOffField(this.getWfTypeByForm(), suffix);
        if (StringUtils.isNotEmpty(customField)) {
            curMainFieldKey = customField;
        }
        IDataEntityProperty property = this.getModel().getProperty(curMainFieldKey);
        if ((property != null) && (line == 0)) {
            String localeValue = property.getDisplayName().getLocaleValue();
            // 记录第一个参与方核销字段名称
            builder.append(localeValue);
        }
        // 选中行核销金额合计
        BigDecimal allCount = BigDecimal.ZERO;
        for (int j = 0; j < rows.length; j++) {
            Object value = this.getModel().getValue(curMainFieldKey, rows[j]);
            BigDecimal curMainFieldValue;
            if (value == null) {
                curMainFieldValue = BigDecimal.ZERO;
            } else {
                curMainFieldValue = (BigDecimal) value;
            }
            // 选中行核销金额不能为零
            if ((curMainFieldValue == null) || (BigDecimal.ZERO.compareTo(curMainFieldValue) == 0)) {
                IDataEntityProperty mainField = this.getModel().getDataEntityType().findProperty(curMainFieldKey);
                if (mainField == null) {
                    throw new KDBizException(
                        String.format(ResManager.loadKDString("核销主字段%s不存在。", "WfManualPlugin_18", "mpscmm-mscommon-writeoff"),
                            curMainFieldKey));
                }
                String localeValue = mainField.getDisplayName().getLocaleValue();
                throw new KDBizException(
                    String.format(ResManager.loadKDString("已选择分录(%s)不能为零。", "WfManualPlugin_14", "mpscmm-mscommon-writeoff"), localeValue));
            }
            allCount = allCount.add(curMainFieldValue);
        }
        return allCount;
    }

    /**
     * 处理对话框回调
     *
     * @param e 对话框关闭事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // On Yes the write-off runs and all grids are reloaded, the same refresh generateWfRecord
        // does on success. Any other answer, or any other callback id, does nothing.
        String callbackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        // 执行确认后的事件
        switch (callbackId) {
            case "wfmanual":
                if (MessageBoxResult.Yes.equals(result)) {
                    // Two durations are logged: the write-off alone, and the write-off plus the
                    // reload.
                    long startTime = System.currentTimeMillis();
                    this.wfManualDeal();
                    long endTime1 = System.currentTimeMillis();
                    log.info("手工核销处理时间" + (endTime1 - startTime) + "ms");
                    // 重新查询单据
                    this.bindEntryData();
                    // 查询本次核销记录页面
                    this.getPageCache().put("currentwfseq", null);
                    this.getView().setVisible(Boolean.TRUE, "btncurwf");
                    long endTime = System.currentTimeMillis();
                    log.info("手工核销处理时间2" + (endTime - startTime) + "ms");
                }
                break;
            default:
                break;
        }

    }

    /**
     * 核销业务处理
     */
    private void wfManualDeal() {
        // 核销方案
        Map<String, Object> schemaMap = buildSchemaSortTypeConfigMap();
        // 核销日期
        Date wfDate = new Date();
        // 各参与方选中行的核销金额
        List<Map<Object, BigDecimal>> curMainFieldValueMaps = this.getEntryIdCurMainFieldValueMaps();
        // 单据类型
        Map<String, String> entryBillMap = this.getCacheValue("entrybillmap");
        // 主字段
        Map<String, String> entryWfMainFieldMap = this.getCacheValue("entrywfmainfieldmap");

        // params gives the service the bill entity and main-field configuration per grid key.
        // "entry" maps each list index of curMainFieldValueMaps to its grid key, so the service
        // can pair amounts with parties. putWfParam runs after the two configuration maps are
        // added and before "entry", so plugins can replace those maps but not the entry mapping.
        Map<String, Object> params = new HashMap<>(16);
        // 单据和被核销主字段
        params.put("entrybillmap", entryBillMap);
        params.put("entrywfmainfieldmap", entryWfMainFieldMap);
        // 参与方序号与分录key映射
        Map<Integer, String> indexEntryKeyMap = new HashMap<>(16);
        // One map exists per party, so indices run from 0 to wfcount-1 and rebuild the same keys
        // init used.
        for (int i = 0; i < curMainFieldValueMaps.size(); i++) {
            String entryKey = "entry" + this.transIndexToSuffix(i);
            entryKey = this.getEntryKey(entryKey);
            indexEntryKeyMap.put(i, entryKey);
        }
        // 得到插件的需要参数
        this.putWfParam(params, this.getView());
        // 分录key
        params.put("entry", indexEntryKeyMap);
        // Fee-share types go to the fee-share service; all others go to the write-off service,
        // with the same argument order.
        if (this.isFeeShare()) {
            DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "FeeShareService", "startManualFeeShare",
                    new Object[] {this.getWfTypeByForm(), schemaMap, wfDate, curMainFieldValueMaps, params});
        } else {
        DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "WriteOffService",
            "startManualWriteOff",
                new Object[] {this.getWfTypeByForm(), schemaMap, wfDate, curMainFieldValueMaps, params});
        }
    }

    /**
     * 参数都传递到插件上
     *
     * @param params
     * @param view
     */
    @Override
    public void putWfParam(Map<String, Object> params, IFormView view) {
        // Every resolved plugin writes into the same map in form order, so a later plugin can
        // overwrite a key set by an earlier one.
        List<Plugin> plugins = this.getView().getFormShowParameter().getFormConfig().getPlugins();
        for (Plugin plugin : plugins) {
            String className = plugin.getClassName();
            if ((!plugin.isEnabled())||(this.getClass().getName().equals(className))) {
                continue;
            }
            IWfManualExtService pagePlugin = WfPluginFactory.getWfManualExtPlugin(className);
            if (pagePlugin != null) {
                pagePlugin.putWfParam(params, view);
            }
        }
    }

    // 核销方案排序自动核销配置map
    private Map<String, Object> buildSchemaSortTypeConfigMap() {
        // 核销方案+排序+自动核销配置map
        Map<String, Object> map = new HashMap<>(16);
        // A scheme is required. seq is always 0, and each method flag is copied as the model value
        // under its service key.
        Object scheme = this.getModel().getValue("wfscheme");
        if (scheme == null) {
            throw new KDBizException(
                ResManager.loadKDString("核销方案不能为空, 请填写核销方案。", "WfManualPlugin_0", "mpscmm-mscommon-writeoff"));
        }
        map.put("sub_wf_scheme", ((DynamicObject) scheme).getPkValue());
        // 核销方案的序号
        map.put("seq", 0);
        // 单边核销
        map.put("sub_unilateral", this.getModel().getValue("single"));
        // 先红蓝
        map.put("sub_rbpriority", this.getModel().getValue("redbluefirst"));
        map.put("sub_equalsfirst", this.getModel().getValue("equalsfirst"));
        map.put("sub_onlyequals", this.getModel().getValue("onlyequals"));
        // 完全核销
        map.put("sub_whole", this.getModel().getValue("whole"));
        // 最后完全核销
        map.put("sub_lastwhole", this.getModel().getValue("lastwhole"));
        return map;
    }

    /** 获取各参与方选中行的核销金额，并校验单据是否已变更 */
    private List<Map<Object, BigDecimal>> getEntryIdCurMainFieldValueMaps() {
        // Builds one map per party, from the bill entry id (the column "billentryid" plus suffix)
        // to the write-off amount of each selected row. It then checks that the bills still hold
        // the main amounts shown and still match the current filters. With fee sharing, every
        // party after the first gets zero amounts and is not rechecked.
        boolean feeShare = this.isFeeShare();
        List<Map<Object, BigDecimal>> entryIdCurMainFieldValueMaps = new ArrayList<>(16);
        String wfCount = this.getPageCache().get("wfcount");
        // 核销主字段原始配置
        Map<String, String> entryMainFieldOneMap = this.getCacheValue("entrywfmainfieldmap");
        Map<String, String> entryMainFieldMap = this.getCacheMainFieldValue("entrywfmainfieldmap");
        // 分录单据类型
        Map<String, String> entryBillMap = this.getCacheValue("entrybillmap");
        // 分录与核销类别单据分录ID映射
        Map<String, String> wfTypeEntryIdMap = this.getCacheValue("writeOffTypeEntryIdsMap");
        // 查询当前参与方的所有分录需要的数据
        for (int i = 0; i < Integer.parseInt(wfCount); i++) {
            // 本次循环所使用的分录
            String suffix = this.transIndexToSuffix(i);
            String entryKey = this.getEntryKey("entry" + suffix);
            // The same lookup as getWfCount gives the _cur column and the main column for this
            // party.
            String[] splits = entryMainFieldMap.get(entryKey).split("\\.");
            // 核销字段
            String formField = splits[splits.length - 1] + "_cur" + suffix;
            String mainField = splits[splits.length - 1] + suffix;
            String mainFieldAll = entryMainFieldOneMap.get(entryKey);
            String curMainFieldKey = getFormField(formField);
            // 扩展插件自定义的核销字段
            String customMainFieldKey = new WfManualPluginExtHandler(this.getView()).manualWriteOffField(this.getWfTypeByForm(), suffix);
            if (StringUtils.isNotEmpty(customMainFieldKey)) {
                curMainFieldKey = customMainFieldKey;
            }
            String mainFieldKey = getFormField(mainField);
            EntryGrid entryGrid = this.getView().getControl(entryKey);
            // 选中的行数
            int[] rows = entryGrid.getSelectRows();
            // 单据类型
            String billType = entryBillMap.get(entryKey);
            // 核销类别分录ID
            Long wfTypeBillEntryId = Long.valueOf(wfTypeEntryIdMap.get(entryKey));
            // 行-核销金额
            Map<Object, BigDecimal> entryIdCurMainFieldValueMap = new HashMap<>(rows.length);
            // 行-主字段金额
            Map<Object, BigDecimal> entryIdMainFieldValueMap = new HashMap<>(rows.length);
            String entryIdKey = "billentryid" + suffix;
            entryIdKey = getFormField(entryIdKey);
            // When the form has no main-field column, the write-off amount itself is used as the
            // expected main amount in the recheck.
            IDataEntityProperty property = this.getModel().getDataEntityType().findProperty(mainFieldKey);
            for (int j = 0; j < rows.length; j++) {
                // Selected rows that share an entry id collapse into one map entry.
                Object entryId = this.getModel().getValue(entryIdKey, rows[j]);
                // 费用分摊时非第一个参与方的金额记为0
                if (feeShare && i > 0) {
                    entryIdCurMainFieldValueMap.put(entryId, BigDecimal.ZERO);
                    entryIdMainFieldValueMap.put(entryId, BigDecimal.ZERO);
                } else {
                    Object value = this.getModel().getValue(curMainFieldKey, rows[j]);
                    if (value == null) {
                        value = BigDecimal.ZERO;
                    }
                    entryIdCurMainFieldValueMap.put(entryId, (BigDecimal) value);

                    if (property != null) {
                        Object mainFieldValue = this.getModel().getValue(mainFieldKey, rows[j]);
                        if (mainFieldValue instanceof Integer) {
                            mainFieldValue = BigDecimal.valueOf((Integer) mainFieldValue);
                        }
                        entryIdMainFieldValueMap.put(entryId,
                            mainFieldValue == null ? BigDecimal.ZERO : (BigDecimal) mainFieldValue);
                    } else {
                        entryIdMainFieldValueMap.put(entryId, value == null ? BigDecimal.ZERO : (BigDecimal) value);
                    }
                }
            }
            // 费用分摊时只校验第一个参与方
            if (!feeShare || i <= 0) {
                // Both rechecks throw KDBizException, which generateWfRecord catches and reports.
                this.checkBillIsUpdate(splits, mainFieldAll, billType, entryIdMainFieldValueMap, wfTypeBillEntryId);
                // 校验选中数据仍满足过滤条件
                this.checkSelectDataQfilter(entryIdCurMainFieldValueMap.keySet(), billType, mainFieldAll, suffix, wfTypeBillEntryId);
            }
            entryIdCurMainFieldValueMaps.add(entryIdCurMainFieldValueMap);
        }
        return entryIdCurMainFieldValueMaps;
    }

    /**
     * 校验选中数据仍满足当前过滤条件
     *
     * @param ids
     * @param entityNumber
     * @param wfMainField
     */
    private void checkSelectDataQfilter(Set<Object> ids, String entityNumber, String wfMainField, String suffix,
        Long wfTypeBillEntryId) {
        // Requeries the selected ids under the party's current filters. The number of rows
        // returned must equal the number of ids; fewer means a bill changed or no longer matches.
        // The id path comes from WfManualUtil.getEntryKey for this bill and main field.
        String entryKey = WfManualUtil.getEntryKey(entityNumber, wfMainField, wfTypeBillEntryId);
        QFilter qFilter = new QFilter(entryKey, "in", ids);
        List<QFilter> qFilters = new ArrayList<>(4);
        qFilters.add(qFilter);
        qFilters.addAll(this.buildQfilter(entityNumber, suffix));
        DynamicObjectCollection query =
            QueryServiceHelper.query(entityNumber, entryKey, this.getFilters(qFilters));
        if (query.size() != ids.size()) {
            throw new KDBizException(ResManager.loadKDString("系统检查到单据已被修改，请重新刷新界面。", "WfManualPlugin_5",
                "mpscmm-mscommon-writeoff"));
        }
    }

    /**
     * Returns null for an empty list; a non-empty list becomes an array in the same order.
     */
    private QFilter[] getFilters(List<QFilter> billFilters) {
        QFilter[] billfs = null;
        if (billFilters.size() > 0) {
            billfs = billFilters.toArray(new QFilter[0]);
        }
        return billfs;
    }

    /**
     * 1.如果主字段是A则检验被核销主字段 2.如果是B则重新计算是否一致 3.如果是C则计算插件是否一致
     */
    private void checkBillIsUpdate(String[] splits, String mainFieldAll, String billType,
        Map<Object, BigDecimal> entryIdMainFieldValueMap, Long wfTypeBillEntryId) {
        // Recomputes each selected row's main amount from the database and compares it with the
        // page. idKey is "entry.id" when the main field path has an entry part, and "id"
        // otherwise. Formula (B) and plugin (C) configurations take their id path from
        // WfManualUtil.getEntryKey. The query selects the fields needed plus idKey and, when
        // different, the bill id.
        String idKey;
        if (splits.length > 1) {
            idKey = splits[0] + ".id";
        } else {
            idKey = "id";
        }
        String expression = "";
        String[] mainFields = mainFieldAll.split("@@");
        String mainFieldType = "";
        String mainField = "";
        IWriteOffMainFieldCalPlugin mainFieldCal = null;
        List<String> billFields = new ArrayList<>(16);
        if (mainFields.length > 1) {
            // 获取主字段的获取方式 A:取单据字段 B:公式取数 C:插件取数
            mainFieldType = mainFields[1];

            if ("B".equals(mainFieldType)) {
                String mainFieldExpress = mainFields[0];
                Set<String> expressionField = WfManualUtil.getExpressionField(billType, mainFieldAll);
                billFields.addAll(expressionField);
                // 获取公式
                expression = this.getExpression(mainFieldExpress);
                idKey = WfManualUtil.getEntryKey(billType, mainFieldAll, wfTypeBillEntryId);
            } else if ("C".equals(mainFieldType)) {
                mainFieldCal = WfPluginExtFactory.getWfMainFiledPlugin(mainFields[0], wfTypeBillEntryId);
                billFields.addAll(mainFieldCal.calNeedFields());
                idKey = WfManualUtil.getEntryKey(billType, mainFieldAll, wfTypeBillEntryId);
            } else if ("A".equals(mainFieldType)) {
                mainField = WfManualUtil.changeField(mainFields[0]);
                billFields.add(mainFields[0]);
            }
        } else {
            mainField = WfManualUtil.changeField(mainFieldAll);
            billFields.add(mainFieldAll);
        }
        Set<String> fields = WfManualUtil.changeField(new ArrayList<>(billFields));
        StringBuilder builder = WfManualUtil.addFormFields(fields, billType);
        // 查询字段加上分录ID和主键ID
        String selectFields =
            "id".equals(idKey) ? builder.append(idKey).toString() : builder.append(idKey).append(", id ").toString();
        // 查询选中行的单据数据
        QFilter qFilter = new QFilter(idKey, "in", entryIdMainFieldValueMap.keySet());
        DataSet billDs =
            QueryServiceHelper.queryDataSet(this.getClass().getName(), billType, selectFields, qFilter.toArray(), null);

        // 校验数据行数是否一致
        DataSet select = billDs.copy();
        Set<Object> billIdList = new HashSet<>(16);
        int size = 0;
        for (Row row : select) {
            Object billId = row.get("id");
            billIdList.add(billId);
            size++;
        }
        // A row count different from the number of selected entries means some entries were
        // deleted or moved.
        if (size != entryIdMainFieldValueMap.size()) {
            throw new KDBizException(ResManager.loadKDString("系统检查到单据已被修改，请重新刷新界面。", "WfManualPlugin_5",
                "mpscmm-mscommon-writeoff"));
        }

        // 加载快照
        WFSnapshotContext snapShootHolder = new WFSnapshotContext(null);
        // Snapshot values are loaded for every bill found, so each row below can subtract the
        // amount already held in snapshots.
        snapShootHolder.loadSnapShootMap(billIdList, billType);

        // The main amount is computed by formula, by plugin, or read directly, with null taken as
        // zero. The snapshot amount is subtracted and the difference must equal the page value.
        // For example, a bill amount of 500 with snapshot 200 matches a page value of 300; if the
        // bill changed to 450, 250 ≠ 300 and the check throws.
        for (Row row : billDs) {
            BigDecimal value = BigDecimal.ZERO;
            if ("B".equals(mainFieldType)) {
                Map<String, Object> args = new HashMap<>(16);
                // 源单字段
                Set<String> expressionField = WfManualUtil.getExpressionField(billType, mainFieldAll);
                for (String field : expressionField) {
                    Object fieldValue = row.get(field);
                    // 公式参数取字段最后一级
                    String[] spit = field.split("\\.");
                    // Formula arguments are keyed by the last path segment of each field.
                    args.put(spit[spit.length - 1], fieldValue);
                }
                Object result = FormulaEngine.execExcelFormula(expression, args);
                value = result == null ? BigDecimal.ZERO : (BigDecimal) result;
            } else if ("C".equals(mainFieldType) && mainFieldCal != null) {
                BigDecimal result = mainFieldCal.wfManualmainFieldCal(row);
                value = result == null ? BigDecimal.ZERO : result;
            } else {
                BigDecimal result = row.getBigDecimal(mainField);
                value = result == null ? BigDecimal.ZERO : result;
            }
            Long billId = row.getLong("id");
            Long billEntryId = row.getLong(idKey);
            // 快照字段：插件取数时用插件类名
            String snapFieldKey = mainFieldCal == null ? mainFields[0] : mainFieldCal.getClass().getName();
            // 去除快照金额
            BigDecimal snapShotValue =
                snapShootHolder.getSnapShotValue(snapFieldKey, billId, billType, billEntryId, this.getEntrySignName(idKey));
            // 重新计算的被核销主字段
            BigDecimal resultQtyp = value.subtract(snapShotValue);
            // 勾选的被核销主字段
            BigDecimal expectValue = entryIdMainFieldValueMap.get(row.get(idKey));
            // 重新取出的金额与页面上的金额不一致
            if (resultQtyp.compareTo(expectValue) != 0) {
                throw new KDBizException(ResManager.loadKDString("系统检查到单据已被修改，请重新刷新界面。", "WfManualPlugin_5",
                    "mpscmm-mscommon-writeoff"));
            }
        }
    }

    /**
     * 获取快照金额map的key
     *
     * @param mainEntryId
     * @return
     */
    private String getEntrySignName(String mainEntryId) {
        // "billentry.id" gives "billentry", while plain "id" gives a single space for the
        // bill-header level.
        String[] spit = mainEntryId.split("\\.");
        String entryName = spit[0];
        return "id".equals(entryName) ? " " : entryName;
    }

    /**
     * 各参与方的过滤条件
     *
     * @return
     */
    private Map<String, Map<String, String>> getConditionsMap() {
        // Insertion order keeps the party order. Each value holds the serialized page filter and
        // the two type filter texts, and the key is the type-entry id from init.
        Map<String, Map<String, String>> billConditionsMap = new LinkedHashMap<>(16);
        // 遍历所有的参与方
        String wfCount = this.getPageCache().get("wfcount");
        for (int i = 0; i < Integer.parseInt(wfCount); i++) {
            String suffix = this.transIndexToSuffix(i);
            String curEntryKey = "entry" + suffix;
            curEntryKey = this.getEntryKey(curEntryKey);
            // 核销类别单据过滤条件
            Map<String, String> entryFilterStrMap = this.getCacheValue("entryfilterstrmap");
            String wfCfgFilter = entryFilterStrMap.get(curEntryKey);
            Map<String, String> entryCFilterStrMap = this.getCacheValue("entrycfilterstrmap");
            String wfCfgCFilter = entryCFilterStrMap.get(curEntryKey);

            String filterText = this.getPageFilter(curEntryKey);

            Map<String, String> map = new HashMap<>(8);
            map.put("pageFilter", filterText);
            map.put("wfTypeFilter", wfCfgFilter);
            map.put("wfTypeCFilter", wfCfgCFilter);

            String writeOffTypeEntyId = this.getCacheValue("writeOffTypeEntryIdsMap").get(curEntryKey);
            // 按核销类别单据分录ID存放
            billConditionsMap.put(writeOffTypeEntyId, map);
        }
        return billConditionsMap;
    }

    /**
     * Extension filters are added first and the page filter last. They are all ANDed onto a "1 =
     * 1" start, so the result is one serialized filter even when nothing else applies.
     */
    private String getPageFilter(String curEntryKey) {
        // 单据类型
        Map<String, String> entryBillMap = this.getCacheValue("entrybillmap");
        // 页面过滤
        String filterText = this.getPageFilterCacheValue("writeOffPageFilter", curEntryKey);
        // 单据类型
        String entityNumber = entryBillMap.get(curEntryKey);
        QFilter curBillFilter = FilterGridControlUtils.filterTextToQfilter(entityNumber, filterText);
        List<QFilter> billFilters = new ArrayList<>(16);
        Map<String, Object> pageDataMap = new HashMap<>(16);
        pageDataMap.put("model", this.getModel());
        pageDataMap.put("view", this.getView());
        // 扩展插件追加过滤条件
        this.addBillFilter(curEntryKey, entityNumber, billFilters, pageDataMap);

        billFilters.add(curBillFilter);
        // 合并为一个过滤条件
        QFilter qFilterPage = new QFilter("1", "=", 1);
        for (QFilter qFilter : billFilters) {
            qFilterPage.and(qFilter);
        }
        return qFilterPage.toSerializedString();
    }

    /**
     * 解析公式表达式
     */
    private String getExpression(String wfMainField) {
        // A formula description is stored as a serialized CRCondition, and only its expression is
        // used.
        CRCondition condition = (CRCondition) SerializationUtils.fromJsonString(wfMainField, CRCondition.class);
        return condition.getExpression();
    }

    /**
     * 解决isv字段未在动态模型中问题
     *
     * @param formField
     * @return
     */
    private String getFormField(String formField) {
        // 当前动态对象类型
        MainEntityType dataEntityType = this.getView().getModel().getDataEntityType();
        // Falls back to the ISV-prefixed name when the plain field is missing. For example, when
        // "amount_cur" plus the suffix is absent, the ISV id followed by "_" and that name is
        // tried. If neither exists, the plain name is returned unchanged.
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        if (!allFields.containsKey(formField)) {
            String isvKey = ISVService.getISVInfo().getId();
            String newFormField = isvKey + "_" + formField;
            // 包含着isv单据的字段
            if (allFields.containsKey(newFormField)) {
                formField = newFormField;
            }
        }
        return formField;
    }

    /**
     * 解决isv字段未在动态模型中问题
     */
    private String getEntryKey(String entryKey) {
        // Same fallback for entity keys: the ISV-prefixed grid key is used only when the plain one
        // is missing and the prefixed one exists.
        MainEntityType dataEntityType = this.getView().getModel().getDataEntityType();
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        if (!allEntities.containsKey(entryKey)) {
            String isvKey = ISVService.getISVInfo().getId();
            String newEntryKey = isvKey + "_" + entryKey;
            if (allEntities.containsKey(newEntryKey)) {
                entryKey = newEntryKey;
            }
        }
        return entryKey;
    }

    /**
     * 核销方式改变的关联处理
     *
     * @param method 方案
     */
    private void writeOffMethodChanged(String method) {
        // Keeps the method flags consistent. whole clears every other flag. equalsfirst and
        // onlyequals clear each other plus whole, single and lastwhole. single clears all but
        // itself. redbluefirst clears single and whole, and lastwhole clears equalsfirst,
        // onlyequals and whole. Each branch needs the changed flag to be true, so the false values
        // written here start no further branch.
        if ("whole".equals(method) && (boolean) this.getModel().getValue("whole")) {
            this.getModel().setValue("onlyequals", false);
            this.getModel().setValue("single", false);
            this.getModel().setValue("redbluefirst", false);
            this.getModel().setValue("equalsfirst", false);
            this.getModel().setValue("lastwhole", Boolean.FALSE);
        } else if ("equalsfirst".equals(method)
                && (boolean) this.getModel().getValue("equalsfirst")) {
            this.getModel().setValue("onlyequals", false);
            this.getModel().setValue("single", false);
            this.getModel().setValue("whole", false);
            this.getModel().setValue("lastwhole", Boolean.FALSE);
        } else if ("onlyequals".equals(method)
                && (boolean) this.getModel().getValue("onlyequals")) {
            this.getModel().setValue("equalsfirst", false);
            this.getModel().setValue("whole", false);
            this.getModel().setValue("single", false);
            this.getModel().setValue("lastwhole", Boolean.FALSE);
        } else if ("single".equals(method) && (boolean) this.getModel().getValue("single")) {
            this.getModel().setValue("whole", false);
            this.getModel().setValue("equalsfirst", false);
            this.getModel().setValue("onlyequals", false);
            this.getModel().setValue("redbluefirst", false);
            this.getModel().setValue("lastwhole", Boolean.FALSE);
        } else if ("redbluefirst".equals(method) && (boolean) this.getModel().getValue("redbluefirst")) {
            this.getModel().setValue("single", false);
            this.getModel().setValue("whole", false);
        } else if ("lastwhole".equals(method)
                && (boolean) this.getModel().getValue("lastwhole")) {
            this.getModel().setValue("equalsfirst", Boolean.FALSE);
            this.getModel().setValue("onlyequals", Boolean.FALSE);
            this.getModel().setValue("whole", Boolean.FALSE);
        }
    }

    /* 设置默认核销方案 */
    private void setDefaultScheme() {
        // Sets the enabled scheme of the current type with the lowest number. The scheme field is
        // left untouched when the type has none.
        QFilter wfTypef = new QFilter("writeofftype", "=", this.getWfTypeByForm());
        QFilter enablef = new QFilter("enable", "=", true);
        List<Object> shemeIds = QueryServiceHelper.queryPrimaryKeys(this.getClass().getName(), "msmod_scheme",
            new QFilter[] {wfTypef, enablef}, "number", 1);
        if (shemeIds.size() > 0) {
            this.getModel().setValue("wfscheme",
                BusinessDataServiceHelper.loadSingleFromCache(shemeIds.get(0), "msmod_scheme"));
        }
    }

    /**
     * 查看本次核销记录
     */
    private void viewCurrent() {
        // Uses the cached record sequence, or else the newest wfseq among records created by the
        // current user, and caches it. It opens those records in a new tab with filter panels
        // hidden. A tip is shown when none remain, and nothing opens when the user has no records
        // at all.
        String entityName = this.getPageCache().get("recordentity");
        String currentwfseq = this.getPageCache().get("currentwfseq");
        QFilter creatorf = new QFilter("creator", "=", Long.valueOf(RequestContext.get().getUserId()));
        if (currentwfseq == null) {
            DynamicObjectCollection wfRecordDycs =
                QueryServiceHelper.query(entityName, "wfseq", new QFilter[] {creatorf}, "wfseq desc", 1);
            if (wfRecordDycs.isEmpty()) {
                // 没有当前的核销记录
                return;
            }
            currentwfseq = wfRecordDycs.get(0).getString("wfseq");
            this.getPageCache().put("currentwfseq", currentwfseq);
        }
        QFilter wfSeqf = new QFilter("wfseq", "=", currentwfseq);
        QFilter[] filters = new QFilter[] {creatorf, wfSeqf};
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entityName, filters, null, -1);
        // 如果为空弹窗提示
        if (ids.isEmpty()) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("未找到本次核销记录，可能已被反核销。", "WfManualPlugin_12",
                    "mpscmm-mscommon-writeoff"));
            return;
        }
        LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
        for (Object id : ids) {
            linkQueryPkIdCollection.addLinkQueryPkId(id);
        }

        ListShowParameter showParameter = new ListShowParameter();
        // 不显示过滤面板
        showParameter.setShowFilter(false);
        // 搜索栏也不显示
        showParameter.setShowQuickFilter(false);
        // 本次核销详情
        showParameter.setBillFormId(entityName);
        // 补充过滤条件
        showParameter.getListFilterParameter().setQFilters(Collections.singletonList(creatorf));
        showParameter.setLinkQueryPkIdCollection(linkQueryPkIdCollection);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("wftypeid", this.getPageCache().get("writeOffTypeId"));
        this.getView().showForm(showParameter);
    }

    /**
     * 查看历史
     */
    private void viewHistory() {
        // Opens the record bill list for this type in a new tab, with extension parameters and the
        // flag "wfmanual".
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(this.getPageCache().get("recordentity"));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 核销类别
        parameter.setCustomParam("wftypeid", this.getPageCache().get("writeOffTypeId"));
        // 扩展插件的自定义参数
        parameter.setCustomParam("viewhistorycustparam",
            new WfManualPluginExtHandler(this.getView()).viewHistoryRecordParam());
        parameter.setCustomParam("wfmanual", "true");
        this.getView().showForm(parameter);
    }

    /**
     * Uses the exception message, or when there is none, the stack trace with one frame per line.
     */
    private String getErrorMsgByExp(Exception e) {
        String errorMsg;
        if (e.getMessage() != null) {
            errorMsg = e.getMessage();
        } else {
            StringBuilder sb = new StringBuilder();
            StackTraceElement[] errs = e.getStackTrace();
            for (StackTraceElement err : errs) {
                sb.append(err).append('\n');
            }
            errorMsg = sb.toString();
        }
        return errorMsg;
    }

    /**
     * Always reports false.
     */
    @Override
    public boolean checkDataChangedExt() {
        return false;
    }

    /**
     * Reads the type's writeofftype code; "B" is what every fee-share branch in this class tests.
     * A write-off type must be set on the model.
     */
    public boolean isFeeShare() {
        DynamicObject wfType = (DynamicObject) this.getModel().getValue("writeofftype");
        return "B".equals(wfType.getString("writeofftype"));
    }
}
