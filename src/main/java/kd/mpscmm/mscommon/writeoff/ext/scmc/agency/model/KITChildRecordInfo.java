/*
 * Serializable holder that links one kit child entry of an order, identified together with its
 * parent entry, to one sales outbound bill entry. It carries the quantities in the entry unit and
 * in the base unit, with each unit's precision alongside, plus the still-unverified part of each
 * and an all-verified flag. Apart from isAllWf, the accessors only read or write fields, so every
 * value is null until something sets it. A maintainer adding fields should keep them serializable
 * types, or serialization of an instance fails.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.agency.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 套件子项核销记录信息：套件子项分录对应的销售出库单分录信息
 */
public class KITChildRecordInfo implements Serializable {

    /**
     * Fixed serialization version; changing it stops instances written under the old value from
     * being read back.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 订单子项分录id
     */
    private Long orderentryid;

    /**
     * 订单父项分录id
     */
    private Long orderpid;

    /**
     * 记账日期
     */
    private Date bookdate;

    /**
     * 销售出库单编号
     */
    private String billno;

    /**
     * 销售出库单id
     */
    private Long billid;

    /**
     * 销售出库单分录id
     */
    private Long entryid;

    /**
     * 数量
     */
    private BigDecimal qty;

    /**
     * 基本数量
     */
    private BigDecimal baseqty;

    /**
     * 未核销数量
     */
    private BigDecimal unverifyqty;

    /**
     * 未核销基本数量
     */
    private BigDecimal unverifybaseqty;

    /**
     * 金额
     */
    private BigDecimal amount;

    /**
     * 物料
     */
    private Long material;

    /**
     * 计量单位
     */
    private Long unit;

    /**
     * 计量单位精度
     */
    private Integer unitprecision;

    /**
     * 基本单位
     */
    private Long baseunit;

    /**
     * 基本单位精度
     */
    private Integer baseunitprecision;

    /**
     * 是否已全部核销
     */
    private Boolean allWf;

    public Long getOrderentryid() {
        return orderentryid;
    }

    public void setOrderentryid(Long orderentryid) {
        this.orderentryid = orderentryid;
    }

    public Long getOrderpid() {
        return orderpid;
    }

    public void setOrderpid(Long orderpid) {
        this.orderpid = orderpid;
    }

    public Date getBookdate() {
        return bookdate;
    }

    public void setBookdate(Date bookdate) {
        this.bookdate = bookdate;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public Long getBillid() {
        return billid;
    }

    public void setBillid(Long billid) {
        this.billid = billid;
    }

    public Long getEntryid() {
        return entryid;
    }

    public void setEntryid(Long entryid) {
        this.entryid = entryid;
    }

    public BigDecimal getQty() {
        return qty;
    }

    /**
     * No setter validates or rounds its argument, so rounding to unitprecision or
     * baseunitprecision, and keeping an unverified amount within its total, is left to the caller.
     */
    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getBaseqty() {
        return baseqty;
    }

    public void setBaseqty(BigDecimal baseqty) {
        this.baseqty = baseqty;
    }

    public BigDecimal getUnverifyqty() {
        return unverifyqty;
    }

    public void setUnverifyqty(BigDecimal unverifyqty) {
        this.unverifyqty = unverifyqty;
    }

    public BigDecimal getUnverifybaseqty() {
        return unverifybaseqty;
    }

    public void setUnverifybaseqty(BigDecimal unverifybaseqty) {
        this.unverifybaseqty = unverifybaseqty;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Long getMaterial() {
        return material;
    }

    public void setMaterial(Long material) {
        this.material = material;
    }

    public Long getUnit() {
        return unit;
    }

    public void setUnit(Long unit) {
        this.unit = unit;
    }

    /**
     * The precisions are boxed Integer values, so a caller that unboxes one it never set gets a
     * NullPointerException.
     */
    public Integer getUnitprecision() {
        return unitprecision;
    }

    public void setUnitprecision(Integer unitprecision) {
        this.unitprecision = unitprecision;
    }

    public Long getBaseunit() {
        return baseunit;
    }

    public void setBaseunit(Long baseunit) {
        this.baseunit = baseunit;
    }

    public Integer getBaseunitprecision() {
        return baseunitprecision;
    }

    public void setBaseunitprecision(Integer baseunitprecision) {
        this.baseunitprecision = baseunitprecision;
    }

    /**
     * Returns a primitive, so an unset flag counts as false instead of failing on unboxing.
     */
    public boolean isAllWf() {
        return Boolean.TRUE.equals(allWf);
    }

    /**
     * Accepts null, which isAllWf then reports as false.
     */
    public void setAllWf(Boolean allWf) {
        this.allWf = allWf;
    }
}
