/*
 * Wraps a WriteOffObjectBase, which holds the object's amounts and values, and adds the type
 * config, bill config and main column used by the write-off engine. Most accessors delegate to the
 * base. The type, bill-config and primary-column setters also push derived data into the base
 * (entity objects, the invert rule, primary column keys), so they must run before the base is
 * read. Equality uses the base's primary key, the type config id and the bill alias. clone gives a
 * copy with its own base and a rebuilt values map.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WFFieldInfo;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffColumnConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

public class WriteOffObject implements Cloneable {

    /**
     * Created per instance; clone replaces it with the base's own clone, so a copy never shares
     * this reference.
     */
    private WriteOffObjectBase writeOffObjectBase = new WriteOffObjectBase();

    private WriteOffTypeConfig typeConfig;

    private WriteOffBillConfig writeOffBillConfig;

    private WFFieldInfo mainColumn;

    @Override
    public WriteOffObject clone() {
        try {
            // super.clone copies field references, so typeConfig, writeOffBillConfig and
            // mainColumn stay shared between the original and the copy.
            WriteOffObject writeOffObject = (WriteOffObject) super.clone();
            writeOffObject.writeOffObjectBase = writeOffObjectBase.clone();
            // The values map is rebuilt through a fastjson serialise-and-parse round trip, so the
            // copy ends up with a new map object.
            String valuesMapStr = JSON.toJSONString(writeOffObject.getWriteOffValues());
            // After parsing, whole numbers come back as Integer; for example 5 becomes Integer 5,
            // which the loop turns into BigDecimal 5 to match the declared value type.
            Map<String, BigDecimal> valuesMap = (Map) JSON.parse(valuesMapStr);
            for (Map.Entry<String, BigDecimal> entry : valuesMap.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof Integer) {
                    BigDecimal bigDecimal = BigDecimal.valueOf(((Integer)value).intValue());
                    entry.setValue(bigDecimal);
                }
            }
            // Set on the copy's base only, so the original object's values map is left as it was.
            writeOffObject.getWriteOffObjectBase().setWriteOffValues(valuesMap);
            return writeOffObject;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WriteOffObject)) {
            return false;
        }
        WriteOffObject that = (WriteOffObject) o;
        // typeConfig and writeOffBillConfig must be set before comparing, because both are
        // dereferenced here. Objects with the same primary key but a different type id or bill
        // alias count as different.
        return Objects.equals(this.getWriteOffObjectPk(), that.getWriteOffObjectPk())
                && Objects.equals(this.typeConfig.getId(), that.typeConfig.getId())
                && Objects.equals(this.writeOffBillConfig.getBillAlias(), that.writeOffBillConfig.getBillAlias());
    }

    @Override
    public int hashCode() {
        // Hashes the same three values that equals compares, so equal objects get equal hashes.
        return Objects.hash(writeOffObjectBase.getPkValue(), typeConfig.getId(), writeOffBillConfig.getBillAlias());
    }

    public Object getValue(String key) {
        return writeOffObjectBase.getValue(key);
    }

    public Object getWriteOffObjectPk() {
        return writeOffObjectBase.getPkValue();
    }

    public Object getWriteOffBillPk() {
        return writeOffObjectBase.getWriteOffBillPk();
    }

    public String getWriteOffBillEntityName() {
        // Needs the bill config to be set already, or this throws.
        return this.getWriteOffBillConfig().getBillType();
    }

    public void setWriteOffObject(DynamicObject writeOffObject) {
        writeOffObjectBase.setWriteOffObject(writeOffObject);
    }

    public void setMainWriteOff(Boolean mainWriteOff) {
        writeOffObjectBase.setMainWriteOff(mainWriteOff);
    }

    /**
     * 总核销金额
     */
    public BigDecimal getWriteOffNumber() {
        return writeOffObjectBase.getWriteOffNumber();
    }

    public void setWriteOffNumber(BigDecimal writeOffNumber) {
        writeOffObjectBase.setWriteOffNumber(writeOffNumber);
    }

    public Map<String, BigDecimal> getWriteOffValues() {
        return writeOffObjectBase.getWriteOffValues();
    }

    public void setWriteOffValues(Map<String, BigDecimal> writeOffValues) {
        writeOffObjectBase.setWriteOffValues(writeOffValues);
    }

    public WriteOffTypeConfig getTypeConfig() {
        return typeConfig;
    }

    public void setTypeConfig(WriteOffTypeConfig typeConfig) {
        // typeConfig must be non-null, since its obj is read before the field is assigned.
        this.writeOffObjectBase.setWfTypeEntity(typeConfig.getObj());
        this.typeConfig = typeConfig;
    }

    public WriteOffBillConfig getWriteOffBillConfig() {
        return writeOffBillConfig;
    }

    public void setWriteOffBillConfig(WriteOffBillConfig writeOffBillConfig) {
        this.writeOffBillConfig = writeOffBillConfig;
        // 获取bill obj
        writeOffObjectBase.setWfBillEntity(writeOffBillConfig.getObj());
        // When the bill config has no column config, the base keeps whatever invert setting it
        // already had.
        WriteOffColumnConfig config = writeOffBillConfig.getWriteOffColumnConfig();
        if (config != null) {
            writeOffObjectBase.setInvert(writeOffBillConfig.getWriteOffColumnConfig().getCalculationRule());
        }
    }

    public boolean isWfComplete() {
        return writeOffObjectBase.isWfComplete();
    }

    public boolean isBillObj() {
        return writeOffObjectBase.isBillObj();
    }

    public boolean isCurWriteOffZero() {
        // compareTo ignores scale, so a current amount of 0.00 also counts as zero.
        return BigDecimal.ZERO.compareTo(writeOffObjectBase.getCurWriteOffNumber()) == 0;
    }

    public boolean isWfNumZero() {
        // Like isCurWriteOffZero, this treats 0.000 as zero; a null total would throw.
        return BigDecimal.ZERO.compareTo(writeOffObjectBase.getWriteOffNumber()) == 0;
    }

    public void setCurWriteOffNumber(BigDecimal curWriteOffNumber) {
        writeOffObjectBase.setCurWriteOffNumber(curWriteOffNumber);
    }

    public WriteOffObjectBase getWriteOffObjectBase() {
        return writeOffObjectBase;
    }

    /**
     * 源单被整单核销情况赋值
     */
    public void setWhole(Boolean whole) {
        writeOffObjectBase.setWhole(whole);
    }

    public void setPrimaryColumn(WFFieldInfo mainColumn) {
        // Keeps the column and copies its calc field id name, write-off field key and id into the
        // base. The id is stored as a string.
        this.mainColumn = mainColumn;
        writeOffObjectBase.setMainWFFieldIdKey(mainColumn.getWfCalcFieldIdName());
        writeOffObjectBase.setPrimaryColumn(mainColumn.getWriteOffFieldKey());
        writeOffObjectBase.setPrimaryColumnEObjId(String.valueOf(mainColumn.getId()));
    }

    public WFFieldInfo getMainColumn() {
        return mainColumn;
    }
}
