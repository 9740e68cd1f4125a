/*
 * Holds the fixed write-off category ids that the write-off code compares against stored write-off
 * type references. Names with the same prefix form families (HXLB_, PPGZ_, HXFA_), and a few pairs
 * are linked by nearby values, such as a base id and the same id plus one or two. Some names share
 * one value, for example HXLB_OM_OUT and HXLB_OM_IN, so code cannot tell those two apart by id.
 * All values are boxed Long objects, so comparisons must use equals or longValue; outside the
 * small Long cache range, == compares references, not values.
 */
package kd.mpscmm.mscommon.writeoff.common.consts;

/**
 * 核销类型标识
 */
public class WriteOffTypeIdConst {

    /**
     * Write-off type for the om_purin collection summary; its value is distinct from the pom_purin
     * ids below.
     */
    public final static Long HXLB_OS_PURIN = 1450063878372197376L;  //om_purin归集汇总核销

    /**
     * Sales outbound summary write-off, covering returns; HXLB_SALE_AR_REVCFMBILL further down is
     * this value plus two and is a separate id.
     */
    public final static Long HXLB_SALE = 1363792412954068992L;   //销售出库汇总核销(含退货)
    /**
     * Purchase inbound summary write-off, covering red entries; HXLB_PUR_AP_FINAPBILL further down
     * is this value plus two, so the two ids never compare equal.
     */
    public final static Long HXLB_PUR = 1363765058710014976L; //采购入库汇总核销(含红字)
    /**
     * Has the same value as HXLB_OM_PUR, so a record typed with one also matches a check against
     * the other.
     */
    public final static Long HXLB_PUR_OMIN = 1467407200111652864L; //pom_purin
    /**
     * A pom_purin return write-off type; its matching-relation id is the PPGZ_ constant on the
     * next line.
     */
    public final static Long HXLB_PUR_OMRETURN = 1976781321162224640L; //pom_purin
    /**
     * PPGZ_ counterpart of HXLB_PUR_OMRETURN, used for the pom_purin matching relation rather than
     * as a write-off category.
     */
    public final static Long PPGZ_PUR_OMRETURN = 1976791987084358656L; //pom_purin匹配关系

    /**
     * Shares its value with HXLB_PUR_OM_RED, so either name identifies the same write-off type.
     */
    public final static Long HXLB_PUR_OMREDBLUE = 1997370476992660480L; //pom_purin实付与退票核销[包含正票核销]


    //pom_purin实付与发票核销
    public final static Long PPGZ_PUR_OMSUPPLILER = 1982038404585504768L;
    /**
     * HXFA_ id paired with the PPGZ_PUR_OMSUPPLILER id declared just above it for the same
     * pom_purin payment and invoice scenario.
     */
    public final static Long HXFA_PUR_OMSUPPLILER = 2012270095014861824L;

    //采购退料核销
    public final static Long HXLB_PUR_RED_FLUSH = 1363768884041091072L;   //采购退料核销
    //供应商应付单与供应商发票的核销
    public final static Long HXLB_INVOICE_RED_FLUSH = 1363784324112976896L;  //供应商应付单与供应商发票的核销
    //收料退料核销
    public final static Long HXLB_PURRECEIVE = 1363787933403842560L;  //收料退料核销
    ;
    //收料退料核销
    public final static Long HXLB_PURRECEIVE_RED_FLUSH = 1363782500303768576L;  //收料退料核销
    //成品进仓核销
    public final static Long HXLB_PRODUCT_OM = 1370998081985711104L;
    //成品进仓退料核销
    public final static Long HXLB_PRODUCT_OM_RED = 1371000775752288256L;
    /**
     * Same value as HXLB_PUR_OMREDBLUE, so code that switches on either constant handles both
     * names.
     */
    public final static Long HXLB_PUR_OM_RED = 1997370476992660480L;
    // 简单生产领料退料核销
    public final static Long HXLB_SIMPLE_OM_RED = 1370991072632637440L;
    // 简单生产领料核销
    public final static Long HXLB_SIMPLE_OM = 1370968926363585536L;
    // 销售出库退料核销
    public final static Long HXLB_OUT_RED_FLUSH = 1363799584391826432L;
    //捆绑销售出库核销
    public final static Long HXLB_REVCF_RED_FLUSH = 1363801148019969024L;

    // 领料单与成本结算的核销
    public final static Long HXLB_OM_PUR = 1467407200111652864L;
    // 退料单与成本结算的核销
    public final static Long HXLB_OM_OUT = 1043280728797747200L;

    //预测单-需求单

    public final static Long HXLB_REC_PLAN = 1387751999499404288L;
    // 需求单与资源需求单核销
    public final static Long HXLB_ORDER_PLAN = 1284773044778186752L;
    // 委托代销发货核销
    public final static Long HXLB_WTDX_SALES = 1112085633012131840L;
    // 委托代销发货退货核销
    public final static Long HXLB_WTDX_SALES_RETURN = 1114397901888449536L;
    // 采购核销子-退货做负的核销方案（包含红字）
    public final static Long HXLB_OM_IN = 1043280728797747200L;
    // 开票数量核销
    public final static Long HXLB_AP_BUSBILL_QTY = 1399982985108795392L;
    // 开票金额核销
    public final static Long HXLB_AP_BUSBILL_AMOUNT = 1402878481745856512L;
    // 收款核销（应收数量）
    public final static Long HXLB_AR_BUSBILL_QTY = 1403501182361552896L;
    // 收款核销（应收金额）
    public final static Long HXLB_AR_BUSBILL_AMOUNT = 1403592585204746240L;


    /**
     * 采购入库汇总-应付
     */
    public static final Long HXLB_PUR_AP_FINAPBILL = 1363765058710014978L;
    /**
     * 销售出库汇总-应收
     */
    public static final Long HXLB_SALE_AR_REVCFMBILL = 1363792412954068994L;

    /**
     * Equal to HXLB_REVCF_RED_FLUSH plus one; a separate id for the bundled-sale flush against
     * revenue confirmation.
     */
    public static final Long HXLB_REVCF_FLUSH_REVCFM = 1363801148019969025L;
    /**
     * Equal to HXLB_REVCF_RED_FLUSH plus two; the red-entry variant of the id on the previous
     * line.
     */
    public static final Long HXLB_REVCF_FLUSH_REVCFM_RED = 1363801148019969026L;
    /**
     * A separate id from HXLB_REC_PLAN despite the shared leading digits; code checking one does
     * not match the other.
     */
    public static final Long HXLB_REC_PLAN_CONTRACT = 1387751999507792896L;

    /**
     * 核销流程类型 发票与应付单核销方案（无退货流程）
     */
    public static final Long HXLB_INVOICE_AP_FINAPBILL = 1363784324121365504L;

    /**
     *核销流程类型 发票与应付单核销方案（含退货）
     */
    public static final Long HXLB_INVOICE_RED_AP_FINAPBILL = 1363784324121365505L;
    /**
     * 采购收料汇总-应付
     */
    public static final Long HXLB_PURRECEIVE_AP_FINAPBILL = 1363787933445785601L;
    /**
     * 成品进仓汇总-应付
     */
    public static final Long PRODUCT_OM_AP_FINAPBILL = 1370998081994099713L;
    /**
     * 简单生产领料-应付
     */
    public static final Long SIMPLE_OM_AP_FINAPBILL = 1370968926371974145L;
    /**
     * 领料单-应付
     */
    public static final Long OM_AP_FINAPBILL = 1467407200153595905L;

    //退货匹配关系 源单入库汇总与红字入库 退货
    public static final Long PPGZ_INRED_BOTP_MATCH = 1363819749934368768L;
    //采购入库单与入库汇总 出单
    public static final Long PPGZ_PUR_BOTP_MATCH = 1363816214496806912L;

    //收料通知单与入库汇总 入单
    public static final Long PPGZ_RECEIVE_BOTP_MATCH = 1363822507009771520L;
    //收料汇总与入库汇总 入单
    public static final Long PPGZ_RECEIVERED_BOTP_MATCH = 1363825098527607808L;
    //成品成本结算与入库汇总 入单
    public static final Long PPGZ_PRODUCT_BOTP_MATCH = 1371061906986502144L;
    //成品退料入库汇总与成品入库汇总 退货关系
    public static final Long PPGZ_PRODUCTRED_BOTP_MATCH = 1371073614605978624L;
    //销售出库汇总与销售发票 入单
    public static final Long PPGZ_SALE_BOTP_MATCH = 1363833805374228480L;
    //销售退货汇总与销售出库 出单
    public static final Long PPGZ_OUTRED_BOTP_MATCH = 1363847643557530624L;
    //简单领料与领料汇总 入单
    public static final Long PPGZ_SIMPLE_OM_BOTP_MATCH = 1371016002946467840L;
    //简单退料与退料汇总 入单
    public static final Long PPGZ_SIMPLE_OM_RED_BOTP_MATCH = 1371053172457474048L;
    //作业成本结算与领料汇总 入单
    public static final Long PPGZ_PUR_OMIN_BOTP_MATCH = 1467433359885064192L;

    //核销单构建插件匹配
    public static final Long PPGZ_EST_SHARE_PLUGIN_MATCH = 1762549650759358464L;
    /**
     * Actual-cost counterpart of PPGZ_EST_SHARE_PLUGIN_MATCH, for the plugin-based matching used
     * when building write-off records.
     */
    public static final Long PPGZ_ACT_SHARE_PLUGIN_MATCH = 1762550052330413056L;

    //实际费用核销
    public static final Long HXLB_ACTUALFEE_SHARE = 1560135649820937216L;
    //预估费用核销
    public static final Long HXLB_ESTFEE_SHARE = 1543570053495091200L;
    //销售费用核销
    public static final Long HXLB_SALFEE_SHARE = 1737085165261417472L;

    //无码齐套-上阶无码欠料齐套
    public static final Long HXLB_WMQY_SDPP = 1509999024072177664L;
    //无码齐套-上阶无码欠料齐套
    public static final Long HXLB_WMQY_SDPP_SDP = 1910107959640217600L;
    //无码齐套-下阶无码欠料齐套
    public static final Long HXLB_WMQY_LDPP = 1510000409358514176L;
    //有码齐套核销
    public static final Long HXLB_SCQY = 1510001457808808960L;
    //BOTP匹配关系
    public static final Long HXLB_AR_SAL_BOTP = 1682538187484133376L;
    /**
     * PPGZ_ matching-relation id paired with HXLB_AR_SAL_BOTP on the previous line; the two values
     * differ.
     */
    public static final Long PPGZ_AR_SAL_BOTP = 1682628186049181696L;
    //核销子数量
    public static final Long HXLB_AR_ORIGINAL_QTY_BOTP = 1693748335779055616L;
    //核销子金额
    public static final Long HXLB_AR_ORIGINAL_AMT_BOTP = 1693749472343164928L;
    //核销子数量
    public static final Long PPGZ_AR_ORIGINAL_QTY_BOTP = 1693752659301050368L;
    //核销子金额
    public static final Long PPGZ_AR_ORIGINAL_AMT_BOTP = 1693752186385008640L;

    //增票核销发票-应付
    public static final Long HXLB_ZPHX_XXFP = 1678334080959432704L;

    //pom_purin实付与成本结算的核销方案增量核销
    public final static Long HXLB_PUR_OMOUTREDBLUE = 1467392433468829696L;

}
