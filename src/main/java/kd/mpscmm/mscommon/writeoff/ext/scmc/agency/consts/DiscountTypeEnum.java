/*
 * Maps the discount-type codes "NULL", "A", "B" and "C" to constants that carry a localized
 * display name, and looks a constant up by its code.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.agency.consts;

public enum DiscountTypeEnum {
    /** 空 */
    NULL(new MultiLangEnumBridge("空","DiscountTypeEnum_0","scmc-im-common"), "NULL"),
    /** 折扣率 */
    DISRATE(new MultiLangEnumBridge("折扣率","DiscountTypeEnum_1","scmc-im-common"), "A"),
    /** 单位折扣 */
    UNITDIS(new MultiLangEnumBridge("单位折扣","DiscountTypeEnum_2","scmc-im-common"), "B"),
    /** 固定折扣额 */
    AMT(new MultiLangEnumBridge("固定折扣额","DiscountTypeEnum_3","scmc-im-common"), "C");

    /**
     * The bridge supplies the display text, and value is the stored code that get matches against.
     */
    private MultiLangEnumBridge bridge;
    private String value;
    DiscountTypeEnum(MultiLangEnumBridge bridge, String value){
        this.bridge = bridge;
        this.value = value;
    }
    /**
     * Asks the bridge for the text on every call; nothing is cached here.
     */
    public String getName() {
        return bridge.loadKDString();
    }
    public String getValue() {
        return this.value;
    }
    /**
     * Linear scan over all constants with an exact, case-sensitive match. get("NULL") returns the
     * NULL constant, while get(null) or an unknown code such as "a" returns a Java null, so
     * callers must check for null.
     */
    public static DiscountTypeEnum get(String value) {
        DiscountTypeEnum type = null;
        for(DiscountTypeEnum discountType : DiscountTypeEnum.values()) {
            if(discountType.getValue().equals(value)) {
                type = discountType;
                break;
            }
        }
        return type;
    }
}
