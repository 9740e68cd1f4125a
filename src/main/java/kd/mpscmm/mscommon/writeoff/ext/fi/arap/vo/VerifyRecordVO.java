/*
 * Plain mutable holder with a getter and setter for each field and no other logic. Values are
 * stored and returned as given: nothing is rounded, sign-checked or kept consistent, so the code
 * that fills the holder decides whether amount plus tax equals the total. Each side is identified
 * by a bill id and an entry id. Each side has its own quantity field, while the money fields are
 * shared by both sides.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap.vo;

import java.math.BigDecimal;

/**
 * 应收开票核销记录分录的回写参数：主单（应收单）与辅单（开票申请单）的单据、分录及本次核销的数量、金额、税额差异
 */
public class VerifyRecordVO {

    /**
     * 主单据id（应收单）
     */
    private Long mainId;

    /**
     * 主单据分录id
     */
    private Long mainEntryId;

    /**
     * 辅助单据id（开票申请单）
     */
    private Long asstId;

    /**
     * 辅助单据分录id
     */
    private Long asstEntryId;

    /**
     * 核销税额
     */
    private BigDecimal verifyTaxDiff;

    /**
     * 核销本位币税额
     */
    private BigDecimal verifyLocTaxDiff;

    /**
     * 核销金额
     */
    private BigDecimal verifyAmtDiff;

    /**
     * 核销本位币金额
     */
    private BigDecimal verifyLocAmtDiff;

    /**
     * 核销价税合计
     */
    private BigDecimal verifyPriceTaxDiff;

    /**
     * 核销本位币价税合计
     */
    private BigDecimal verifyLocPriceTaxDiff;

    /**
     * 主单据核销数量
     */
    private BigDecimal verifyMainQtyDiff;

    /**
     * 辅助单据核销数量
     */
    private BigDecimal verifyAsstQtyDiff;

    /**
     * Ids are boxed Long, so an unset id reads back as null, and unboxing it to long throws
     * NullPointerException.
     */
    public Long getMainId() {
        return mainId;
    }

    /**
     * Setters replace the field outright and return nothing, so calls cannot be chained.
     */
    public void setMainId(Long mainId) {
        this.mainId = mainId;
    }

    public Long getMainEntryId() {
        return mainEntryId;
    }

    public void setMainEntryId(Long mainEntryId) {
        this.mainEntryId = mainEntryId;
    }

    public Long getAsstId() {
        return asstId;
    }

    public void setAsstId(Long asstId) {
        this.asstId = asstId;
    }

    public Long getAsstEntryId() {
        return asstEntryId;
    }

    public void setAsstEntryId(Long asstEntryId) {
        this.asstEntryId = asstEntryId;
    }

    /**
     * The difference fields also default to null rather than zero until a setter is called.
     */
    public BigDecimal getVerifyTaxDiff() {
        return verifyTaxDiff;
    }

    public void setVerifyTaxDiff(BigDecimal verifyTaxDiff) {
        this.verifyTaxDiff = verifyTaxDiff;
    }

    public BigDecimal getVerifyLocTaxDiff() {
        return verifyLocTaxDiff;
    }

    public void setVerifyLocTaxDiff(BigDecimal verifyLocTaxDiff) {
        this.verifyLocTaxDiff = verifyLocTaxDiff;
    }

    /**
     * Local-currency fields are independent of their transaction-currency pair; no conversion
     * happens here.
     */
    public BigDecimal getVerifyAmtDiff() {
        return verifyAmtDiff;
    }

    public void setVerifyAmtDiff(BigDecimal verifyAmtDiff) {
        this.verifyAmtDiff = verifyAmtDiff;
    }

    public BigDecimal getVerifyLocAmtDiff() {
        return verifyLocAmtDiff;
    }

    public void setVerifyLocAmtDiff(BigDecimal verifyLocAmtDiff) {
        this.verifyLocAmtDiff = verifyLocAmtDiff;
    }

    public BigDecimal getVerifyPriceTaxDiff() {
        return verifyPriceTaxDiff;
    }

    public void setVerifyPriceTaxDiff(BigDecimal verifyPriceTaxDiff) {
        this.verifyPriceTaxDiff = verifyPriceTaxDiff;
    }

    public BigDecimal getVerifyLocPriceTaxDiff() {
        return verifyLocPriceTaxDiff;
    }

    public void setVerifyLocPriceTaxDiff(BigDecimal verifyLocPriceTaxDiff) {
        this.verifyLocPriceTaxDiff = verifyLocPriceTaxDiff;
    }

    public BigDecimal getVerifyMainQtyDiff() {
        return verifyMainQtyDiff;
    }

    public void setVerifyMainQtyDiff(BigDecimal verifyMainQtyDiff) {
        this.verifyMainQtyDiff = verifyMainQtyDiff;
    }

    public BigDecimal getVerifyAsstQtyDiff() {
        return verifyAsstQtyDiff;
    }

    public void setVerifyAsstQtyDiff(BigDecimal verifyAsstQtyDiff) {
        this.verifyAsstQtyDiff = verifyAsstQtyDiff;
    }
}
