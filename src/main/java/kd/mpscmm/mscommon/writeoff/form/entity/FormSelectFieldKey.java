package kd.mpscmm.mscommon.writeoff.form.entity;

import kd.mpscmm.mscommon.writeoff.common.consts.PropertyDataType;

/**
 * <p>
 * 表单上字段选择（取值字段、维度字段）的相关标识
 * </p>
 * 字段名称字段点击后打开单据的字段树，选择结果写回：
 * <ul>
 * <li>字段名称字段：字段名称</li>
 * <li>字段标识字段：字段标识</li>
 * </ul>
 *
 */
public class FormSelectFieldKey {

    /**
     * 单据别名字段标识（取字段所属单据）
     */
    private final String wfBillAliasKey;

    /**
     * 字段名称所在分录标识
     */
    private final String entryKey;

    /**
     * 字段名称字段标识
     */
    private final String fieldName;

    /**
     * 字段标识字段标识
     */
    private final String fieldKey;

    /**
     * 可选字段的数据类型，为空时不限类型
     */
    private final PropertyDataType[] filterDataProp;

    /**
     * 单据别名字段所在分录标识，为空时按当前行（或表头）取单据别名
     */
    private String billAliasEntryKey;

    /**
     * 是否以含主键的字段树选择（可选分录主键）
     */
    private boolean showId;

    private FormSelectFieldKey(String wfBillAliasKey, String entryKey, String fieldName, String fieldKey,
        PropertyDataType... filterDataProp) {
        this.wfBillAliasKey = wfBillAliasKey;
        this.entryKey = entryKey;
        this.fieldName = fieldName;
        this.fieldKey = fieldKey;
        this.filterDataProp = filterDataProp;
    }

    /**
     * 构建字段选择信息，可选任意类型字段
     *
     * @param wfBillAliasKey 单据别名字段标识
     * @param entryKey 分录标识
     * @param fieldName 字段名称字段标识
     * @param fieldKey 字段标识字段标识
     * @return 字段选择信息
     */
    public static FormSelectFieldKey build(String wfBillAliasKey, String entryKey, String fieldName,
        String fieldKey) {
        return new FormSelectFieldKey(wfBillAliasKey, entryKey, fieldName, fieldKey);
    }

    /**
     * 构建字段选择信息，只可选复选框字段
     *
     * @param wfBillAliasKey 单据别名字段标识
     * @param entryKey 分录标识
     * @param fieldName 字段名称字段标识
     * @param fieldKey 字段标识字段标识
     * @return 字段选择信息
     */
    public static FormSelectFieldKey buildBoolean(String wfBillAliasKey, String entryKey, String fieldName,
        String fieldKey) {
        return new FormSelectFieldKey(wfBillAliasKey, entryKey, fieldName, fieldKey, PropertyDataType.BOOLEAN);
    }

    /**
     * 构建字段选择信息，只可选数量、金额字段
     *
     * @param wfBillAliasKey 单据别名字段标识
     * @param entryKey 分录标识
     * @param fieldName 字段名称字段标识
     * @param fieldKey 字段标识字段标识
     * @return 字段选择信息
     */
    public static FormSelectFieldKey buildQuantity(String wfBillAliasKey, String entryKey, String fieldName,
        String fieldKey) {
        return new FormSelectFieldKey(wfBillAliasKey, entryKey, fieldName, fieldKey, PropertyDataType.QTY,
            PropertyDataType.AMOUNT);
    }

    /**
     * 以含主键的字段树选择字段
     *
     * @return 当前字段选择信息
     */
    public FormSelectFieldKey showId() {
        this.showId = true;
        return this;
    }

    public boolean isShowId() {
        return showId;
    }

    public String getWfBillAliasKey() {
        return wfBillAliasKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public PropertyDataType[] getFilterDataProp() {
        return filterDataProp;
    }

    public String getBillAliasEntryKey() {
        return billAliasEntryKey;
    }

    /**
     * 单据别名字段不在字段选择所在分录时（如子分录取父分录的单据别名），指定单据别名所在分录
     *
     * @param billAliasEntryKey 单据别名字段所在分录标识
     */
    public void setBillAliasEntryKey(String billAliasEntryKey) {
        this.billAliasEntryKey = billAliasEntryKey;
    }
}
