/*
 * Drives the write-off field configuration form. The bill F7 lists only enabled bills of the
 * chosen write-off category. Picking a bill rebuilds the subentryentity rows from that bill's
 * metadata properties. Changing a category that is already set asks for confirmation before both
 * entries are cleared. The previous category key passes through the page cache from
 * writeoffTypeChanged to confirmCallBack, because the dialog answers in a later event. The
 * fieldname and fieldkey columns are disabled after binding and after each bill change, and a
 * copied record is marked as not preset.
 */
package kd.mpscmm.mscommon.writeoff.form;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.util.FormUtils;

import org.apache.commons.lang.StringUtils;

/**
 * @Description 核销字段配置
 */
public class WfFieldConfEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin as the F7 listener of wfbill, so that beforeF7Select runs before
        // that list opens.
        FormUtils.addF7Listener(this, "wfbill");
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);

        // A copy is a user-made record, so it must not keep the preset flag of its source.
        this.getModel().setValue("ispreset", Boolean.FALSE);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // These columns are only filled by buildBillFields from metadata, so the user cannot edit
        // them.
        this.getView().setEnable(false, "fieldname");
        this.getView().setEnable(false, "fieldkey");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        // Only the first change entry is read, which gives the old value needed for a restore and
        // the new bill value.
        ChangeData changeSet = e.getChangeSet()[0];
        Object oldValue = changeSet.getOldValue();
        Object newValue = changeSet.getNewValue();

        switch (proName) {
            case "writeofftype":
                // The old value is passed on so that it can be put back if the user cancels the
                // confirm dialog.
                writeoffTypeChanged(oldValue);
                break;
            case "wfbill":
                buildBillFields((DynamicObject) newValue);
                // Disabled again after the rows are rebuilt, matching the state set in
                // afterBindData.
                this.getView().setEnable(false, "fieldname");
                this.getView().setEnable(false, "fieldkey");
                break;
            default:
                break;
        }
    }

    private void buildBillFields(DynamicObject newValue) {
        DynamicObject wfBill = newValue;
        // Clearing the bill returns early, so the existing subentryentity rows are kept.
        if (wfBill == null) {
            return;
        }
        // The selected record holds its own wfbill reference, and that reference's number is used
        // as the entity number for the metadata lookup.
        String entity = wfBill.getDynamicObject("wfbill").getString("number");
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entity);
        // Old rows are deleted first, so the fields of a previously chosen bill do not pile up
        // with the new ones.
        this.getModel().deleteEntryData("subentryentity");
        loadTargetObjInfo1(dataEntityType);
    }

    /**
     * 核销类别.
     *
     * @param oldValue 旧值
     */
    private void writeoffTypeChanged(Object oldValue) {
        // A null old value means this is the first choice of category, so no dialog is shown and
        // nothing is cleared.
        if (oldValue != null) {
            Long pkValue = (Long) ((DynamicObject) oldValue).getPkValue();

            IPageCache pagecache = this.getPageCache();
            // The cache key is the same string as the callback id, and the pk is stored as a
            // string because the page cache holds strings.
            pagecache.put("WfFieldConfConst_writeofftypeconfirmCB",
                String.valueOf(pkValue));

            String isUnCditMtConfmMsg = ResManager.loadKDString(
                "核销类别切换将清除页面已维护分录的所有信息，确认是否继续操作？",
                "MatchRuleEditPlugin_0", "mpscmm-mscommon-writeoff", new Object[0]);
            ConfirmCallBackListener confirmCallBacks =
                new ConfirmCallBackListener("WfFieldConfConst_writeofftypeconfirmCB", this);

            // The answer arrives later in confirmCallBack, which reads the cached key back.
            this.getView().showConfirm(isUnCditMtConfmMsg, null, MessageBoxOptions.OKCancel,
                ConfirmTypes.Default, confirmCallBacks, null, "");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        final String fieldKey = e.getProperty().getName();

        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        switch (fieldKey) {
            case "wfbill":
                wfBillTypeF7Select(showParameter, e);
                break;
            default:
                break;
        }
    }

    /**
     * 核销单据类型.
     *
     * @param showParameter 列表显示参数
     * @param e             事件
     */
    private void wfBillTypeF7Select(ListShowParameter showParameter, BeforeF7SelectEvent e) {
        DynamicObject wfType = (DynamicObject) getModel().getValue("writeofftype");
        // Without a category there is nothing to filter by, so the user gets a tip and the F7 is
        // cancelled.
        if (wfType == null) {
            getView().showTipNotification(
                ResManager.loadKDString("请先选择核销类别。", "WfRecordGroupEditPlugin_0",
                    "mpscmm-mscommon-writeoff", new Object[0]));
            e.setCancel(true);
            return;
        }

        // For example, category number X shows only bills whose writeofftypenumber is X and whose
        // enable is "1".
        QFilter filter = new QFilter("writeofftypenumber", "=", wfType.getString("number"));
        filter.and("enable", "=", "1");
        showParameter.getListFilterParameter().setFilter(filter);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent msgBoxClosedEvent) {
        super.confirmCallBack(msgBoxClosedEvent);
        String callBackId = msgBoxClosedEvent.getCallBackId();
        MessageBoxResult result = msgBoxClosedEvent.getResult();
        switch (callBackId) {
            case "WfFieldConfConst_writeofftypeconfirmCB":
                confirmWriteoffTypeCB(result);
                break;
            default:
                break;
        }
    }

    /**
     * 核销类别确认框回调.
     *
     * @param result 确定结果
     */
    private void confirmWriteoffTypeCB(MessageBoxResult result) {
        // On Yes the new category stays and both entries are emptied; any other answer puts back
        // the cached old key.
        if (result.equals(MessageBoxResult.Yes)) {
            this.getModel().deleteEntryData("entryentity");
            this.getModel().deleteEntryData("subentryentity");
        } else {
            IPageCache pagecache = this.getPageCache();
            String oldValue = pagecache.get("WfFieldConfConst_writeofftypeconfirmCB");
            // The restore is wrapped in beginInit/endInit so that it is not handled as a user
            // change and does not open the dialog again.
            this.getModel().beginInit();
            this.getModel().setValue("writeofftype", oldValue);
            // Refreshes the control so that the restored category is shown on the page.
            this.getView().updateView("writeofftype");
            this.getModel().endInit();
        }
    }

    private void loadTargetObjInfo1(MainEntityType entityType) {
        // Walks the header entity and every entry entity of the bill and skips link entries.
        for (EntityType entity : entityType.getAllEntities().values()) {
            if (entity instanceof LinkEntryType) {
                // LinkEntryType暂不参与
                continue;
            }
            DataEntityPropertyCollection properties = entity.getProperties();
            for (IDataEntityProperty property : properties) {
                DynamicProperty prop = (DynamicProperty) property;
                String tableColumn = prop.getAlias();
                boolean empty = StringUtils.isEmpty(tableColumn);
                // A property is kept only if it has a column alias, is not a LongProp acting as
                // primary key or reference id, and is not the seq row number.
                boolean isPk = prop instanceof LongProp && (((LongProp) prop).isRefId()
                    || ((LongProp) prop).isPrimaryKey());
                boolean isSeq = "seq".equals(property.getName());
                if (!empty && !isPk && !isSeq) {
                    fillDataInfo(property);
                }
            }
        }
    }

    /**
     * Builds rows per physical table. With entity alias "t_bill" and property group "A", the table
     * is "T_BILL_A". Each group table also gets the entity primary key, an entry also gets its
     * parent's primary key, and multilingual fields go to "T_BILL_L" together with FPKID, the
     * primary key and FLOCALEID.
     */
    private void loadTargetObjInfo(MainEntityType entityType) {
        Map<String, EntityType> entities = entityType.getAllEntities();
        for (EntityType entryEntityType : entities.values()) {
            DataEntityPropertyCollection properties = entryEntityType.getProperties();
            if (entryEntityType instanceof LinkEntryType || entryEntityType.getAlias() == null) {
                // LinkEntryType暂不参与
                continue;
            }
            String tableName = entryEntityType.getAlias().toUpperCase();
            // 多子表子单据体，存在子表分组
            Set<String> groups = new HashSet<>(16);
            // 多语言字段
            Set<String> multiLangField = new HashSet<>(16);
            for (IDataEntityProperty property : properties) {
                DynamicProperty prop = (DynamicProperty) property;
                String tableColumn = prop.getAlias();
                if (StringUtils.isEmpty(tableColumn)) {
                    // 无需构建别名的属性过滤掉
                    continue;
                }
                // Multilingual columns are held back here and written under the "_L" table after
                // the loop.
                if (prop instanceof MuliLangTextProp) {
                    multiLangField.add(prop.getAlias());
                    continue;
                }
                String tableGroup = prop.getTableGroup();
                String grouptableName = tableName;
                if (StringUtils.isNotEmpty(tableGroup)) {
                    grouptableName = grouptableName + "_" + tableGroup;
                    groups.add(grouptableName);
                }
                fillDataInfo(prop, grouptableName);
            }
            for (String group : groups) {
                // Each split group table receives the entity primary key, because those tables
                // link back to the main row by that key.
                fillDataInfo(entryEntityType.getPrimaryKey(), group);
            }
            if (entryEntityType instanceof EntryType) {
                // 子单据体，关联上父单据体主键
                ISimpleProperty mainPkId = entryEntityType.getParent().getPrimaryKey();
                fillDataInfo(mainPkId, tableName);
                for (String group : groups) {
                    fillDataInfo(mainPkId, group);
                }
            }
            if (!multiLangField.isEmpty()) {
                String multiLangTable = tableName + "_L";
                fillDataInfo("FPKID", "FPKID", "FPKID", multiLangTable);
                fillDataInfo(entryEntityType.getPrimaryKey(), multiLangTable);
                fillDataInfo("FLOCALEID", "FLOCALEID", "FLOCALEID", multiLangTable);
                for (String multiLangF : multiLangField) {
                    fillDataInfo(multiLangF, multiLangF, multiLangF, multiLangTable);
                }
            }
        }
    }

    private void fillDataInfo(IDataEntityProperty prop, String tableName) {
        String tableColumn = prop.getAlias();
        LocaleString displayName = prop.getDisplayName();
        // The display name in the current locale is used when present; otherwise the property name
        // is used as the label.
        String fieldName = displayName != null ? displayName.getLocaleValue() : prop.getName();
        fillDataInfo(fieldName, prop.getName(), tableColumn, tableName);
    }

    private void fillDataInfo(IDataEntityProperty prop) {
        String tableColumn = prop.getAlias();
        LocaleString displayName = prop.getDisplayName();
        String fieldName = displayName != null ? displayName.getLocaleValue() : prop.getName();
        fillDataInfo(fieldName, prop.getName(), tableColumn, null);
    }

    private void fillDataInfo(String fieldName, String fieldKey, String tableColumn,
                              String tableName) {
        // Each call appends one row: fieldname gets the readable label and fieldkey gets the
        // property name.
        int rowIndex = this.getModel().createNewEntryRow("subentryentity");
        this.getModel().setValue("fieldname", fieldName, rowIndex);
        this.getModel().setValue("fieldkey", fieldKey, rowIndex);
    }

}
