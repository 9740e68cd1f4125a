/*
 * Wraps one row or record being written off, together with its write-off quantities: the main
 * number, the number for the current run, and a map of assist quantities keyed by field path. The
 * wrapped DynamicObject comes in two shapes: one whose type is named "PlainObject", read directly
 * by key with its pk taken from the mainWFFieldIdKey field, or an entry row whose bill is its
 * parent, read through a RowDataModel over the bill's metadata. That metadata is looked up from
 * the number of the writeoffbilltype reference on wfBillEntity, so wfBillEntity must be set before
 * any metadata-based call. Changing the write-off number rescales every assist quantity by the
 * same ratio, and identity is the pk value alone.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;

/**
 * Cloning copies fields shallowly: the DynamicObject references are shared with the copy, and only
 * the writeOffValues map is rebuilt.
 */
public class WriteOffObjectBase implements Cloneable  {

    /**
     * 核销对象原始实体
     */
    private DynamicObject writeOffObject;

    /**
     * 数据包某一写核销需要使用的字段
     */
    private String primaryColumn;

    /**
     * 存放从主记录上取出核销对象时的分录id
     */
    private String primaryColumnEObjId;

    /**
     * 是否是主记录的核销
     */
    private Boolean isMainWriteOff;

    /**
     * 是否完全核销
     */
    private Boolean isWhole = Boolean.FALSE;

    /**
     * 核销数量
     */
    private BigDecimal writeOffNumber = BigDecimal.ZERO;

    /**
     * 本次执行核销的数量
     */
    private BigDecimal curWriteOffNumber = BigDecimal.ZERO;

    /**
     * 辅助核销数量
     */
    private Map<String, BigDecimal> writeOffValues = new HashMap<>(16);

    /**
     * 是否反向
     */
    private boolean isInvert = false;

    /**
     * 在分配的流程数量是否已经完成
     */
    private boolean wfComplete = false;

    /**
     * 核销对象业务流程
     */
    private DynamicObject wfTypeEntity;

    /**
     * 业务流程绑定的单据
     */
    private DynamicObject wfBillEntity;

    /**
     * 和核销流程关联的主体字段
     */
    private String mainWFFieldIdKey;

    /**
     * 和核销流程关联的主体字段的所在实体
     */
    private EntityType mainFieldEntityType;

    /**
     * 合单自动核销打开后使用的
     */
    private DynamicObject mergeAutoBill;

    @Override
    public WriteOffObjectBase clone() {
        try {
            WriteOffObjectBase writeOffObject = (WriteOffObjectBase) super.clone();
            // Serialising to JSON and parsing back gives the copy its own map, so rescaling the
            // clone's assist values leaves the original untouched.
            String valuesMapStr = JSON.toJSONString(writeOffObject.getWriteOffValues());
            Map<String, BigDecimal> valuesMap = (Map) JSON.parse(valuesMapStr);

            for (Map.Entry<String, BigDecimal> entry : valuesMap.entrySet()) {
                Object value = entry.getValue();
                // Whole numbers can come back from the parse as Integer, and
                // setAssistWriteOffNumber reads the map values as BigDecimal, so those entries are
                // converted back here.
                if (value instanceof Integer) {
                    BigDecimal bigDecimal = BigDecimal.valueOf((Integer) value);
                    entry.setValue(bigDecimal);
                }
            }
            writeOffObject.setWriteOffValues(valuesMap);
            return writeOffObject;
        } catch (CloneNotSupportedException e) {
            // Cannot be reached in practice, because the class implements Cloneable; the checked
            // exception is wrapped only to satisfy the compiler.
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WriteOffObjectBase)) {
            return false;
        }
        WriteOffObjectBase that = (WriteOffObjectBase) o;
        // Equality depends on the pk alone, so a clone equals its original, and two objects with
        // no wrapped object (pk null) are equal to each other.
        return Objects.equals(getPkValue(), that.getPkValue());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getPkValue());
    }

    /**
     * 核销流程下的对象实体是哪个实体(如果是普通的实体数据包实体则返回实体本身, 如果一个普通单据的分录的实体数据包,则返回单据)
     * 
     * @return 对象所绑定的单据实体
     */
    @Deprecated
    public DynamicObject getWriteOffBill() {
        // A plain object, or a key of "id" that points at the bill itself, is its own bill; any
        // other object is an entry row whose parent is the bill.
        if (isPlainObj() || "id".equals(mainWFFieldIdKey)) {
            return getWriteOffObject();
        }
        return (DynamicObject) getWriteOffObject().getParent();
    }

    /**
     * 获取合单自动核销后逻辑上的原单pk
     * 
     * @return pk
     */
    public Object getWfBillPk() {
        // When a merged auto bill is set, its pk takes precedence over the pk of the actual bill.
        if (mergeAutoBill != null) {
            return mergeAutoBill.getPkValue();
        } else {
            return getWriteOffBillPk();
        }
    }

    /**
     * 获取主体字段所在实体的主键列名
     * 
     * @return 列名
     */
    public String getPkField() {
        EntityType mainFieldEntityType = getMainFieldEntityType();
        return mainFieldEntityType.getPrimaryKey().getAlias();
    }

    /**
     * 获取流程所绑定单据的id列名
     * 
     * @return 列名
     */
    public String getBillPkField() {
        MainEntityType mainFieldEntityType = getWFBillEntityType();
        return mainFieldEntityType.getPrimaryKey().getAlias();
    }

    /**
     * @return 核销对象对应单据的单据编号
     */
    public String getWfBillBillNo() {
        if (mergeAutoBill != null) {
            // The bill-number property name comes from the merged bill's metadata rather than a
            // fixed "billno", which requires that bill's type to be a BillEntityType.
            String billNoKey = ((BillEntityType)mergeAutoBill.getDataEntityType()).getBillNo();
            return mergeAutoBill.getString(billNoKey);
        } else {
            if (isPlainObj()) {
                return (String) getValue("billno");
            } else {
                return getWriteOffBill().getString("billno");
            }
        }
    }

    /**
     *
     * @return  核销对象
     */
    @Deprecated
    public DynamicObject getWriteOffObject() {
        return writeOffObject;
    }

    /**
     * 获取引擎中数据包中的核销对象的pk属性
     * @return 当前值
     */
    public Object getPkValue() {
        // This guard is needed because isPlainObj dereferences writeOffObject and would throw if
        // it were null.
        if (writeOffObject == null) {
            return null;
        }
        if (isPlainObj()) {
            // For a plain object, the pk is the field named by mainWFFieldIdKey, not the object's
            // own pk.
            return writeOffObject.get(mainWFFieldIdKey);
        } else {
            return writeOffObject.getPkValue();
        }
    }

    /**
     * 获取核销对象所绑定的单据的pk值
     * @return  核销对象所绑定的单据的pk值
     */
    public Object getWriteOffBillPk() {
        if (writeOffObject == null) {
            return null;
        }

        if (isPlainObj()) {
            // A plain object carries its bill's pk in its "id" field.
            return writeOffObject.get("id");
        } else {
            return getWriteOffBill().getPkValue();
        }
    }
    /**
     * 获取相应字段的值
     * @param key   属性名
     * @return 属性值
     */
    public Object getValue(String key) {
        if (isPlainObj()) {
            try {
                return getWriteOffObject().get(key);
            } catch (Exception e) {
                // A failed read is reported with the bill's display name and the key, which needs
                // wfBillEntity to be set even on this path.
                throw new KDBizException(
                        EngineLang.getHintBillFieldFail(getWFBillEntityType().getDisplayName().getLocaleValue(), key));
            }
        } else {
            // The row model is built from the entry's type name and the bill's main type and is
            // placed on this row. Keys such as "unit.precision", used below, are therefore
            // resolved relative to this row.
            MainEntityType entryMainType = MetadataServiceHelper.getDataEntityType(getWFBillEntityName());
            // 获取核销对象所在的分录名
            String entryName = getWriteOffObject().getDynamicObjectType().getName();
            RowDataModel rowDataModel = new RowDataModel(entryName, entryMainType);
            rowDataModel.setRowContext(getWriteOffObject(), 0);
            return rowDataModel.getValue(key);
        }
    }

    /**
     * 设置默认核销数量
     */
    public void setLogicWriteOffNumber(BigDecimal newWriteOffNumber) {
        // In invert mode the number is negated before it is stored, so 5 becomes -5.
        if (isInvert()) {
            newWriteOffNumber = BigDecimal.ZERO.subtract(newWriteOffNumber);
        }
        setActualLogicWriteOffNumber(newWriteOffNumber);
    }

    /**
     * 设置实际存在单据上的核销数量, 并按比例更新辅助核销数量
     */
    public void setActualLogicWriteOffNumber(BigDecimal newWriteOffNumber) {
        // The old number must be read before it is overwritten, because it is the denominator when
        // the assist values are rescaled.
        BigDecimal oldWriteOffNumber = getWriteOffNumber();
        setWriteOffNumber(newWriteOffNumber);
        setAssistWriteOffNumber(newWriteOffNumber, oldWriteOffNumber);
    }

    /**
     * 赋值辅助核销数量
     * @param newWriteOffNumber    当前的核销数量
     * @param oldWriteOffNumber    初始的核销数量
     */
    public void setAssistWriteOffNumber(BigDecimal newWriteOffNumber, BigDecimal oldWriteOffNumber) {
        // Each assist value is recomputed as new × oldAssist / old. For example, with old 10, new
        // 4 and assist 25.00 (scale 2): 4 × 25.00 = 100.00, and 100.00 / 10 gives 10.00. An old
        // number of zero makes divide throw ArithmeticException. Only existing keys are replaced,
        // so iterating the keySet is not disturbed.
        for (String writeOffKey : getWriteOffValues().keySet()) {
            BigDecimal oldAssistNumber = getWriteOffValues().get(writeOffKey);
            // A key may be a dotted path; its last segment is the field name looked up in the bill
            // metadata.
            String[] split = writeOffKey.split("\\.");
            String field = split[split.length - 1];

            // Unless a unit or currency overrides them, the precision is the scale of the current
            // assist value and the rounding is half-up (mode 1).
            Integer precision = oldAssistNumber.scale();

            Integer preciSionAccount = 1;

            IDataEntityProperty property = getWFBillEntityType().findProperty(field);
            // 按计量单位或币别的精度计算辅助核销数量
            if (property instanceof QtyProp) {
                QtyProp qtyProp = (QtyProp) property;
                String relatedUnit = qtyProp.getControlPropName();
                Long unit = (Long) getValue(relatedUnit);
                // The unit's precision and rounding mode are used only when the control unit is
                // set to a nonzero id. The mode is stored as a string, and an empty string keeps
                // mode 1.
                if (unit != null && Long.compare(unit, 0L) != 0) {
                    precision = (Integer) getValue(relatedUnit + ".precision");
                    String value = (String) getValue(relatedUnit + ".precisionaccount");
                    if (StringUtils.isNotEmpty(value)) {
                        preciSionAccount = Integer.valueOf(value);
                    }
                }
            } else if (property instanceof AmountProp) {
                AmountProp amountProp = (AmountProp) property;
                String controlPropName = amountProp.getControlPropName();
                Long amount = (Long) getValue(controlPropName);
                // For amounts, only the currency's amtprecision changes; the rounding stays
                // half-up.
                if (amount != null && Long.compare(amount, 0L) != 0) {
                    precision = (Integer) getValue(controlPropName + ".amtprecision");
                }
            }

            BigDecimal newAssistValue = BigDecimal.ZERO;

            // Mode 1 rounds half-up, 2 rounds toward zero, 3 rounds away from zero, and any other
            // value falls back to half-up. For example, new 7, old 2, assist 1 at precision 0
            // gives 3.5, which becomes 4, 3 or 4 in modes 1, 2 and 3.
            if (preciSionAccount == 1) {// 四舍五入
                // The product is first fixed at 10 decimals, and only the division is rounded to
                // the target precision.
                newAssistValue = newWriteOffNumber.multiply(oldAssistNumber).setScale(10, RoundingMode.HALF_UP)
                    .divide(oldWriteOffNumber, precision, RoundingMode.HALF_UP);
            } else if (preciSionAccount == 2) {// 直接舍弃
                newAssistValue = newWriteOffNumber.multiply(oldAssistNumber).setScale(10, RoundingMode.HALF_UP)
                    .divide(oldWriteOffNumber, precision, RoundingMode.DOWN);
            } else if (preciSionAccount == 3) {// 向上入位
                newAssistValue = newWriteOffNumber.multiply(oldAssistNumber).setScale(10, RoundingMode.HALF_UP)
                    .divide(oldWriteOffNumber, precision, RoundingMode.UP);
            } else {// 四舍五入
                newAssistValue = newWriteOffNumber.multiply(oldAssistNumber).setScale(10, RoundingMode.HALF_UP)
                    .divide(oldWriteOffNumber, precision, RoundingMode.HALF_UP);
            }

            getWriteOffValues().put(writeOffKey, newAssistValue);

        }
    }

    /**
     * 设置核销源对象
     * @param writeOffObject 核销源数据对象
     */
    public void setWriteOffObject(DynamicObject writeOffObject) {
        this.writeOffObject = writeOffObject;
    }

    /**
     * 是否是主记录的核销
     * @return 是否是主记录的核销
     */
    public Boolean getMainWriteOff() {
        return isMainWriteOff;
    }

    /**
     * 设置是否是主记录的核销
     * @param mainWriteOff 是否是主记录的核销
     */
    public void setMainWriteOff(Boolean mainWriteOff) {
        isMainWriteOff = mainWriteOff;
    }

    /**
     * 获取一个主键的列名
     * @return  某个主键的列名
     */
    public String getPrimaryColumn() {
        return primaryColumn;
    }

    /**
     * 设置一个主键的列名
     * @param primaryColumn 主键的列名
     */
    public void setPrimaryColumn(String primaryColumn) {
        this.primaryColumn = primaryColumn;
    }

    /**
     * 获取该对象核销的数量
     * @return 核销数量
     */
    public BigDecimal getWriteOffNumber() {
        return writeOffNumber;
    }

    /**
     * 设置该对象核销的数量
     * @param writeOffNumber 核销数量
     */
    public void setWriteOffNumber(BigDecimal writeOffNumber) {
        this.writeOffNumber = writeOffNumber;
    }

    /**
     * 获取非默认字段的辅助核销数量
     * @return 辅助核销数量
     */
    public Map<String, BigDecimal> getWriteOffValues() {
        return writeOffValues;
    }

    /**
     * 设置非默认字段的辅助核销数量
     * @param writeOffValues 辅助核销数量
     */
    public void setWriteOffValues(Map<String, BigDecimal> writeOffValues) {
        this.writeOffValues = writeOffValues;
    }

    /**
     * 是否反向
     * @return 反向状态
     */
    public boolean isInvert() {
        return isInvert;
    }

    /**
     * 是否全量核销
     * @return 核销状态
     */
    public Boolean getWhole() {
        return isWhole;
    }

    /**
     * 设置全量核销状态
     * @param whole 核销状态
     */
    public void setWhole(Boolean whole) {
        isWhole = whole;
    }

    /**
     * 本次执行核销的数量
     * @return 本次核销的数量
     */
    public BigDecimal getCurWriteOffNumber() {
        return curWriteOffNumber;
    }

    /**
     * 设置反向状态
     * @param isInvert 反向状态
     */
    public void setInvert(boolean isInvert) {
        this.isInvert = isInvert;
    }

    /**
     * 设置核销完成状态
     * @param wfComplete 核销完成状态
     */
    public void setWfComplete(boolean wfComplete) {
        this.wfComplete = wfComplete;
    }

    /**
     * 获取核销完成状态
     * @return 核销完成状态
     */
    public boolean isWfComplete() {
        return wfComplete;
    }

    /**
     * 获取主记录的分录id, 用于唯一指定某一条主记录
     * @return 分录id
     */
    public String getPrimaryColumnEObjId() {
        return primaryColumnEObjId;
    }

    /**
     * 设置主记录的分录id, 用于唯一指定某一条主记录
     * @param primaryColumnEObjId 分录id
     */
    public void setPrimaryColumnEObjId(String primaryColumnEObjId) {
        this.primaryColumnEObjId = primaryColumnEObjId;
    }

    /**
     * @return 核销对象是单据类型
     */
    public boolean isBillObj() {
        // True only when the key linked to the process is the bill's own "id", meaning the object
        // is the bill itself rather than an entry.
        return "id".equals(mainWFFieldIdKey);
    }

    /**
     * 本次核销数量是否不为0
     * @return 是否不为0
     */
    public boolean isCurWriteOffNotZero() {
        // compareTo is used so that values such as 0.00 also count as zero; equals would treat
        // them as different because of scale.
        return BigDecimal.ZERO.compareTo(curWriteOffNumber) != 0;
    }

    /**
     * 设置本次的核销数量
     * @param curWriteOffNumber 本次的核销数量
     */
    public void setCurWriteOffNumber(BigDecimal curWriteOffNumber) {
        this.curWriteOffNumber = curWriteOffNumber;
    }

    /**
     * 获取核销流程
     * @return 核销流程实体数据包
     */
    public DynamicObject getWfTypeEntity() {
        return wfTypeEntity;
    }

    /**
     * 设置核销流程
     * @param wfTypeEntity 核销流程实体数据包
     */
    public void setWfTypeEntity(DynamicObject wfTypeEntity) {
        this.wfTypeEntity = wfTypeEntity;
    }

    /**
     * 获取核销流程对象上设置的某个单据实体
     * @return  核销流程对象的绑定关系实体数据包
     */
    public DynamicObject getWfBillEntity() {
        return wfBillEntity;
    }

    /**
     * 获取核销流程绑定单据实体编码
     * @return 核销流程对象绑定单据的编码
     */
    public String getWFBillEntityName() {
        // Requires wfBillEntity and its writeoffbilltype reference to be non-null; the entity name
        // is that reference's number.
        return this.wfBillEntity.getDynamicObject("writeoffbilltype").getString("number");
    }

    /**
     * 获取核销流程绑定单据实体类型
     * @return 类型
     */
    public MainEntityType getWFBillEntityType() {
        return MetadataServiceHelper.getDataEntityType(this.getWFBillEntityName());
    }

    /**
     * 获取主键字段所在的实体类型(可能是分录也可能是单据)
     * @return 实体类型
     */
    public EntityType getMainFieldEntityType() {
        // The entity type is computed once and cached. Later changes to mainWFFieldIdKey or
        // wfBillEntity do not refresh it.
        if (mainFieldEntityType == null) {
            if ("id".equals(mainWFFieldIdKey)) {
                mainFieldEntityType = this.getWFBillEntityType();
            } else {
                MainEntityType wfBillEntityType = this.getWFBillEntityType();
                // For a key such as entryname.id, the first segment names the entity inside the
                // bill; the result is null if the bill has no entity of that name.
                EntityType entityType = wfBillEntityType.getAllEntities().get(mainWFFieldIdKey.split("\\.")[0]);
                mainFieldEntityType = entityType;
            }
        }
        return mainFieldEntityType;
    }

    /**
     * 获取核销流程绑定单据实体所包含的实体数据包
     * @return 实体数据包
     */
    public DynamicObject getWFBillEntityObj() {
        String wfBillEntityName = this.getWFBillEntityName();
        // Builds a new bos_entityobject data package in memory whose id and number are both set to
        // the bill entity's number.
        DynamicObject bosEntity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        bosEntity.set("id", wfBillEntityName);
        bosEntity.set("number", wfBillEntityName);
        return bosEntity;
    }

    /**
     * @return 是否单据主体可共享
     */
    public Boolean isMainShare() {
        return this.wfBillEntity.getBoolean("ismainshare");
    }

    /**
     * @param wfBillEntity 设置核销流程绑定的单据实体
     */
    public void setWfBillEntity(DynamicObject wfBillEntity) {
        this.wfBillEntity = wfBillEntity;
    }

    /**
     * 获取合单自动核销后的原始单据(逻辑单据)
     * @return 合单自动核销后的原始单据
     */
    public DynamicObject getMergeAutoBill() {
        return mergeAutoBill;
    }

    /**
     * 设置合单自动核销后的原始单据(逻辑单据)
     * @param mergeAutoBill 合单自动核销后的原始单据(逻辑单据)
     */
    public void setMergeAutoBill(DynamicObject mergeAutoBill) {
        this.mergeAutoBill = mergeAutoBill;
    }

    /**
     * 判断核销对象是否是普通对象, 如果不是是普通对象则返回false, 通常指定为分录/体
     * @return 核销对象是否是普通对象的判断
     */
    public boolean isPlainObj() {
        // The check is case-insensitive and requires writeOffObject to be set; callers such as
        // getValue and getWriteOffBill have no null guard.
        return "PlainObject".equalsIgnoreCase(writeOffObject.getDataEntityType().getName());
    }

    /**
     * 获取核销对象主键
     * @return 核销对象主键
     */
    @Deprecated
    public Object getWriteOffObjectPk() {
        return this.getPkValue();
    }

    /**
     * 获取和核销流程主键关联的字段的id, eg: 单据id和id, 分录属性和分录id, 自身id属性和分录id
     * @return 和核销流程主键关联的字段的id
     */
    public String getMainWFFieldIdKey() {
        return mainWFFieldIdKey;
    }

    /**
     * 设置和核销流程关联的字段的id, eg: 单据id和id, 分录属性和分录id, 自身id属性和分录id
     * @param mainWFFieldIdKey 和核销流程主键关联的字段的id
     */
    public void setMainWFFieldIdKey(String mainWFFieldIdKey) {
        this.mainWFFieldIdKey = mainWFFieldIdKey;
    }

    /**
     * 输出为字符串
     * @return 核销对象信息
     */
    @Override
    public String toString() {
        // Shows only the pk, matching the identity used by equals and hashCode.
        return "WriteOffObjectBase [" + this.getPkValue() + "]";
    }
}
