/*
 * Describes one write-back pair for AgencyWriteOffHelper. The field keys locate the table and the
 * unit objects, the database columns go into the update text, and the formula type's operator
 * decides how the value is combined with what the column holds. Instances cannot change once
 * built.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper;

/**
 * 回写字段：单据分录上按核销数量回写的数量字段及其基本数量字段。
 */
public class FieldWriteBackEntity {

    /** 数量字段标识 */
    private final String field;
    /** 数量字段的数据库列 */
    private final String dbField;
    /** 数量字段的计量单位字段标识 */
    private final String unitField;
    /** 基本数量字段标识 */
    private final String baseField;
    /** 基本数量字段的数据库列 */
    private final String baseDbField;
    /** 基本单位字段标识 */
    private final String baseUnitField;
    /** 回写公式 */
    private final FormulaTypeEnum formulaType;

    /**
     * Arguments are stored as given with no checks; an unknown quantity or base field key raises
     * KDBizException only when the update statements are built.
     */
    public FieldWriteBackEntity(String field, String dbField, String unitField, String baseField,
            String baseDbField, String baseUnitField, FormulaTypeEnum formulaType) {
        this.field = field;
        this.dbField = dbField;
        this.unitField = unitField;
        this.baseField = baseField;
        this.baseDbField = baseDbField;
        this.baseUnitField = baseUnitField;
        this.formulaType = formulaType;
    }

    public String getField() {
        return field;
    }

    public String getDbField() {
        return dbField;
    }

    public String getUnitField() {
        return unitField;
    }

    public String getBaseField() {
        return baseField;
    }

    public String getBaseDbField() {
        return baseDbField;
    }

    public String getBaseUnitField() {
        return baseUnitField;
    }

    public FormulaTypeEnum getFormulaType() {
        return formulaType;
    }
}
