/*
 * Builds insert-data SQL scripts for records of a chosen entity, shown in a code editor. Choosing
 * the target entity fills the "datainfo" entry with one row per table column. These cover the main
 * and entry tables, their table-group split tables and the multi-language "_L" tables. The user
 * then picks record ids in a multi-select list form, whose close callback stores ids and names as
 * JSON strings. On execute, the selected rows are grouped by table, each table gets an IN
 * condition built from those ids, and PreInsDataScriptBuilder writes the script; both steps need
 * the target entity set first, since getTargetObjName throws without it.
 */
package kd.mpscmm.mscommon.writeoff.form;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.sqlscript.PreInsDataScriptBuilder;
import kd.mpscmm.mscommon.writeoff.common.util.WfConnectUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class SQLExportPlugin extends AbstractFormPlugin {

    /**
     * Key of the target entity field; its value is a DynamicObject whose "number" is used as the
     * entity name for metadata lookups.
     */
    private static final String TARGET_OBJ = "targetobj";

    /**
     * Holds the chosen primary keys as a JSON array string; the same key is also registered as a
     * clickable control that opens the record picker.
     */
    private static final String TARGET_OBJ_IDS = "targetobjid";
    private static final String TARGET_OBJ_NAME = "targetobjname";

    private static final String BUTTON_EXECUTE = "execute";
    private static final String CODE_EDIT_SQL = "sqlcodeeditap";
    private static final String SELECT_F7_CB = "selectF7CB";
    private static final String E_DATA_INFO = "datainfo";
    private static final String TABLE_NAME = "tablename";
    private static final String TABLE_COLUMN = "tablecolumn";
    private static final String FIELD_KEY = "fieldkey";
    private static final String FIELD_NAME = "fieldname";
    private static final String FORM_PACK_NAME = "mpscmm-mscommon-writeoff";

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    private static final String[] bills = new String[]{"msmod_writeofftype", "msmod_scheme", "msmod_matchrule", "msmod_schemeset",
            "msmod_writeofftype_sort", "msmod_recordfieldgroup", "msmod_rewriterule", "msmod_recordtypegroup", "msmod_billtype"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BUTTON_EXECUTE, TARGET_OBJ_IDS);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case TARGET_OBJ:
                targetObjChange(e);
                break;
        }
    }

    private void targetObjChange(PropertyChangedArgs e) {
        // Ids, names and column rows all belong to the previous entity, so they are cleared before
        // the grid is rebuilt for the new one.
        getModel().setValue(TARGET_OBJ_IDS, "");
        getModel().setValue(TARGET_OBJ_NAME, "");
        getModel().deleteEntryData(E_DATA_INFO);
        // The new value is null when the field is cleared, which leaves the form empty.
        DynamicObject newBillEntity = (DynamicObject) e.getChangeSet()[0].getNewValue();
        if (newBillEntity == null) {
            return;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(newBillEntity.getString("number"));
        loadTargetObjInfo(entityType);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case TARGET_OBJ_IDS:
                clickTargetObjIds();
                break;
            case BUTTON_EXECUTE:
                export();
                break;
        }
    }

    private void clickTargetObjIds() {
        // The stored JSON is read back so the list form opens with the earlier choice already
        // selected.
        String selectList = (String) getModel().getValue(TARGET_OBJ_IDS);
        Object[] pkIds = null;
        if (StringUtils.isNotEmpty(selectList)) {
            List list = SerializationUtils.fromJsonStringToList(selectList, Object.class);
            pkIds = list.toArray();
        }
        // Throws if no target entity has been chosen yet.
        ListShowParameter basedataF7Param = ShowFormHelper.createShowListForm(getTargetObjName(), false);
        basedataF7Param.setCloseCallBack(new CloseCallBack(this, SELECT_F7_CB));
        basedataF7Param.setMultiSelect(true);
        if (pkIds != null) {
            basedataF7Param.setSelectedRows(pkIds);
        }
        this.getView().showForm(basedataF7Param);
    }

    private void export() {
        // The editor is cleared first so a run stopped by the checks below does not leave an older
        // script on screen.
        showCodeText("");
        EntryGrid grid = (EntryGrid) this.getView().getControl(E_DATA_INFO);
        int[] rowIndexs = grid.getSelectRows();
        if (rowIndexs == null || rowIndexs.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要的字段。", "plsSelectNeedField", FORM_PACK_NAME));
            return;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(getTargetObjName());
        String dbRouteKey = entityType.getDBRouteKey();
        List<Object> targetObjIds = getTargetObjIds();
        // Keys here are upper-case table names built the same way as the grid's table names, so
        // each grid table finds its condition.
        Map<String, String> whereInfo = getWhereInfo(entityType, targetObjIds);
        Map<String, Set<String>> selectTableAndColumns = getSelectTableAndColumns(rowIndexs);
        StringBuilder sqls = new StringBuilder();
        for (Map.Entry<String, Set<String>> tableAndColumn : selectTableAndColumns.entrySet()) {
            String tableName = tableAndColumn.getKey();
            Set<String> columns = tableAndColumn.getValue();
            String whereFiled = whereInfo.get(tableName);
            // Columns are joined with commas and no quoting, since the class argument is null.
            String sql = generateSql(dbRouteKey, tableName, collectionToStr(columns, null), whereFiled);
            // Scripts are appended in the order tables were first seen among the selected rows.
            sqls.append(sql);
        }
        showCodeText(sqls.toString());
        this.getView().showSuccessNotification(ResManager.loadKDString("生成成功", "codeGenerateSuccess",FORM_PACK_NAME));
    }

    /**
     * 获取数据条件
     */
    private Map<String, String> getWhereInfo(MainEntityType entityType, List<Object> targetObjIds) {
        // Each non-link entity with a table gets one IN condition. Entries filter on their own
        // primary key, using the ids EntityIdCalculator maps to the entry name; the main entity
        // filters on the selected ids. The condition is stored under the base table, every
        // table-group table and the "_L" table. For example, alias "t_a" with group "G", key alias
        // "FID" of a Long type and ids [1,2] gives "FID in (1,2)" under "T_A", "T_A_G" and
        // "T_A_L".
        Map<String, String> tablePkField = new HashMap<>(16);
        Map<String, List<Object>> prepareEntryIds = new EntityIdCalculator(entityType, targetObjIds).handleIdInfo();
        Map<String, EntityType> entities = entityType.getAllEntities();
        for (EntityType entryEntityType : entities.values()) {
            // Link entries are skipped, and an entity without an alias has no table to export.
            if (!(entryEntityType instanceof LinkEntryType) && entryEntityType.getAlias() != null) {
                String whereInfo = null;
                if (entryEntityType instanceof EntryType) {
                    ISimpleProperty entryPkProp = entryEntityType.getPrimaryKey();
                    // A missing entry list comes back null, and inCondition turns it into "1 = 0".
                    List<Object> entryIds = prepareEntryIds.get(entryEntityType.getName());
                    // The key's property type picks the literal form: String values are quoted,
                    // other types are written as plain numbers.
                    whereInfo = inCondition(entryPkProp.getAlias(), entryIds, entryPkProp.getPropertyType());
                } else {
                    ISimpleProperty primaryKey = entityType.getPrimaryKey();
                    whereInfo = inCondition(primaryKey.getAlias(), targetObjIds, primaryKey.getPropertyType());
                }
                String tableName = entryEntityType.getAlias().toUpperCase();
                DataEntityPropertyCollection properties = entryEntityType.getProperties();
                for (IDataEntityProperty property : properties) {
                    DynamicProperty prop = (DynamicProperty) property;
                    String tableGroup = prop.getTableGroup();
                    String grouptableName = tableName;
                    if (StringUtils.isNotEmpty(tableGroup)) {
                        grouptableName = grouptableName + "_" + tableGroup;
                    }
                    tablePkField.put(grouptableName, whereInfo);
                }
                // The "_L" key is added even when the entity has no multi-language fields.
                tablePkField.put(tableName + "_L", whereInfo);
            }
        }
        return tablePkField;
    }

    /**
     * 生成sql脚本
     */
    private String generateSql(String dbRouteKey, String tableName, String selectField, String whereField) {
        // The builder returns a map with the script under "sql" and, optionally, extra data files
        // under "xml".
        PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
        Map<String, Object> map;
        try {
            // Any builder failure is rethrown as a business exception carrying its message.
            map = builder.genInsertSQLScript(DBRoute.of(dbRouteKey), tableName, selectField, whereField, "", "");
        } catch (Exception ex) {
            throw new KDBizException(ex, BosErrorCode.bOS, String.format("KSQLExpPlugin error:%s.", ex.getMessage()));
        }
        String sql = (String) map.get("sql");
        Object xml = map.get("xml");
        // The "xml" entry maps file names to StringWriters; each is encoded as UTF-8 and offered
        // as a download.
        if (null != xml) {
            HashMap<String, Object> longTextDataFile = (HashMap) xml;
            for (Map.Entry<String, Object> entry : longTextDataFile.entrySet()) {
                StringWriter writer = (StringWriter) entry.getValue();
                byte bytes[] = writer.toString().getBytes(StandardCharsets.UTF_8);

                try (InputStream ins = new ByteArrayInputStream(bytes)) {
                    exportFile(ins, entry.getKey());
                } catch (Exception e) {
                    throw new KDException(e, BosErrorCode.downloadFailed, String.format("KSQLExpPlugin error:%s.", e.getMessage()));
                }
            }
        }
        // A zero BigDecimal with scale 10 prints as "0E-10" through toString, so such text is
        // replaced with "0".
        return sql.replaceAll("0E-10", "0");
    }

    /**
     * 导出文件
     */
    private void exportFile(InputStream ins, String sqlFileName) {
        // The stream is saved in the temporary file cache, and the returned URL is opened in the
        // view so the browser fetches the file.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(sqlFileName, ins, 5000);
        getView().openUrl(url);
    }

    /**
     * 脚本展示
     */
    private void showCodeText(String sql) {
        showCodeEdit(getView(), sql, CODE_EDIT_SQL);
    }

    /**
     * 脚本展示
     */
    private void showCodeEdit(IFormView view, String sql, String codeEditKey) {
        // A missing editor control is an error rather than a silent skip.
        CodeEdit codeSQLshow = view.getControl(codeEditKey);
        if (codeSQLshow == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("控件“%s”不存在。", "ControlNotExist", FORM_PACK_NAME), codeEditKey));
        }
        String sqlContent = sql;
        // Scripts longer than 100000 characters keep only their first 100000, preceded by a
        // truncation notice and a line separator.
        if (sql.length() > 100000) {
            String mes = ResManager.loadKDString("脚本太大，将被截断。", "KSQLExpPlugin_3", FORM_PACK_NAME);
            sqlContent = WfConnectUtil.strConnect(mes, System.lineSeparator(), sql.substring(0, 100000));
        }
        codeSQLshow.setText(sqlContent);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // Only the record picker's action is handled; its return data is the selected row
        // collection.
        switch (actionId) {
            case SELECT_F7_CB:
                selectF7CloseCallBack((ListSelectedRowCollection) returnData);
                break;
        }
    }

    private void selectF7CloseCallBack(ListSelectedRowCollection rows) {
        IDataModel model = this.getModel();
        // A null or empty result, as when the picker is closed without choosing, keeps the earlier
        // selection.
        if (CollectionUtils.isEmpty(rows)) {
            return;
        }
        List<Object> pkValues = new ArrayList<>(rows.size());
        List<Object> nameValues = new ArrayList<>(rows.size());
        for (ListSelectedRow row : rows) {
            pkValues.add(row.getPrimaryKeyValue());
            String name = row.getName();
            // Records without a name are shown by their bill number instead.
            if (StringUtils.isEmpty(name)) {
                name = row.getBillNo();
            }
            nameValues.add(name);
        }
        // Ids and names are stored as two JSON arrays in the same order.
        model.setValue(TARGET_OBJ_IDS, SerializationUtils.toJsonString(pkValues));
        model.setValue(TARGET_OBJ_NAME, SerializationUtils.toJsonString(nameValues));
    }

    private Map<String, Set<String>> getSelectTableAndColumns(int[] rowIndexs) {
        // Insertion-ordered map and sets keep first-seen order and merge duplicate columns. Rows
        // (T_A,FID), (T_A_G,FX), (T_A,FNAME) give {T_A:[FID,FNAME], T_A_G:[FX]}.
        Map<String, Set<String>> tablesName = new LinkedHashMap<>(16);
        for (int rowIndex : rowIndexs) {
            String tableColumn = (String) getModel().getValue(TABLE_COLUMN, rowIndex);
            String tableName = (String) getModel().getValue(TABLE_NAME, rowIndex);
            Set<String> columns = tablesName.get(tableName);
            if (columns == null) {
                columns = new LinkedHashSet<>(16);
                tablesName.put(tableName, columns);
            }
            columns.add(tableColumn);
        }
        return tablesName;
    }

    private void loadTargetObjInfo(MainEntityType entityType) {
        Map<String, EntityType> entities = entityType.getAllEntities();
        for (EntityType entryEntityType : entities.values()) {
            DataEntityPropertyCollection properties = entryEntityType.getProperties();
            // The skip rule matches getWhereInfo, so every table listed here has a where
            // condition.
            if (!(entryEntityType instanceof LinkEntryType) && entryEntityType.getAlias() != null) {
                String tableName = entryEntityType.getAlias().toUpperCase();
                Set<String> groups = new HashSet<>(16);
                Set<String> multiLangField = new HashSet<>(16);
                for (IDataEntityProperty property : properties) {
                    DynamicProperty prop = (DynamicProperty) property;
                    String tableColumn = prop.getAlias();
                    // Properties without an alias have no database column and get no row.
                    if (StringUtils.isEmpty(tableColumn)) {
                        continue;
                    }
                    // Multi-language fields are collected for the "_L" table; only those where
                    // isGL() is true also get a row in the base table.
                    if (prop instanceof MuliLangTextProp) {
                        multiLangField.add(prop.getAlias());
                        if (!((MuliLangTextProp) prop).isGL()) {
                            continue;
                        }
                    }
                    String tableGroup = prop.getTableGroup();
                    String grouptableName = tableName;
                    if (StringUtils.isNotEmpty(tableGroup)) {
                        grouptableName = grouptableName + "_" + tableGroup;
                        // Group tables are remembered so that each one can be given key columns
                        // below.
                        groups.add(grouptableName);
                    }
                    fillDataInfo(prop, grouptableName);
                }
                for (String group : groups) {
                    // Each group table gets the entity's primary key column so its rows can be
                    // matched back to the base row.
                    fillDataInfo(entryEntityType.getPrimaryKey(), group);
                }
                // Entry tables also carry the parent's primary key, both in the base table and in
                // each group table.
                if (entryEntityType instanceof EntryType) {
                    ISimpleProperty mainPkId = entryEntityType.getParent().getPrimaryKey();
                    fillDataInfo(mainPkId, tableName);
                    for (String group : groups) {
                        fillDataInfo(mainPkId, group);
                    }
                }
                if (!multiLangField.isEmpty()) {
                    String multiLangTable = tableName + "_L";
                    // The "_L" table gets FPKID, the entity key, FLOCALEID and every
                    // multi-language column.
                    fillDataInfo("FPKID", "FPKID", "FPKID", multiLangTable);
                    fillDataInfo(entryEntityType.getPrimaryKey(), multiLangTable);
                    fillDataInfo("FLOCALEID", "FLOCALEID", "FLOCALEID", multiLangTable);
                    for (String multiLangF : multiLangField) {
                        fillDataInfo(multiLangF, multiLangF, multiLangF, multiLangTable);
                    }
                }
            }
        }
    }

    private void fillDataInfo(IDataEntityProperty prop, String tableName) {
        // The label is the display name's locale value, or the property name when there is no
        // display name.
        String tableColumn = prop.getAlias();
        LocaleString displayName = prop.getDisplayName();
        String fieldName = displayName != null ? displayName.getLocaleValue() : prop.getName();
        fillDataInfo(fieldName, prop.getName(), tableColumn, tableName);
    }

    private void fillDataInfo(String fieldName, String fieldKey, String tableColumn, String tableName) {
        // Each call appends a new entry row; the column is stored in upper case.
        int rowIndex = getModel().createNewEntryRow(E_DATA_INFO);
        getModel().setValue(FIELD_NAME, fieldName, rowIndex);
        getModel().setValue(FIELD_KEY, fieldKey, rowIndex);
        getModel().setValue(TABLE_COLUMN, tableColumn.toUpperCase(), rowIndex);
        getModel().setValue(TABLE_NAME, tableName, rowIndex);
    }

    private String getTargetObjName() {
        DynamicObject targetObj = (DynamicObject) getModel().getValue(TARGET_OBJ);
        // Every path that needs the entity name stops here when no target entity is set.
        if (targetObj == null) {
            throw new KDBizException("...");
        }
        String entityName = targetObj.getString("number");
        return entityName;
    }

    private List<Object> getTargetObjIds() {
        String selectList = (String) getModel().getValue(TARGET_OBJ_IDS);
        // With nothing chosen the list is empty, which inCondition turns into "1 = 0".
        if (StringUtils.isNotEmpty(selectList)) {
            return SerializationUtils.fromJsonStringToList(selectList, Object.class);
        }
        return new ArrayList<>();
    }

    private String collectionToStr(Collection<?> list, Class<?> clazz) {
        // Three modes: with String, values are quoted with inner quotes doubled, so ["a'b","c"]
        // gives "'a''b','c'"; with another class, values become numeric literals, so [1," 2 "]
        // gives "1,2"; with null, values are written as they are.
        if (list == null || list.isEmpty()) {
            return "";
        }
        StringBuilder str = new StringBuilder();
        for (Object object : list) {
            if (clazz != null && clazz.equals(String.class)) {
                str.append('\'');
                str.append(String.valueOf(object).replace("'", "''"));
                str.append('\'');
            } else if (clazz != null) {
                str.append(toNumberLiteral(object));
            } else {
                str.append(object);
            }
            str.append(',');
        }
        String string = str.toString();
        if (string.isEmpty()) {
            return string;
        }
        // Drops the trailing comma left after the last value.
        return string.substring(0, string.length() - 1);
    }

    private String inCondition(String alias, Collection<?> ids, Class<?> clazz) {
        // An empty or null id list yields a false condition, so no rows are selected instead of an
        // invalid "in ()".
        if (ids == null || ids.isEmpty()) {
            return "1 = 0";
        }
        return alias + " in (" + collectionToStr(ids, clazz) + ")";
    }

    private String toNumberLiteral(Object object) {
        try {
            // Trimming and parsing reject non-numeric text, and toPlainString avoids exponent
            // form, so "1E+3" becomes "1000"; a parse failure becomes a business exception.
            return new BigDecimal(String.valueOf(object).trim()).toPlainString();
        } catch (NumberFormatException e) {
            throw new KDBizException(e, BosErrorCode.bOS, String.format("KSQLExpPlugin error:%s.", e.getMessage()));
        }
    }

}
