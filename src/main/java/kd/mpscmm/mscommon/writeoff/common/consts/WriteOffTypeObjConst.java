package kd.mpscmm.mscommon.writeoff.common.consts;

/**
 * 按流程核销（反写计划）的预置核销类型
 * <p>
 * 取值为 WriteOffTypeIdConst 中对应的核销类型标识
 */
public class WriteOffTypeObjConst {

    /** 采购入库单：采购入库汇总核销(含红字) */
    public static final Long WFTYPE_PURIN = WriteOffTypeIdConst.HXLB_PUR;

    /** 采购退料出库单：采购退料核销 */
    public static final Long WFTYPE_PURIN_REDBACK = WriteOffTypeIdConst.HXLB_PUR_RED_FLUSH;

    /** 采购收货单：收料核销 */
    public static final Long WFTYPE_PURRECIVE = WriteOffTypeIdConst.HXLB_PURRECEIVE;

    /** 采购收货退料：收料退料核销 */
    public static final Long WFTYPE_PURRECIVE_REDBACK = WriteOffTypeIdConst.HXLB_PURRECEIVE_RED_FLUSH;

    /** 应付红冲：供应商应付单与供应商发票的核销 */
    public static final Long WFTYPE_AP_REDBACK = WriteOffTypeIdConst.HXLB_INVOICE_RED_FLUSH;

    /** 销售出库单：销售出库汇总核销(含退货) */
    public static final Long WFTYPE_SALOUT = WriteOffTypeIdConst.HXLB_SALE;

    /** 销售出库退货：销售出库退料核销 */
    public static final Long WFTYPE_SALOUT_REDBACK = WriteOffTypeIdConst.HXLB_OUT_RED_FLUSH;

    /** 收入确认单红冲 */
    public static final Long WFTYPE_REVCFM_REDBACK = WriteOffTypeIdConst.HXLB_REVCF_RED_FLUSH;

    /** 成品进仓核销 */
    public static final Long WFTYPE_OMCMPLIN = WriteOffTypeIdConst.HXLB_PRODUCT_OM;

    /** 成品进仓退料核销 */
    public static final Long WFTYPE_OMCMPLIN_REDVACK = WriteOffTypeIdConst.HXLB_PRODUCT_OM_RED;

    /** 简单生产领料退料核销 */
    public static final Long HXLB_SIMPLE_OM_RED = WriteOffTypeIdConst.HXLB_SIMPLE_OM_RED;
}
