/*
 * Drives an edit form where a write-off type, a bill type and an entry grouping field are chosen.
 * After data binding, the grouping-field dropdown is rebuilt from the entry fields of the
 * write-off record bill linked to the chosen type. Changing the type clears the bill type and
 * grouping field, then rebuilds the dropdown. F7 lookups are narrowed: write-off types to enabled
 * ones whose record bill is based on one of two template forms, and bill types to the aliases
 * listed in the chosen type's bill entries.
 */
package kd.mpscmm.mscommon.writeoff.form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.util.FormUtils;

/**
 * 核销分录分组字段单据编辑插件
 */
public class WfRecordGroupEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * The class name serves as the algorithm key for the metadata query.
     */
    private static final String algoKey = WfRecordGroupEditPlugin.class.getName();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin for both F7 fields so beforeF7Select receives their lookups.
        FormUtils.addF7Listener(this,"billtype","wftype");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Dropdown items are not held in the data, so they are rebuilt after each bind; without
        // this the grouping field would open with no options.
        this.setCombItems();
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // A copied record must not keep the preset flag of its source.
        this.getModel().setValue("ispreset",Boolean.FALSE);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();

        switch (proName){
            case "wftype":
                this.writeoffTypeChanged();
                break;
        }
    }

    private void writeoffTypeChanged(){
        // Bill type and grouping field both depend on the write-off type, so both are cleared
        // before the items are rebuilt for the new type.
        this.getModel().setValue("billtype",null);
        this.getModel().setValue("groupfield",null);
        this.setCombItems();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        switch (fieldKey){
            case "billtype":
                wfBillTypeF7Select(showParameter,e);
                break;
            case "wftype":
                wfTypeF7Select(showParameter,e);
                break;
        }
    }

    /**
     * 核销类型过滤
     */
    private void wfTypeF7Select(ListShowParameter showParameter, BeforeF7SelectEvent e){
        // Selects the numbers of forms whose inherit path equals the id of one of the two template
        // forms.
        String sql = new StringBuilder()
                .append("select   a.fnumber   ")
                .append("from t_meta_formdesign  a ")
                .append(" where a.finheritpath in (select  b.fid from t_meta_formdesign b")
                .append(" where  b.fnumber in ('msmod_updownwfrecordtpl','msmod_updownamounttpl'))").toString();
        DataSet data = DB.queryDataSet(algoKey, DBRoute.meta,sql);
        List<String> list = new ArrayList<>(16);
        try {
            while(data.hasNext()){
                String billType = data.next().getString("fnumber");
                list.add(billType);
            }
        } finally {
            // Closes the data set even when reading a row fails.
            data.close();
        }
        // Keeps only enabled write-off types whose record bill is among the found forms; if no
        // form is found, the list is empty.
        QFilter filter = new QFilter("writeoffrecordbill","in",list);
        filter.and("enable","=","1");
        showParameter.getListFilterParameter().setFilter(filter);
    }

    /**
     * 供应链单据类型过滤
     */
    private void wfBillTypeF7Select(ListShowParameter showParameter,BeforeF7SelectEvent e){
        DynamicObject wfType = (DynamicObject)this.getModel().getValue("wftype");
        // A bill type lookup needs a chosen write-off type; without one a tip is shown and the
        // lookup is cancelled.
        if(wfType == null){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核销类别。","WfRecordGroupEditPlugin_0",
                    "mpscmm-mscommon-writeoff",new Object[0]));
            e.setCancel(true);
            return;
        }
        QFilter qFilter = new QFilter("id","=",wfType.getPkValue());
        // Loads, via the cache, only the alias field of the type's bill entries.
        DynamicObject wfTypeEntity = BusinessDataServiceHelper.loadSingleFromCache(
                "msmod_writeofftype",
                "writeoffbillentry.wfbillalias", qFilter.toArray());
        DynamicObjectCollection wfBills = wfTypeEntity.getDynamicObjectCollection("writeoffbillentry");
        List<Object> ids = new ArrayList<>(16);
        for(DynamicObject wfBill :wfBills){
            DynamicObject alias = wfBill.getDynamicObject("wfbillalias");
            ids.add(alias.getPkValue());
        }
        // For example, a type whose two bill entries have aliases with ids 10 and 20 lets only
        // those two bill types be listed.
        QFilter wfBillQFilter = new QFilter("id","in",ids);
        showParameter.getListFilterParameter().setFilter(wfBillQFilter);
    }

    /**
     * 根据单据类型设置分录字段值
     */
    private void setCombItems() {
        DynamicObject wfType = (DynamicObject) this.getModel().getValue("wftype");
        ComboEdit srcBillType = (ComboEdit) this.getView().getControl("groupfield");
        // Clears the items first, so a missing type or record bill leaves an empty dropdown rather
        // than stale options.
        srcBillType.setComboItems(new ArrayList<>(1));
        if(wfType == null) {
            return;
        }
        // 核销单据类型编码
        DynamicObject wfRecord = wfType.getDynamicObject("writeoffrecordbill");
        if(wfRecord == null) {
            return;
        }
        String number = wfRecord.getString("number");
        // 构建组合项
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(number);
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        EntityType entry = allEntities.get("entry");
        Map<String, IDataEntityProperty> propertyMap = entry.getFields();
        Collection<IDataEntityProperty> entityTypes = propertyMap.values();
        List<ComboItem> opItems = new ArrayList<>(32);
        for(IDataEntityProperty entityType :entityTypes){
            String name = entityType.getName();
            // Skips three write-off info fields; each other entry field becomes an item with its
            // display name as caption and its field name as value.
            Boolean filter =  "wfinfo".equals(name) || "mainwfinfo".equals(name) || "asswfinfo".equals(name);
            if(filter){
                continue;
            }
            opItems.add(new ComboItem(entityType.getDisplayName(),name));
        }
        srcBillType.setComboItems(opItems);
    }
}
