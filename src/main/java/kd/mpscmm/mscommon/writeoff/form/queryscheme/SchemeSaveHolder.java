/*
 * Keeps per-user saved query schemes for one form: each scheme is a msmod_query_scheme record
 * holding a JSON snapshot of the form's data, and this class lists the schemes in the scheme_entry
 * grid and can save, delete, make default and reapply them. Saving builds or loads a scheme record
 * and lets extension plugins adjust it. It then checks for a duplicate name and runs the save
 * operation under a distributed lock keyed by form and name. Applying a scheme deserializes the
 * snapshot and copies back only the values of fields shown on the form. The ISchemeSavePlugin
 * hooks are forwarded to enabled form plugins that WfPluginFactory turns into ISchemeSavePlugin
 * instances. The page cache carries state between requests: "initschemestr" holds the first-load
 * snapshot that resetScheme restores, and "isAddSchemeCacheKey" marks add mode.
 */
package kd.mpscmm.mscommon.writeoff.form.queryscheme;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.util.WfPluginFactory;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Des 公共方案维护类
 * 此类与 WfPluginFactory 类结合实现对 ISchemeSavePlugin 类的解耦，
 * 使而能够在所需要使用方案的界面插件中调用此类，而不用关注具体实现，且能扩展使用者对方案的行为。
 */
public class SchemeSaveHolder implements ISchemeSavePlugin {

    /**
     * 表单视图
     */
    private IFormView view;

    /**
     * 是否为添加方案
     */
    private boolean isAddScheme = false;

    /**
     * Entity that stores every scheme; used for the duplicate-name query, the save operation,
     * loads, updates and deletes.
     */
    private static final String SCHEME_ENTITY = "msmod_query_scheme";

    /**
     * 不需要重置过滤条件的实体编码集合
     */
    private Set<String> removeEntities = new HashSet<>(16);

    /**
     * Extend name of the form's main data entity type; it filters schemes by form, prefixes the
     * save lock key and supplies the type used to deserialize snapshots.
     */
    private final String formId;

    public SchemeSaveHolder(IFormView view) {
        this.view = view;
        // Passing true to getDataEntity means the live form data entity is read here, and its type
        // yields the form key.
        DynamicObject dataEntityDyc = this.view.getModel().getDataEntity(true);
        this.formId = dataEntityDyc.getDataEntityType().getExtendName();

    }

    /**
     * 初始化保存方案列表
     * <p>
     * 将保存方案获取出来添加到表格上。
     */
    public void initSchemesList() {

        // The list comes from the first extension plugin that supplies one, or else from the
        // current user's schemes for this form.
        DynamicObjectCollection schemeDycs = getSaveSchemeListDataExt(this.view);
        // With no schemes the grid is left as it is rather than cleared.
        if (CollectionUtils.isEmpty(schemeDycs)) {
            return;
        }

        // Column order here must match the value order in each addRow call: id, name, default
        // flag.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("schemeid_entry");
        vs.addField("schemename_entry");
        vs.addField("isdefaultscheme_entry");
        for (DynamicObject item : schemeDycs) {
            Object schemeId = item.getLong("id");
            Object schemeName = item.getString("name");
            Object isdefaultScheme = item.getString("isdefault");
            vs.addRow(new Object[]{schemeId, schemeName, isdefaultScheme});
        }

        // 初始化查询方案列表
        this.view.getModel().beginInit();
        this.view.getModel().deleteEntryData("scheme_entry");
        int rowCount = vs.getCount();
        if (rowCount != 0) {
            ((AbstractFormDataModel) view.getModel()).batchCreateNewEntryRow("scheme_entry", vs);
        }
        this.view.getModel().endInit();
        this.view.updateView("scheme_entry");
    }

    /**
     * 设置默认方案
     */
    public void setDefaultScheme() {
        // "isinit" is absent only until the first successful call, so the selection and snapshot
        // below happen once per page.
        String isInit = this.view.getPageCache().get("isinit");
        int entryRowCount = view.getModel().getEntryRowCount("scheme_entry");
        // 如果界面初始化，选择默认方案
        if (isInit == null && entryRowCount >= 1) {
            EntryGrid entryGrid = (EntryGrid) this.view.getControl("scheme_entry");
            Boolean isDefault = (Boolean) view.getModel().getValue("isdefaultscheme_entry", 0);
            if (isDefault) {
                entryGrid.selectRows(0);
            }
            // Marks initialization as done, then stores the current form data as JSON under
            // "initschemestr". This is the baseline that resetScheme reloads when the user adds or
            // resets a scheme.
            this.view.getPageCache().put("isinit", "");
            DynamicObject formDataEntityDyc = (DynamicObject) this.view.getModel().getDataEntity(true);

            String schemeStr = this.toJson(formDataEntityDyc);

            this.view.getPageCache().put("initschemestr", schemeStr);

        }

    }

    /**
     * 保存方案
     *
     * @return 保存后的方案的动态对象
     */
    public DynamicObject saveScheme() {
        DynamicObject formDataEntityDyc = this.view.getModel().getDataEntity(true);
        // Current row, selected id and default flag are read before any row is moved, so they
        // describe the scheme being edited.
        int currentRow = this.view.getModel().getEntryCurrentRowIndex("scheme_entry");
        Object selSchemeId = this.view.getModel().getValue("schemeid_entry", currentRow);
        Boolean isDefault = (Boolean) this.view.getModel().getValue("isdefaultscheme_entry", currentRow);
        // 未选择方案、新增方案或修改了名称时，作为新方案保存
        boolean isNew = selSchemeId == null || selSchemeId.equals(0L)
                || this.view.getPageCache().get("isAddSchemeCacheKey") != null;
        String setSchemeName = formDataEntityDyc.getString("schemename");
        Object entrySchemeName = this.view.getModel().getValue("schemename_entry", currentRow);
        if (!setSchemeName.equals(entrySchemeName)) {
            isNew = true;
        }

        // Extensions get the fully built record before the name check and the save, so changes
        // they make, including to the name, are what get checked and stored.
        DynamicObject schemeDyc = this.buildSchemeDyc(selSchemeId, isNew);
        this.saveSchemeDynaDealExt(this.view, schemeDyc);

        // 按表单和方案名称加锁，防止并发保存同名方案
        String lockKey = this.formId + schemeDyc.getString("name");
        try (DLock lock = DLock.create(lockKey, "mscommon-writeoff-QuerySchemeHolder")) {
            lock.lock();
            this.checkHasSameNameScheme(schemeDyc);
            this.invokeSaveScheme(new DynamicObject[]{schemeDyc});
        }

        // An edited scheme loses its old row because it is re-inserted at the top below; a new
        // scheme keeps every existing row.
        if (!isNew) {
            this.view.getModel().deleteEntryRow("scheme_entry", currentRow);
        }

        // 将保存的方案放到列表第一行
        DynamicObjectCollection formSchemeDycs = formDataEntityDyc.getDynamicObjectCollection("scheme_entry");
        int index;
        // On an empty list a row is appended and its index used; otherwise a row is inserted at
        // index 0, so the saved scheme is always shown first.
        if (formSchemeDycs.isEmpty()) {
            index = this.view.getModel().createNewEntryRow("scheme_entry");
        } else {
            index = 0;
            this.view.getModel().insertEntryRow("scheme_entry", index);
        }
        // Only an edited scheme copies its previous default flag onto the new row; a new row keeps
        // the column's initial value.
        if (!isNew) {
            this.view.getModel().setValue("isdefaultscheme_entry", isDefault, index);
        }
        this.view.getModel().setValue("schemename_entry", schemeDyc.get("name"), index);
        this.view.getModel().setValue("schemeid_entry", schemeDyc.getPkValue(), index);
        EntryGrid entryGrid = (EntryGrid) this.view.getControl("scheme_entry");
        entryGrid.selectRows(index);
        // Leaving add mode and clearing the dirty flag makes the freshly saved state the clean
        // state of the form.
        this.view.getPageCache().remove("isAddSchemeCacheKey");
        this.view.getModel().setDataChanged(false);
        return schemeDyc;
    }

    /**
     * 实现此方法来自定义检查数据是否同步变化
     *
     * @return 任一扩展插件返回 false 时返回 false，否则返回 true
     */
    @Override
    public boolean checkDataChangedExt() {
        // 遍历表单插件，调用实现了 ISchemeSavePlugin 接口的插件
        List<Plugin> plugins = this.view.getFormShowParameter().getFormConfig().getPlugins();
        // Every enabled plugin except SchemeSavePlugin is instantiated by class name, and only
        // those that are ISchemeSavePlugin take part.
        for (Plugin plugin : plugins) {
            String className = plugin.getClassName();
            if (plugin.isEnabled() && !SchemeSavePlugin.class.getName().equals(className)) {
                Object pagePlugin = WfPluginFactory.newStrategy(className);
                if (pagePlugin instanceof ISchemeSavePlugin) {
                    // The first extension that returns false stops the loop, so later extensions
                    // are not asked; no extensions, or all true, gives true.
                    boolean checkDataChangedExt = ((ISchemeSavePlugin) pagePlugin).checkDataChangedExt();
                    if (!checkDataChangedExt) {
                        return false;
                    }

                }
            }
        }

        return true;

    }

    /**
     * 保存方案时，调用此方法处理数据实体
     *
     * @param view      表单视图
     * @param schemeDyc 保存方案的动态对象
     */
    @Override
    public void saveSchemeDynaDealExt(IFormView view, DynamicObject schemeDyc) {
        // Each matching extension edits the same scheme object in plugin order, so a later plugin
        // sees the earlier ones' changes.
        List<Plugin> plugins = view.getFormShowParameter().getFormConfig().getPlugins();
        for (Plugin plugin : plugins) {
            String className = plugin.getClassName();
            if (plugin.isEnabled() && !SchemeSavePlugin.class.getName().equals(className)) {
                Object pagePlugin = WfPluginFactory.newStrategy(className);
                if (pagePlugin instanceof ISchemeSavePlugin) {
                    ((ISchemeSavePlugin) pagePlugin).saveSchemeDynaDealExt(view, schemeDyc);

                }
            }
        }

    }

    /**
     * 获取检查同名方案时附加的过滤条件
     *
     * @param view 表单视图
     * @return 方案库的过滤条件
     */
    @Override
    public QFilter checkSchemeNameQfilter(IFormView view) {
        List<Plugin> plugins = view.getFormShowParameter().getFormConfig().getPlugins();
        // The "1 = 1" filter matches every row, so with no extension filters the combined filter
        // adds no restriction; each non-null extension filter is ANDed onto it.
        QFilter qFilter = new QFilter("1", "=", 1);
        for (Plugin plugin : plugins) {
            String className = plugin.getClassName();
            // The class skipped here is this holder's own class, while most other hooks skip
            // SchemeSavePlugin.
            if (plugin.isEnabled() && !this.getClass().getName().equals(className)) {
                Object pagePlugin = WfPluginFactory.newStrategy(className);
                if (pagePlugin instanceof ISchemeSavePlugin) {
                    QFilter qFilterExt = ((ISchemeSavePlugin) pagePlugin).checkSchemeNameQfilter(view);
                    if (qFilterExt != null) {
                        qFilter.and(qFilterExt);
                    }
                }
            }
        }
        return qFilter;
    }

    /**
     * 选择某个方案之后调用扩展自定义的方法
     */
    @Override
    public void afterSelScheme() {

        List<Plugin> plugins = this.view.getFormShowParameter().getFormConfig().getPlugins();
        for (Plugin plugin : plugins) {
            String className = plugin.getClassName();
            // Extensions are told in plugin order, with no arguments, after a scheme has been
            // selected.
            if (plugin.isEnabled() && !this.getClass().getName().equals(className)) {
                Object pagePlugin = WfPluginFactory.newStrategy(className);
                if (pagePlugin instanceof ISchemeSavePlugin) {
                    ((ISchemeSavePlugin) pagePlugin).afterSelScheme();
                }
            }
        }

    }

    /**
     * 调用扩展插件在选择某个方案时的扩展处理类
     *
     * @param dbFormDataDyc 方案存储过滤条件的动态对象
     */
    @Override
    public void selectSchemeDealExt(DynamicObject dbFormDataDyc, IFormView iFormView) {
        // The plugin list comes from the holder's own view, and that view is what each extension
        // receives, not the iFormView argument.
        List<Plugin> plugins = this.view.getFormShowParameter().getFormConfig().getPlugins();
        for (Plugin plugin : plugins) {
            String className = plugin.getClassName();
            if (plugin.isEnabled() && !SchemeSavePlugin.class.getName().equals(className)) {
                Object pagePlugin = WfPluginFactory.newStrategy(className);
                if (pagePlugin instanceof ISchemeSavePlugin) {
                    ((ISchemeSavePlugin) pagePlugin).selectSchemeDealExt(dbFormDataDyc, this.view);

                }
            }
        }

    }

    /**
     * 保存方案之前，调用扩展插件的此方法处理
     *
     * @param view 表单视图
     */
    @Override
    public void beforeSaveSchemeExt(IFormView view) {
        // Each extension receives the holder's own view rather than the view argument.
        List<Plugin> plugins = this.view.getFormShowParameter().getFormConfig().getPlugins();
        for (Plugin plugin : plugins) {
            String className = plugin.getClassName();
            if (plugin.isEnabled() && !SchemeSavePlugin.class.getName().equals(className)) {
                Object pagePlugin = WfPluginFactory.newStrategy(className);
                if (pagePlugin instanceof ISchemeSavePlugin) {
                    ((ISchemeSavePlugin) pagePlugin).beforeSaveSchemeExt(this.view);
                }
            }
        }

    }

    /**
     * 自定义获取保存方案的数据
     *
     * @param iFormView 表单视图
     * @return 保存方案的动态对象集合
     */
    @Override
    public DynamicObjectCollection getSaveSchemeListDataExt(IFormView iFormView) {
        // Only the first matching extension is asked, and its result is returned as is, even if
        // empty. The per-user query below runs only when no enabled plugin implements
        // ISchemeSavePlugin.
        List<Plugin> plugins = this.view.getFormShowParameter().getFormConfig().getPlugins();
        for (Plugin plugin : plugins) {
            String className = plugin.getClassName();
            if (plugin.isEnabled() && !SchemeSavePlugin.class.getName().equals(className)) {
                Object pagePlugin = WfPluginFactory.newStrategy(className);
                if (pagePlugin instanceof ISchemeSavePlugin) {
                    return ((ISchemeSavePlugin) pagePlugin).getSaveSchemeListDataExt(iFormView);
                }
            }
        }
        return getSchemeDycsByUser();

    }

    /**
     * 检查是否有相同名字的方案
     *
     * @param schemeDyc 方案的动态对象
     */
    private void checkHasSameNameScheme(DynamicObject schemeDyc) {
        String name = schemeDyc.getString("name");
        // An empty name is rejected before any query so a nameless scheme is never saved.
        if (StringUtils.isEmpty(name)) {
            throw new KDBizException(ResManager.loadKDString("保存方案失败，名称不能为空。",
                    "SchemeSaveHolder_0", "mpscmm-mscommon-writeoff", new Object[0]));
        }

        QFilter formIdFilter = new QFilter("formid", "=", this.formId);
        formIdFilter.and(new QFilter("name", "=", name));
        // Excluding the scheme's own id lets an existing scheme be saved again under its unchanged
        // name; a clash is only another scheme of the same form, name and creator.
        formIdFilter.and(new QFilter("id", "!=", schemeDyc.getPkValue()));
        formIdFilter.and(new QFilter("creator", "=", UserServiceHelper.getCurrentUserId()));

        // Extension conditions narrow the clash check further, for example so that names only have
        // to be unique within some extra grouping.
        QFilter qFilter = this.checkSchemeNameQfilter(this.view);
        formIdFilter.and(qFilter);

        boolean isHasSameNameScheme = QueryServiceHelper.exists(SCHEME_ENTITY, formIdFilter.toArray());
        if (isHasSameNameScheme) {
            String msg = ResManager.loadKDString("保存方案失败，%s: “名称” 重复。",
                    "SchemeSaveHolder_2", "mpscmm-mscommon-writeoff", new Object[0]);
            // The localized template holds one %s, filled with the clashing name.
            msg = String.format(msg, schemeDyc.getString("name"));
            throw new KDBizException(msg);
        }
    }

    /**
     * 执行保存方案操作
     *
     * @param schemeDycs 过滤方案动态对象集合
     */
    private void invokeSaveScheme(DynamicObject[] schemeDycs) {
        OperateOption option = OperateOption.create();
        // The "ishasright" variable is passed as "true" in the options of the save operation.
        option.setVariableValue("ishasright", "true");
        OperationResult result = OperationServiceHelper.executeOperate("save", SCHEME_ENTITY, schemeDycs, option);
        List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
        // The message starts with a localized prefix and adds each error or validation message on
        // its own line. When there are none, the result's own message is used so the exception is
        // never just the prefix.
        if (!result.isSuccess()) {
            StringBuilder msg = new StringBuilder();
            msg.append(ResManager.loadKDString("保存方案失败，",
                    "SchemeSaveHolder_3", "mpscmm-mscommon-writeoff", new Object[0]));
            for (IOperateInfo error : errors) {
                // Each info is cast to OperateInfo to read its message text.
                OperateInfo operror = (OperateInfo) error;
                msg.append(operror.getMessage()).append('\n');
            }
            if (errors.isEmpty()) {
                msg.append(result.getMessage()).append('\n');
            }
            throw new KDBizException(msg.toString());
        }
    }

    /**
     * 构造方案保存的动态对象
     *
     * @param selSchemeId 选择的方案的id
     * @param isNew       新增保存
     * @return 方案的动态对象
     */
    private DynamicObject buildSchemeDyc(Object selSchemeId, boolean isNew) {
        int currentRow = this.view.getModel().getEntryCurrentRowIndex("scheme_entry");
        // The default flag of the current row is copied onto the record only for an edit; a new
        // record keeps the flag from createSchemeDyc, which sets none.
        Boolean isDefault = (Boolean) this.view.getModel().getValue("isdefaultscheme_entry", currentRow);

        DynamicObject formDataEntityDyc = (DynamicObject) this.view.getModel().getDataEntity(true);
        // 名称
        String name = formDataEntityDyc.getString("schemename");

        DynamicObject schemeDyc;
        if (isNew) {
            schemeDyc = createSchemeDyc(name);
        } else {
            // An edited scheme is reloaded from the database so unchanged columns such as creator
            // and createtime are kept; if the id is no longer found, a new record is created
            // instead.
            DynamicObject[] schemeDycs = BusinessDataServiceHelper.load(new Object[]{selSchemeId}, EntityMetadataCache.getDataEntityType(SCHEME_ENTITY));
            if (schemeDycs.length > 0) {
                schemeDyc = schemeDycs[0];
            } else {
                schemeDyc = createSchemeDyc(name);
            }
        }

        // 保存方案的数据
        String schemeStr = this.toJson(formDataEntityDyc);
        schemeDyc.set("name", name);
        schemeDyc.set("formid", formId);
        schemeDyc.set("org", RequestContext.get().getOrgId());
        schemeDyc.set("modifier", RequestContext.get().getCurrUserId());
        // 修改某个方案时
        if (schemeDyc.getDataEntityState().getFromDatabase()) {
            schemeDyc.set("modifytime", new Date());
        }
        schemeDyc.set("schemestr_tag", schemeStr);
        if (!isNew) {
            schemeDyc.set("isdefault", isDefault);
        }

        return schemeDyc;
    }

    /**
     * 删除方案
     */
    public void deleteScheme() {
        // Deletion follows the grid selection, not the model's current row, and only the first
        // selected row is removed; nothing happens with no selection.
        int[] selectRows = ((EntryGrid) this.view.getControl("scheme_entry")).getSelectRows();
        if (selectRows.length < 1) {
            return;
        }
        int currentRow = selectRows[0];

        // 删除列表中的方案行及数据库中的方案
        Long schemeId = (Long) this.view.getModel().getValue("schemeid_entry", currentRow);
        // The grid row is removed before the database delete, which matches the scheme by id.
        this.view.getModel().deleteEntryRow("scheme_entry", currentRow);
        DeleteServiceHelper.delete(SCHEME_ENTITY, new QFilter[]{new QFilter("id", "=", schemeId)});

        DynamicObjectCollection entryEntity = this.view.getModel().getEntryEntity("scheme_entry");
        // When the last scheme is gone the form goes back to its initial snapshot; otherwise the
        // first remaining scheme is selected.
        if (CollectionUtils.isEmpty(entryEntity)) {
            // 重置方案
            this.resetScheme();
        } else {
            // 选择第一个方案
            EntryGrid entryGrid = (EntryGrid) this.view.getControl("scheme_entry");
            entryGrid.selectRows(0);
        }

    }

    /**
     * 添加方案
     */
    public void addScheme() {
        this.isAddScheme = true;
        // 添加时，选择行的序号为-1
        EntryGrid entryGrid = (EntryGrid) this.view.getControl("scheme_entry");
        // Selecting row -1 clears the grid selection, so no saved scheme appears chosen while a
        // new one is being set up.
        entryGrid.selectRows(-1);
        this.resetScheme();
        // 添加缓存，用来区分是否是新增的方案
        this.view.getPageCache().put("isAddSchemeCacheKey", "");

    }

    /**
     * 重置方案
     */
    public void resetScheme() {
        // Setting isAddScheme makes the reload below replace each field property value with its
        // default value instead of the stored one.
        this.isAddScheme = true;
        // 获取初始方案
        String filterSchemeStr = (String) this.view.getPageCache().get("initschemestr");
        // The snapshot is the one setDefaultScheme stored; when it is empty, toDynamicObject
        // returns a blank object of the form type.
        DynamicObject dbFormDataDyc = this.toDynamicObject(filterSchemeStr);

        this.setDbValueFomValue(dbFormDataDyc);

        // 隐藏按钮
        this.view.setVisible(false, new String[]{"deletescheme"});
        this.view.setVisible(false, new String[]{"setdefault"});
        this.view.setVisible(false, new String[]{"canceldefault"});
        this.view.updateView("filtersplit");

    }

    /**
     * 设置为默认方案
     */
    public void defaultScheme() {
        int currentRow = this.view.getModel().getEntryCurrentRowIndex("scheme_entry");
        Object selSchemeId = this.view.getModel().getValue("schemeid_entry", currentRow);

        // The database and the other grid rows are updated first, so at most one listed scheme
        // stays flagged as default.
        this.setOtherSchemeNotDefault(selSchemeId);

        this.view.getModel().setValue("isdefaultscheme_entry", Boolean.TRUE, currentRow);
        this.view.updateView("isdefaultscheme_entry", currentRow);
        this.setButtonView(Boolean.TRUE);
        // Changing the default is not a change to the filter values, so the dirty flag is cleared.
        this.view.getModel().setDataChanged(false);

    }

    /**
     * 取消默认方案
     */
    public void cancelScheme() {
        int currentRow = this.view.getModel().getEntryCurrentRowIndex("scheme_entry");
        Object selSchemeId = this.view.getModel().getValue("schemeid_entry", currentRow);

        // Only the current scheme is loaded and updated; other schemes' flags are untouched.
        DynamicObject currentScheme = BusinessDataServiceHelper.loadSingle(selSchemeId, EntityMetadataCache.getDataEntityType(SCHEME_ENTITY));
        currentScheme.set("isdefault", Boolean.FALSE);
        SaveServiceHelper.update(currentScheme);

        this.view.getModel().setValue("isdefaultscheme_entry", Boolean.FALSE, currentRow);
        this.view.updateView("isdefaultscheme_entry", currentRow);
        // Button visibility is switched so "setdefault" shows again and "canceldefault" hides.
        this.setButtonView(Boolean.FALSE);
        this.view.getModel().setDataChanged(false);
    }

    /**
     * 更新视图
     *
     * @param fields 控件key
     */
    private void updateViews(String... fields) {
        // Each key is refreshed on its own so the client redraws each listed control.
        for (String field : fields) {
            this.view.updateView(field);
        }
    }

    /**
     * 创建新的方案的动态对象，还未入库
     *
     * @param name 方案的名称
     * @return 新增的方案的动态对象
     */
    private DynamicObject createSchemeDyc(String name) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(SCHEME_ENTITY);
        DynamicObject schemeDyc = new DynamicObject(dataEntityType);
        Date now = new Date();
        // The scheme name also becomes the record number.
        schemeDyc.set("number", name);
        schemeDyc.set("creator", RequestContext.get().getCurrUserId());
        schemeDyc.set("createtime", now);
        schemeDyc.set("modifytime", now);
        // A new record starts with status "C", enable "1" and both timestamps set to the same
        // moment.
        schemeDyc.set("status", "C");
        schemeDyc.set("enable", "1");
        // The id is generated up front from the entity's table alias, so getPkValue is known
        // before saving; the duplicate check and the new grid row both use it.
        schemeDyc.set("id", DB.genLongId(dataEntityType.getAlias()));
        return schemeDyc;
    }

    /**
     * 列表中设置其他方案为非默认方案
     *
     * @param selSchemeId 方案id
     */
    private void setOtherSchemeNotDefault(Object selSchemeId) {
        int entryRowCount = this.view.getModel().getEntryRowCount("scheme_entry");
        // The set holds the selected id plus ids of rows currently marked default, so the database
        // load below touches only those records.
        Set<Object> schemeIds = new HashSet<>(entryRowCount);
        // 添加选择的方案
        schemeIds.add(selSchemeId);
        for (int i = 0; i < entryRowCount; i++) {
            Object schemeId = this.view.getModel().getValue("schemeid_entry", i);

            // Example: rows with ids 10 (default), 20 and 30, and 30 selected; the set becomes
            // {30, 10}, row 0 is cleared in the grid, then 30 is stored as default and 10 as not
            // default, and 20 is not loaded.
            if ((Boolean) this.view.getModel().getValue("isdefaultscheme_entry", i) && !schemeId.equals(selSchemeId)) {
                schemeIds.add(schemeId);
                this.view.getModel().setValue("isdefaultscheme_entry", Boolean.FALSE, i);
                this.view.updateView("isdefaultscheme_entry", i);
            }
        }

        // db中设置其他方案为非默认方案
        DynamicObject[] otherSchemeDycs = BusinessDataServiceHelper.load(schemeIds.toArray(), EntityMetadataCache.getDataEntityType(SCHEME_ENTITY));
        for (DynamicObject ohterSchemeDyc : otherSchemeDycs) {
            if (ohterSchemeDyc.getPkValue().equals(selSchemeId)) {
                ohterSchemeDyc.set("isdefault", Boolean.TRUE);
            } else {
                ohterSchemeDyc.set("isdefault", Boolean.FALSE);
            }
        }

        // All changed records are written in one batch update.
        SaveServiceHelper.update(otherSchemeDycs);
    }

    /**
     * 获取方案的动态对象
     *
     * @param schemeId 方案的id
     * @return 方案的动态对象
     */
    private DynamicObject getScheme(Long schemeId) {
        DynamicObject schemeDyc = null;
        QFilter idf = new QFilter("id", "=", schemeId);
        // A plain query is enough here: only id, name, the default flag and the stored snapshot
        // are needed to apply a scheme; null means no record has that id.
        DynamicObjectCollection schemeDycs = QueryServiceHelper.query(this.getClass().getName(), SCHEME_ENTITY,
                "id,name,isdefault,schemestr_tag", idf.toArray(), null);
        if (schemeDycs.size() > 0) {
            schemeDyc = schemeDycs.get(0);
        }
        return schemeDyc;
    }

    /**
     * 通过用户 Id 获取保存方案的信息
     *
     * @return 依据创建人过滤的保存方案的数据
     */
    private DynamicObjectCollection getSchemeDycsByUser() {
        QFilter formIdf = new QFilter("formid", "=", formId);
        QFilter curUserf = new QFilter("creator", "=", RequestContext.get().getCurrUserId());

        List<QFilter> filters = new ArrayList<>(16);
        filters.add(formIdf);
        filters.add(curUserf);

        // Only schemes of this form created by the current user are listed, sorted default first
        // and then by latest modification; setDefaultScheme relies on this order.
        DynamicObjectCollection schemeDycs = QueryServiceHelper.query(this.getClass().getName(), SCHEME_ENTITY,
                "id,name,isdefault,schemestr", filters.toArray(new QFilter[0]), "isdefault desc,modifytime desc");
        return schemeDycs;

    }

    /**
     * 设置当前选择的方案数据到过滤栏上
     *
     * @param row 方案的行数
     */
    public void setScheme(int row) {
        // Loading a scheme is not a user edit, so the dirty flag is cleared after the values are
        // applied.
        Long schemeId = (Long) this.view.getModel().getValue("schemeid_entry", row);
        this.setScheme(schemeId);
        this.view.getModel().setDataChanged(false);

    }

    /**
     * 设置方案数据到过滤栏上，并调用扩展插件
     *
     * @param schemeId 公共方案的id
     */
    public void setScheme(Long schemeId) {
        // A null or 0 id (as in an unsaved row) and an id with no record both leave the form
        // unchanged.
        if (schemeId == null || schemeId.equals(0L)) {
            return;
        }
        DynamicObject schemeDyc = getScheme(schemeId);
        if (schemeDyc == null) {
            return;
        }

        // 获取保存的公共方案的数据
        String filterSchemeStr = schemeDyc.getString("schemestr_tag");
        DynamicObject dbFormDataDyc = this.toDynamicObject(filterSchemeStr);

        // Values are copied first, then extensions see the same deserialized object to apply their
        // own parts before the filter area is redrawn.
        this.setDbValueFomValue(dbFormDataDyc);
        this.selectSchemeDealExt(dbFormDataDyc, this.view);
        this.view.updateView("filtersplit");
        // The name field is set to the stored name, so saveScheme sees no rename unless the user
        // changes it.
        this.view.getModel().setValue("schemename", schemeDyc.get("name"));

        // 设置选择的数据与按钮显示的映射关系
        Boolean isDefault = (Boolean) schemeDyc.get("isdefault");
        this.setButtonView(isDefault);
        // 移除缓存，用来区分是否是新增的方案
        this.view.getPageCache().remove("isAddSchemeCacheKey");
    }

    /**
     * 设置方案按钮的隐藏或者显示
     *
     * @param isDefault 是否是默认方案
     */
    private void setButtonView(Boolean isDefault) {
        // 显示按钮
        this.view.setVisible(Boolean.TRUE, new String[]{"deletescheme"});
        this.view.setVisible(!isDefault, new String[]{"setdefault"});
        this.view.setVisible(isDefault, new String[]{"canceldefault"});
        this.updateViews("setdefault", "canceldefault");

    }

    /**
     * 设置公共方案过滤条件到模型中
     *
     * @param dbFormDataDyc 过滤条件数据
     */
    private void setDbValueFomValue(DynamicObject dbFormDataDyc) {
        // 新表单的数据类型
        MainEntityType newFormDataEntityType = this.view.getModel().getDataEntityType();
        // The field keys to copy are gathered from the form's root control, so every field on the
        // form takes part.
        FormRoot rootControl = (FormRoot) this.view.getRootControl();

        // 递归赋值
        this.setDbValueFomValue(rootControl, dbFormDataDyc, newFormDataEntityType, 0);

        // 清空除主实体和方案分录以外的实体数据
        Map<String, EntityType> allEntities = newFormDataEntityType.getAllEntities();
        removeEntities.add(formId);
        removeEntities.add("scheme_entry");
        for (Map.Entry<String, EntityType> item : allEntities.entrySet()) {
            if (removeEntities.contains(item.getKey())) {
                continue;
            }
            this.view.getModel().deleteEntryData(item.getKey());
        }
    }

    /**
     * 过滤保存方案的值
     */
    private void setDbValueFomValue(Container container, DynamicObject dbFormDataDyc, DynamicObjectType newFormDataEntityType, int index) {
        // Keys are rebuilt on every call from the controls under the given container.
        Set<String> keySet = new HashSet<>(16);
        this.initFilterFieldKeySet(keySet, container);
        DataEntityPropertyCollection dbProps = dbFormDataDyc.getDynamicObjectType().getProperties();

        for (IDataEntityProperty formProps : newFormDataEntityType.getProperties()) {

            // A value is copied only when the property is shown on the form and also exists in the
            // stored type; other properties keep their current value.
            if (keySet.contains(formProps.getName()) && dbProps.containsKey(formProps.getName())) {
                Object val = dbFormDataDyc.get(formProps.getName());
                if (this.isAddScheme && formProps instanceof FieldProp) {
                    val = ((FieldProp) formProps).getDefValue();
                }
                // The row index is 0 for every call, since the only caller passes 0.
                this.view.getModel().setValue(formProps.getName(), val, index);

            }

        }

    }

    /**
     * 将过滤条件设置为对应的 json 字符串
     *
     * @param filterObj 对应的动态对象
     * @return 过滤条件对应的 json 字符串
     */
    private String toJson(DynamicObject filterObj) {
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder((DynamicObjectType) filterObj.getDynamicObjectType());
        // Not limiting to database properties keeps non-stored form fields in the snapshot, and
        // full locale values keep every language of multilingual text.
        binder.setOnlyDbProperty(false);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        jser.setIsLocaleValueFull(true);
        // Complex properties are left out of the string, which is why toDynamicObject loads
        // referenced data again after deserializing.
        jser.setSerializeComplexProperty(false);

        String filterStr = jser.serializeToString(filterObj, null);

        Map<String, Object> param = new HashMap<>(16);
        // The serialized object is wrapped as the string value of a "custfilters" key, so the
        // stored text is JSON that contains another JSON string.
        param.put("custfilters", filterStr);
        return SerializationUtils.toJsonString(param);
    }

    /**
     * 将json字符串转换为DynamicObject
     *
     * @param schemeJson json字符串
     * @return DynamicObject 对象
     */
    private DynamicObject toDynamicObject(String schemeJson) {
        // The form key's type is used both for the blank result and for deserializing, so
        // snapshots from a form with a different key do not fit this form's type.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(formId);
        if (StringUtils.isEmpty(schemeJson)) {
            return new DynamicObject(type);
        }
        Map<String, Object> filterMap = (Map) SerializationUtils.fromJsonString(schemeJson, HashMap.class);
        String custfilters = (String) filterMap.get("custfilters");

        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder((DynamicObjectType) type);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        DynamicObject fromDataDyc = (DynamicObject) jser.deserializeFromString(custfilters, null);
        // References left out by toJson are filled in for the deserialized object, so reference
        // fields can be set on the model.
        BusinessDataReader.loadRefence(new DynamicObject[]{fromDataDyc}, type);
        return fromDataDyc;
    }

    /**
     * 获取当前容器的所有字段 key
     */
    private void initFilterFieldKeySet(Set<String> keySet, Container container) {
        for (Control control : container.getItems()) {
            // A date range control is tested before FieldEdit, so it contributes its separate
            // start and end date field keys.
            if (control instanceof DateRangeEdit) {
                DateRangeEdit rangeEdit = (DateRangeEdit) control;
                keySet.add(rangeEdit.getStartDateFieldKey());
                keySet.add(rangeEdit.getEndDateFieldKey());
            } else if (control instanceof FieldEdit) {
                keySet.add(control.getKey());
            } else if (control instanceof Container) {
                // Nested containers are walked recursively; controls that are neither fields nor
                // containers add nothing.
                this.initFilterFieldKeySet(keySet, (Container) control);
            }
        }
    }

}
