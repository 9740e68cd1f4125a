/*
 * Wraps one field-mapping entry row. It splits the source and target column paths into the full
 * key, the last segment and the number of dot-separated segments. When selectvalue equals FORMULA,
 * it also builds a function config from formula_tag and the parent row's source bill number. One
 * segment marks a head field and two mark an entry field. The function accessors return empty or
 * null values when no formula was built.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.Collections;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.formula.BOSExpression;

public class RecordColumnConfig extends AbstractObjMappingConfig{

    /**
     * selectvalue code that marks a formula-based mapping.
     */
    public static final String FORMULA = "1";

    private String srcBillType;
    private String srcFieldKey;
    private String srcSimpleFieldKey;
    /**
     * Number of dot-separated segments in the source key; stays 0 when the key is empty.
     */
    private int srcKeyloc=0;
    private IDataEntityProperty srcProp;
    private String tgtFieldKey;
    private String tgtSimpleFieldKey;
    private IDataEntityProperty tgtProp;
    private int tgtKeyloc=0;

    /**
     * Set only for formula mappings and null otherwise; the getExpression, getFunctionParam,
     * getCondition and getFunction accessors check for null.
     */
    private RecordColumnFunctionConfig fucntion;
    
    public static RecordColumnConfig build(DynamicObject fieldMappingEntryObj) {
        RecordColumnConfig info = new RecordColumnConfig(fieldMappingEntryObj);
        info.init();
        return info;
    }
    
    private void init() {
        //源单字段
        String srcBillFieldKey = getObj().getString("sourcebillcol");
        if ( StringUtils.isNotEmpty(srcBillFieldKey)){
            // For example, "entry.qty" gives the simple key "qty" and depth 2, and "billno" gives
            // depth 1. A key made only of dots splits into an empty array and is skipped.
            String[] splitKey = srcBillFieldKey.split("\\.");
            if(splitKey.length > 0){
                this.srcFieldKey =srcBillFieldKey;
                this.srcSimpleFieldKey =  splitKey[splitKey.length - 1];
                this.srcKeyloc =splitKey.length;
            }
        }
         //目标字段
        String tgtBillFieldKey = getObj().getString("targetobjcol");
        if ( StringUtils.isNotEmpty(tgtBillFieldKey)){
            String[] splitKey = tgtBillFieldKey.split("\\.");
            if(splitKey.length > 0){
                this.tgtFieldKey =tgtBillFieldKey;
                this.tgtSimpleFieldKey =  splitKey[splitKey.length - 1];
                this.tgtKeyloc =splitKey.length;
            }
        }

        if(FORMULA.equals(this.getSelectValue())){
            String expression = getObj().getString("formula_tag");
            // Expects the parent row to carry a sourcebill object; its number is passed to the
            // function config together with the expression.
            String number = ((DynamicObject) getObj().getParent()).getDynamicObject("sourcebill").getString("number");
            this.fucntion = RecordColumnFunctionConfig.build(number,expression);
        }

    }

    /**
     * Private so that instances come only from build, which always runs init.
     */
    private RecordColumnConfig(DynamicObject obj) {
        super(obj);
    }
    
    public String getSelectValue(){
        return getObj().getString("selectvalue");
    }
    
    public String getSourceColumn(){
        return this.srcFieldKey;
    }

    public String getSimpleSourceColumn(){
        return this.srcSimpleFieldKey;
    }
    public String getTargetColumn(){
        return this.tgtFieldKey;
    }

    public String getSimpleTargetColumn(){
        return this.tgtSimpleFieldKey;
    }

    /**
     * Returns an empty string when there is no formula.
     */
    public String getExpression() {
       if(fucntion != null){
           return fucntion.getCondition().getExpression();
       }
       return "";
    }

    public Set<String> getFunctionParam() {
        if(fucntion != null){
            return fucntion.getParams();
        }
        return Collections.emptySet();
    }

    public CRCondition getCondition(){
        if(fucntion != null){
            return fucntion.getCondition();
        }
        return null;
    }

    public BOSExpression getFunction() {
        if(fucntion != null){
            return fucntion.getBosExpression();
        }
        return null;
    }

    /**
     * Paths with three or more segments count as neither head nor entry.
     */
    public boolean srcFieldIsHead() {
        return 1==this.srcKeyloc;
    }

    public boolean srcFieldIsEntry() {
        return 2==this.srcKeyloc;
    }

    public boolean tgtFieldIsHead() {
        return 1==this.tgtKeyloc;
    }

    public boolean tgtFieldIsEntry() {
        return 2==this.tgtKeyloc;
    }

    public IDataEntityProperty getSrcProp() {
        return srcProp;
    }

    /**
     * Package-private; code in this package fills the resolved properties after build, and they
     * stay null until then.
     */
    void setSrcProp(IDataEntityProperty srcProp) {
        this.srcProp = srcProp;
    }

    public IDataEntityProperty getTgtProp() {
        return tgtProp;
    }

    void setTgtProp(IDataEntityProperty tgtProp) {
        this.tgtProp = tgtProp;
    }

    public String getSrcBillType() {
        return srcBillType;
    }

    public void setSrcBillType(String srcBillType) {
        this.srcBillType = srcBillType;
    }

    public RecordColumnFunctionConfig getFucntionConfig(){
        return fucntion;
    }

}
