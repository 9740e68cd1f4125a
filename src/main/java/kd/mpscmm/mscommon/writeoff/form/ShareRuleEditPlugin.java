/*
 * Drives the edit form of a write-off share rule, whose main row ("entryentity") holds the main
 * share bill, whose share-standard rows ("subentryentity") give bills by weight "0" or "1", and
 * whose match-condition rows ("matchconditionentity") pair a source bill field with a target bill
 * field. getShareBillInfo reads the selected write-off type and supplies the main alias id and the
 * other share aliases; defaulting, F7 filters and row initialisation all depend on it.
 * Field-change handlers clear values that depend on a changed field. Operation guards cap standard
 * rows and require a weight "1" standard before match conditions are added.
 */
package kd.mpscmm.mscommon.writeoff.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.cols.ExcludeFieldStrategy;
import kd.mpscmm.mscommon.writeoff.common.cols.IColsSelectStrategy;
import kd.mpscmm.mscommon.writeoff.common.cols.TypeSelectStategy;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.common.trans.FieldFormTranslator;
import kd.mpscmm.mscommon.writeoff.form.entity.FormConditionFilter;
import kd.mpscmm.mscommon.writeoff.form.entity.FormSelectFieldKey;
import kd.mpscmm.mscommon.writeoff.lang.FormLang;

/**
 * 核销分摊规则编辑插件
 */
public class ShareRuleEditPlugin extends AbstractWfTypeBaseDataPlugin {

    @Override
    public void registerListener(EventObject e) {
      super.registerListener(e);
      // Registers F7 listeners on all four alias fields so that buildF7SelectFilter can narrow
      // each lookup.
      this.addF7Listener("wfbillalias","sharewfbillalias","srcwfbillalias","tgtwfbillalias");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
      super.propertyChanged(e);
      String fieldName = e.getProperty().getName();
      ChangeData[] datas = e.getChangeSet();
      // A change set can hold several rows, so each dependent reset uses the row index of its own
      // change.
      for(ChangeData data : datas){
          int rowIndex = data.getRowIndex();
          switch (fieldName){
             
              case "sharewfbillalias":
                  changeShareBill(data,rowIndex);
                  break;
              case "shareweight":
                  changeShareWeight(rowIndex);
                  break;
              case "valuemethod":
                  changeValueMethod(data);
                  break;
              case "sharedembillmatchtype":
            	  // Choosing match type "1" wipes every match-condition row, not just the current
            	  // one; the plugin description on the changed row is cleared in every case.
            	  if("1".equals(e.getChangeSet()[0].getNewValue())) {
            		  this.getModel().deleteEntryData("matchconditionentity");
            	  }
            	  this.getModel().setValue("plugindescription", null,rowIndex);
                  break;
              case "srcwfbillalias":
                  changeSrcBillAlias(data,rowIndex);
              case "tgtwfbillalias":
                  changeTgtBillAlias(data,rowIndex);
              default:
                  break;
          }
      }
    }

   @Override
   public void afterLoadData(EventObject e) {
	  super.afterLoadData(e);
	  translateInfo();
   }

   /**
    * Fills the display-name columns from the stored field keys for the standard rows and for both
    * sides of the match conditions, each resolved against the alias in its parent row.
    */
   private void translateInfo(){
       IDataModel model = this.getModel();
       // Any translation error is only shown as a notification, so loading the form never fails
       // here.
       try {
           FieldFormTranslator translator = FieldFormTranslator.create(this.getModel());
           translator.subEntryToSubEntryTranslate(
        		   "entryentity", 
        		   "sharewfbillalias",
        		   "subentryentity",
        		   "sharebillfieldkey",
        		   "sharebillfieldname"
        		   );
           translator.subEntryToSubEntryTranslate(
        		   "entryentity", 
        		   "srcwfbillalias",
        		   "matchconditionentity",
        		   "srcbillfieldkey",
        		   "srcbillfieldname"
        		   );
           translator.subEntryToSubEntryTranslate(
        		   "entryentity", 
        		   "tgtwfbillalias",
        		   "matchconditionentity",
        		   "targetbillfieldkey",
        		   "targetbillfieldname"
        		   );
       } catch (Exception e) {
           this.getView().showErrorNotification(e.getMessage());
       }finally {
           // Runs even after an error, so the values written during translation do not leave a
           // freshly loaded rule marked as modified.
           model.setDataChanged(false);
       }
   }
   
    /**
     * 改变来源单据别名
     */
    private void changeSrcBillAlias(ChangeData data, int rowIndex) {
    	// Clears the source field and also the target alias, because a target field is chosen to
    	// match the type of the source field (see getSelectStrategy).
    	this.getModel().setValue("srcbillfieldkey",null,rowIndex);
        this.getModel().setValue("srcbillfieldname",null,rowIndex);
        this.getModel().setValue("tgtwfbillalias",null,rowIndex);
    }
    
    /**
     * 改变匹配分摊单据别名
     */
    private void changeTgtBillAlias(ChangeData data, int rowIndex) {
    	this.getModel().setValue("targetbillfieldkey",null,rowIndex);
        this.getModel().setValue("targetbillfieldname",null,rowIndex);
    }

    /**
     * 改变分摊单据别名
     */
    private void changeShareBill(ChangeData data, int rowIndex) {
        // The standard filter, field and plugin settings on this row all refer to the previous
        // bill, so they are reset.
        this.getModel().setValue("standfiltercondition",null,rowIndex);
        this.getModel().setValue("standfilterconditiondesc",null,rowIndex);
        this.getModel().setValue("standfilterconditiondesc_tag",null,rowIndex);
        this.getModel().setValue("sharebillfieldkey",null,rowIndex);
        this.getModel().setValue("sharebillfieldname",null,rowIndex);
        this.getModel().setValue("wffieldplugin",null,rowIndex);
        this.getModel().setValue("plugindescription",null,rowIndex);
        // The row's weight decides which side of every match condition used the old bill: weight
        // "0" feeds the source side and weight "1" feeds the target side, as in
        // afterAddMatchEntryRow and the source and target F7 filters.
        String shareWeight = (String) this.getModel().getValue("shareweight", rowIndex);
        DynamicObjectCollection entries = this.getModel().getEntryEntity("matchconditionentity");
        switch (shareWeight) {
        case "0" :
        	// The loop covers all match-condition rows, not only the one at rowIndex, because each
        	// of them was defaulted from this standard row.
        	for(int i=0;i<entries.size();i++) {
                this.getModel().setValue("srcbillfieldkey",null,i);
                this.getModel().setValue("srcwfbillalias",null,i);
                this.getModel().setValue("srcbillfieldname",null,i);
        	}
        	break;
        case "1" :
        	for(int i=0;i<entries.size();i++) {
        		this.getModel().setValue("tgtwfbillalias",null,i);
        		this.getModel().setValue("targetbillfieldkey",null,i);
        		this.getModel().setValue("targetbillfieldname",null,i);
        	}
        	break;
        default :
        	break;
        }
        
    }

    /**
     * 改变分摊权重
     */
    private void changeShareWeight(int rowIndex) {
    	// A new weight makes the current bill and match type invalid, since the allowed bills
    	// depend on weight (see getShareWFBillAliasFilter).
    	this.getModel().setValue("sharedembillmatchtype", null,rowIndex);
        this.getModel().setValue("sharewfbillalias",null,rowIndex);
    }

    /**
     * 改变取值方式
     */
    private void changeValueMethod(ChangeData data){
        this.getModel().setValue("sharebillfieldkey",null,data.getRowIndex());
        this.getModel().setValue("sharebillfieldname",null,data.getRowIndex());
        this.getModel().setValue("wffieldplugin",null,data.getRowIndex());
    }
    
    /**
     * Every match condition takes its bills from the share standards, so deleting any standard row
     * removes all match conditions.
     */
    @Override
    public void afterDeleteRow(
    		AfterDeleteRowEventArgs e
    		) {
        super.afterDeleteRow(e);
        switch (e.getEntryProp().getName()) {
        case "subentryentity" :
        	this.getModel().deleteEntryData("matchconditionentity");
        	break;
        default :
        	break;
        }
    }
    
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
    	super.afterAddRow(e);
    	switch (e.getEntryProp().getName()) {
    	case "entryentity" :
    		afterAddEntryRow(e);
    		break;
    	case "matchconditionentity" :
    		afterAddMatchEntryRow(e);
    		break;
    	default :
    		break;
    	}
    }
    
    /**
     * 新建匹配条件行，分摊单据和匹配分摊单据默认取分摊标准相应的值
     */
    private void afterAddMatchEntryRow(AfterAddRowEventArgs e) {
    	DynamicObjectCollection shareStandEntries = this.getModel().getEntryEntity("subentryentity");
    	DynamicObject numBill = null;
    	DynamicObject demBill = null;
    	// If several standard rows share a weight, the last one wins; a weight with no row leaves
    	// that side null on the new match rows.
    	for(DynamicObject shareStandEntry : shareStandEntries) {
    		if("0".equals(shareStandEntry.getString("shareweight"))) {
    			numBill = shareStandEntry.getDynamicObject("sharewfbillalias");
    		}else if("1".equals(shareStandEntry.getString("shareweight"))) {
    			demBill = shareStandEntry.getDynamicObject("sharewfbillalias");
    		}
    	}
    	RowDataEntity[] rowDataEntities = e.getRowDataEntities();
    	for(RowDataEntity rowDataEntity : rowDataEntities) {
    		// Example: standards with weight "0" as bill A and weight "1" as bill B give each new
    		// match row source A and target B.
    		this.getModel().setValue("srcwfbillalias", numBill, rowDataEntity.getRowIndex());
    		this.getModel().setValue("tgtwfbillalias", demBill, rowDataEntity.getRowIndex());
    	}
    }
    
    /**
     * 新建行，默认赋予主分摊单据别名
     */
    private void afterAddEntryRow(AfterAddRowEventArgs e) {
    	// Relies on getShareBillInfo returning a single-entry map, so the first key is the main
    	// share alias id.
    	Object mainShareBill = this.getShareBillInfo().keySet().iterator().next();
    	RowDataEntity[] rowDataEntities = e.getRowDataEntities();
    	for(RowDataEntity rowDataEntity : rowDataEntities) {
    		this.getModel().setItemValueByID("wfbillalias", mainShareBill, rowDataEntity.getRowIndex());
    	}
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    	super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        switch (op.getOperateKey()) {
        case "newmatchentry" : 
        	beforeNewMatchEntry(args);
        	break;
        case "newstandentry" :
        	beforeNewStandardEntry(args);
        	break;
        default :
        	break;
        }
    }
    
    /**
     * 限制新建分摊标准行，最多两行（一个分子单据和一个分母单据）
     */
    private void beforeNewStandardEntry(BeforeDoOperationEventArgs args) {
    	// Under a null collection the operation is let through unchecked.
    	DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("subentryentity");
    	if(entryEntity == null) {
    		return;
    	}
    	// The check runs before the row is added, so the operation fails once two rows exist and a
    	// third can never be created.
    	if(entryEntity.size() >= 2) {
    		throw new KDBizException(FormLang.olnyOneDenomAndNumer());
    	}
    }
    
    /**
     * 新增匹配条件前，必须先配置一个权重为分母的分摊标准
     */
    private void beforeNewMatchEntry(BeforeDoOperationEventArgs args) {
    	DynamicObjectCollection entires = this.getModel().getEntryEntity("subentryentity");
    	if(entires == null) {
    		return;
    	}
    	// Match conditions need a target bill, which can only come from a weight "1" standard row.
    	boolean isConfigDenominator = false;
    	for(DynamicObject entry : entires) {
    		String shareWeight = entry.getString("shareweight");
    		if("1".equals(shareWeight)) {
    			isConfigDenominator = true;
         		break;
    		}
    	}
    	if(!isConfigDenominator) {
    		throw new KDBizException(FormLang.plsInsertShareBillDenominator());
    	}
    }
    
    
    /**
     * Each alias F7 gets its own filter; other keys go to the parent class.
     */
    @Override
    protected QFilter buildF7SelectFilter(String key, BeforeF7SelectEvent event) {
        switch (key) {
        case "wfbillalias" :
        	return getWFBillAliasFilter();
        case "sharewfbillalias" :
        	return getShareWFBillAliasFilter(event.getRow());
        case "srcwfbillalias" :
        	return getSrcWfBillFilter(event.getRow());
        case "tgtwfbillalias" :
        	return getTgtWfBillFilter(event.getRow());
        default:
            return super.buildF7SelectFilter(key, event);
        }
    }
    
    /**
     * 业务单据仅分子来源
     */
    private QFilter getSrcWfBillFilter(int row) {
    	// Collects the primary keys of the bills on weight "0" standard rows, skipping rows with
    	// no bill, so the source F7 offers only those bills. The row argument is not used.
    	DynamicObjectCollection shareStandEntries = this.getModel().getEntryEntity("subentryentity");
    	Set<Object> billIds = new HashSet<Object>(16);
    	for(DynamicObject shareStandEntry : shareStandEntries) {
    		if("0".equals(shareStandEntry.getString("shareweight"))) {
    			DynamicObject shareWfBillAlias = shareStandEntry.getDynamicObject("sharewfbillalias");
    			if(shareWfBillAlias != null) {
    				billIds.add(shareWfBillAlias.getPkValue());
    			}
    		}
    	}
    	// With no eligible bill, the result comes from CommonHelper.getEmptyFilter rather than an
    	// "in" filter over an empty set.
    	if(billIds.isEmpty()) {
    		return CommonHelper.getEmptyFilter();
    	}
    	return new QFilter("id", "in", billIds);
    }
    
    /**
     * 业务单据仅分母来源
     */
    private QFilter getTgtWfBillFilter(int row) {
    	// Same as the source filter but for weight "1" rows, which feed the target side.
    	DynamicObjectCollection shareStandEntries = this.getModel().getEntryEntity("subentryentity");
    	Set<Object> billIds = new HashSet<Object>(16);
    	for(DynamicObject shareStandEntry : shareStandEntries) {
    		if("1".equals(shareStandEntry.getString("shareweight"))) {
    			DynamicObject shareWfBillAlias = shareStandEntry.getDynamicObject("sharewfbillalias");
    			if(shareWfBillAlias != null) {
    				billIds.add(shareWfBillAlias.getPkValue());
    			}
    		}
    	}
    	if(billIds.isEmpty()) {
    		return CommonHelper.getEmptyFilter();
    	}
    	return new QFilter("id","in", billIds);
    }
    
    /**
     * 分摊单据别名仅可选核销类型上配置的主分摊单据
     */
    private QFilter getWFBillAliasFilter() {
    	// The main bill F7 is pinned to the one main share alias id of the write-off type.
    	Object mainShareBillId = this.getShareBillInfo().keySet().iterator().next();
    	return new QFilter("id","=",mainShareBillId);
    }
    
    /**
     * 权重为分子时，仅可选核销类型上配置的非主分摊单据；其他权重不限制
     */
    private QFilter getShareWFBillAliasFilter(int row) {
    	// Reads the weight of the row being edited; any weight other than "0" uses
    	// CommonHelper.getAllFilter.
    	String shareWeight = (String) this.getValue("shareweight", row);
    	if("0".equals(shareWeight)) {
    		// Filters on the "wfbill.id" of each non-main alias, the same value
    		// initWriteOffTypeInfo writes into sharewfbillalias.
    		List<DynamicObject> billAlias = this.getShareBillInfo().values().iterator().next();
        	return new QFilter("id","in",
        			billAlias.stream().map(v -> v.get("wfbill.id")).collect(Collectors.toSet()));
    	}else {
    		return CommonHelper.getAllFilter();
    	}
    }


    /**
     * Clearing the type is handled by clearWriteOffType; only a non-null new type triggers
     * initialisation.
     */
    @Override
    protected void changeWriteOffType(DynamicObject newValue) {
        if (newValue != null) {
            initWriteOffTypeInfo();
        }
    }
    
    @Override
    protected void clearWriteOffType() {
        IDataModel model = this.getModel();
        // Removes the description and all three row collections before rebuilding, so
        // initWriteOffTypeInfo can write at row index 0 of empty collections.
        model.setValue("description", "");
        model.deleteEntryData("entryentity");
        model.deleteEntryData("subentryentity");
        model.deleteEntryData("matchconditionentity");
        DynamicObject wftypeObj = (DynamicObject) this.getModel().getValue("writeofftype");
        if (wftypeObj != null) {
            initWriteOffTypeInfo();
        }
    }

    /**
     * Seeds one main row with the main alias and one standard row using the first non-main alias.
     * Both calls to getShareBillInfo throw if the type lacks a main alias or other aliases, so
     * get(0) always has an element.
     */
    private void initWriteOffTypeInfo() {
    	IDataModel model = this.getModel();
    	Map<Object, List<DynamicObject>> shareBillInfo = this.getShareBillInfo();
    	Object mainAlias = shareBillInfo.keySet().iterator().next();
    	model.createNewEntryRow("entryentity");
    	model.setItemValueByID("wfbillalias", mainAlias, 0);
    	DynamicObject assistAlias = shareBillInfo.values().iterator().next().get(0);
    	model.createNewEntryRow("subentryentity");
		// The weight is set before the bill because a weight change runs changeShareWeight, which
		// clears sharewfbillalias on the same row.
		model.setValue("shareweight","0", 0);
		model.setItemValueByID("sharewfbillalias", assistAlias.get("wfbill.id"), 0);
	}
    

	
    /**
     * Registers two condition-filter setups: one for the main row's bill and one for each standard
     * row's bill, each with its own condition and description fields.
     */
    @Override
    protected List<FormConditionFilter> getFormConditions() {
        List<FormConditionFilter> list = new ArrayList<FormConditionFilter>(16);
        list.add(FormConditionFilter.build("wfbillalias", "entryentity", "filtercondition","filterconditiondesc", false));
        list.add(FormConditionFilter.build("sharewfbillalias", "subentryentity", "standfiltercondition","standfilterconditiondesc", false));
        return list;
    }
    
    /**
     * Narrows field pickers for the two match-condition name columns; every other field uses the
     * parent strategy.
     */
    @Override
    protected IColsSelectStrategy getSelectStrategy(FormSelectFieldKey fieldKey) {
    	// A target field can only be picked once a source bill and field exist on the current
    	// match row; otherwise the parent strategy applies.
    	if("targetbillfieldname".equals(fieldKey.getFieldName())) {
    		int index = this.getModel().getEntryCurrentRowIndex(fieldKey.getEntryKey());
    		String srcFieldKey = getStrValue("srcbillfieldkey", index);
    		DynamicObject srcWFBillAlias = (DynamicObject) this.getValue("srcwfbillalias",index);
    		if(StringUtils.isEmpty(srcFieldKey) || srcWFBillAlias == null) {
    			return super.getSelectStrategy(fieldKey);
    		}
    		MainEntityType billEntityType = MetadataServiceHelper.getDataEntityType(srcWFBillAlias.getString("number"));
    		// Keys of entry fields carry a prefix, so only the last segment is looked up:
    		// "entryentity.qty" becomes "qty" before findProperty on the source bill's type.
    		String[] srcFieldKeys = srcFieldKey.split("\\.");
    		if(srcFieldKeys.length > 0) {
    			srcFieldKey = srcFieldKeys[srcFieldKeys.length - 1];
    		}
    		IDataEntityProperty property = billEntityType.findProperty(srcFieldKey);
    		return new TypeSelectStategy(property);
    	}
    	if("srcbillfieldname".equals(fieldKey.getFieldName())) {
    		// Builds the set of keys to hide from the source picker: keys already used on any
    		// match row, so a source field is not picked twice, and every multi-language text
    		// field.
    		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("matchconditionentity");
    		Set<String> configedField = new HashSet<String>(entryEntity.size());
    		for(DynamicObject entry : entryEntity) {
    			String srcField = entry.getString("srcbillfieldkey");
    			if(StringUtils.isNotEmpty(srcField)) {
    				configedField.add(srcField);
    			}
    		}
    		String billentity = ((DynamicObject) this.getValue("srcwfbillalias")).getString("number");
    		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(billentity);
    		for(IDataEntityProperty prop : dataEntityType.getAllFields().values()) {
    			if(prop instanceof MuliLangTextProp) {
    				IDataEntityType parent = prop.getParent();
   				 	// Header fields are keyed by their bare name and entry fields by
   				 	// "parent.field", the same form the stored keys use, so the exclusion set
   				 	// matches picker keys.
   				 	if(billentity.equals(parent.getName())) {
   				 		configedField.add(prop.getName());
   				 	}else {
   				 		configedField.add(parent.getName() + "."+ prop.getName());
   				 	}
    			}
    		}
    		return new ExcludeFieldStrategy(configedField);
    	}
    	return super.getSelectStrategy(fieldKey);
    }
    
    /**
     * Registers three field pickers: the share standard's field built with buildQuantity, and the
     * source and target match fields built with showId.
     */
    @Override
    protected List<FormSelectFieldKey> getSelectFieldKey() {
        List<FormSelectFieldKey> list = new ArrayList<FormSelectFieldKey>(16);
        list.add(FormSelectFieldKey.buildQuantity("sharewfbillalias", "subentryentity", "sharebillfieldname","sharebillfieldkey"));
        list.add(FormSelectFieldKey.build("srcwfbillalias", "matchconditionentity", "srcbillfieldname", "srcbillfieldkey").showId());
        list.add(FormSelectFieldKey.build("tgtwfbillalias", "matchconditionentity", "targetbillfieldname", "targetbillfieldkey").showId());
        return list;
    }
    
    /**
     * 取核销类型上配置的主分摊单据及其余非自动生成的分摊单据
     */
    private Map<Object,List<DynamicObject>> getShareBillInfo(){
    	DynamicObject writeOffType = (DynamicObject) this.getValue(writeOffTypeKey());
    	QFilter qFilter = new QFilter("id","=",writeOffType.getPkValue());
        DynamicObject wfTypeEntity = BusinessDataServiceHelper
                .loadSingleFromCache("msmod_writeofftype",
                		"writeoffbillentry.wfbillalias,writeoffbillentry.ismainshare, writeoffbillentry.isautogenerate", qFilter.toArray());
        DynamicObjectCollection wfBills = wfTypeEntity.getDynamicObjectCollection("writeoffbillentry");
        Object mainShareId = null;
        List<DynamicObject> shareIds = new ArrayList<>(16);
        for(DynamicObject wfBill : wfBills) {
        	if(wfBill.getBoolean("isautogenerate")) {
        		continue;
        	}
        	DynamicObject alias = wfBill.getDynamicObject("wfbillalias");
        	boolean isMainShare = wfBill.getBoolean("ismainshare");
        	// The main alias is stored by id while the others are kept as objects; if several rows
        	// are flagged main, the last one wins.
        	if(isMainShare) {
        		mainShareId = alias.get("id");
        	}else {
        		shareIds.add(alias);
        	}
        }
        // Both failures are raised as business exceptions, so callers such as F7 filters and row
        // defaulting stop with a message instead of working without a main bill or other bills.
        if(mainShareId == null) {
        	throw new KDBizException(FormLang.writeOffTypeNotConfigMainShare());
        }
        if(shareIds.isEmpty()) {
        	throw new KDBizException(FormLang.witeOffTypeNotConfigShareBill());
        }
        return Collections.singletonMap(mainShareId, shareIds);
    }
}
