/*
 * Describes how one configured value is obtained for a write-off object, in one of three modes
 * held in valueMethod: "A" reads a bill field, "B" evaluates a row formula and "C" calls a plugin.
 * Each static builder picks the matching IWriteOffMainFieldCalPlugin calculator and decides what
 * fieldKey holds: a field path, the formula expression, or the plugin class name.
 * getWfCalcFieldIdName then derives, per mode, the id column of the entry that owns the value, so
 * callers can tie calculated values back to rows.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.property.DecimalProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.plugin.mainfield.impl.BillFieldWFMainFieldCal;
import kd.mpscmm.mscommon.writeoff.business.engine.core.plugin.mainfield.impl.FormulaWFMainFieldCal;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.manager.WriteOffObjectManager;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

/**
 * 单据参数配置中，对应核销对象、核销类型下的字段配置
 */
public class WFFieldInfo {


	private String billEntityType;

    /**
     * 记录id
     */
    private Long id;

    /**
     * 单据字段 A
     * 单据行sql公式 B
     * 服务插件 C
     */
    private String valueMethod;	

    /**
     * 单据填充字段key(含有分录)
     */
    private String fieldKey;

    /**
     * 插件执行类
     */
    private IWriteOffMainFieldCalPlugin mainFieldCalClass;

    /**
     * 核销对象行SQL公式 JSON内容
     */
    private String formula;
    
    /**
     * Private; the builders are the only way in, and each supplies its own mode code.
     */
    private WFFieldInfo(String billEntityType, String valueMethod, String fieldKey, IWriteOffMainFieldCalPlugin mainFieldCalClass) {
    	this.billEntityType = billEntityType;
        this.valueMethod = valueMethod;
        this.fieldKey = fieldKey;
        this.mainFieldCalClass = mainFieldCalClass;
    }

    public static WFFieldInfo buildFieldKey(String billEntityType, String fieldKey) {
    	// The calculator wraps the full field path, for example "billentry.qty".
    	BillFieldWFMainFieldCal fieldCal = BillFieldWFMainFieldCal.build(fieldKey);
    	// 带有引用关系字段记录引用字段反算
    	if(StringUtils.isNotEmpty(billEntityType)) {
	    	// Only the last dot segment is looked up in the metadata, so "billentry.qty" is
	    	// resolved as "qty". Without a bill entity type this lookup is skipped and no related
	    	// field is attached.
	    	String[] fieldInfos = fieldKey.split("\\.");
	    	MainEntityType entityType = MetadataServiceHelper.getDataEntityType(billEntityType);
	    	IDataEntityProperty property = entityType.findProperty(fieldInfos[fieldInfos.length-1]);
	    	// For a decimal field, the property named by its control property name is attached to
	    	// the calculator as the related field.
	    	if(property instanceof DecimalProp) {
	    		String controlPropName = ((DecimalProp)property).getControlPropName();
	    		IDataEntityProperty controlProp = entityType.findProperty(controlPropName);
	    		fieldCal.setRelFieldProp(controlProp);
	    	}
    	}
        return new WFFieldInfo(billEntityType, "A", fieldKey, fieldCal);
    }

    public static WFFieldInfo buildPlugin(String billEntityType, String pluginField, Long wfTypeBillEntryId) {

        IWriteOffMainFieldCalPlugin fieldPlugin = WfPluginExtFactory.getWfMainFiledPlugin(pluginField, wfTypeBillEntryId);
        // In plugin mode fieldKey holds the plugin's class name, not a field path.
        String name = fieldPlugin.getClass().getName();

        return new WFFieldInfo(billEntityType, "C", name, fieldPlugin);
    }
    
    /**
     * 设置单据核销对象行SQL公式字段
     * @param billEntityType 单据实体
     * @param configObj 配置对象
     * @param formula 公式JSON
     */
    public static WFFieldInfo buildFormula(String billEntityType, DynamicObject configObj, String formula) {
    	FormulaWFMainFieldCal fieldCal = FormulaWFMainFieldCal.build(configObj);
    	
		// fieldKey receives only the condition's expression text, while the raw JSON is kept in
		// formula for the entry lookup in getWfCalcFieldIdName.
		CRCondition condition =  SerializationUtils.fromJsonString(formula, CRCondition.class);
		String expression = condition.getExpression();
		
    	WFFieldInfo wfFieldInfo = new WFFieldInfo(billEntityType, "B", expression, fieldCal);
    	wfFieldInfo.formula = formula;
        return wfFieldInfo;
    }

    public String getWriteOffFieldKey() {
        return fieldKey;
    }

    /**
     * 单据中的字段
     */
    public boolean isWfBillField() {
        // Every code other than "B" and "C", including "A", counts as a plain bill field.
        if ("B".equals(valueMethod) || "C".equals(valueMethod)) {
            return false;
        }
        return true;
    }

    public IWriteOffMainFieldCalPlugin getMainFieldCalClass() {
        return mainFieldCalClass;
    }

    /**
     * 用于记录id字段
     *
     */
    public String getWfCalcFieldIdName() {
        if (isWfBillField()) {
            String mainField = getWriteOffFieldKey();

            // The last segment is cut from the path and "id" appended: "billentry.qty" becomes
            // "billentry." + "id" = "billentry.id", while a header field "qty" yields "id".
            String[] fields = mainField.split("\\.");
            String filed = fields[fields.length - 1];
            String fieldKey = mainField.substring(0, mainField.length() - filed.length());

            return fieldKey + "id";
        }
        else if("B".equals(valueMethod)) {	// 表达式赋值
        	// A null entry key means the formula works on the header, giving plain "id"; otherwise
        	// the result is, for example, "billentry.id".
        	String entryKey = WriteOffObjectManager.expressionEntry(formula, billEntityType);
        	String result = entryKey == null?"":entryKey+".";	
        	return result+"id";
        }
        else if ("C".equals(valueMethod)) {

            String entryKey = mainFieldCalClass.mainFieldEntry();

            // The plugin's entry counts as the header when it is empty or equals the bill entity
            // type, ignoring case; only a real entry gets the "entry.id" form.
            if (!StringUtils.isEmpty(entryKey) && !billEntityType.equalsIgnoreCase(entryKey)) {
                return (entryKey + ".id");
            } else {
                return "id";
            }

        }

        return null;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

}
