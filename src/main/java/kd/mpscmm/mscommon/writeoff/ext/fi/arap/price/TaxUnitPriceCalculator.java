/*
 * Works out line totals when the unit price already includes tax. Quantity times price, less a
 * discount, gives the tax-inclusive total; tax is backed out of that total and the net amount is
 * the remainder. calculate() fills the result fields that the getters read, so the getters return
 * null until it has run.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 含税单价计算（价内税）：价税合计 = 数量 * 含税单价 - 折扣额，税额 = 价税合计 / (1 + 税率) * 税率 + 税额调整，金额 = 价税合计 - 税额
 */
public class TaxUnitPriceCalculator implements IPriceCalculate {

	private final BigDecimal qty;

	private final BigDecimal taxUnitPrice;

	/**
	 * 税率(%)
	 */
	private final BigDecimal taxRate;

	private final String discountMode;

	/**
	 * 折扣率(%)，折扣方式为折扣率时使用
	 */
	private final BigDecimal discountRate;

	/**
	 * 金额精度
	 */
	private final int scale;

	/**
	 * 税额调整：手工调整的税额差，计入税额，价税合计不变
	 */
	private final BigDecimal taxAdjust;

	/**
	 * 折扣额（含税），折扣方式为折扣额时使用
	 */
	private final BigDecimal discountAmount;

	private BigDecimal tax;

	private BigDecimal discountamount;

	private BigDecimal amount;

	private BigDecimal pricetaxtotal;

	public TaxUnitPriceCalculator(BigDecimal qty, BigDecimal taxUnitPrice, BigDecimal taxRate, String discountMode,
			BigDecimal discountRate, int scale, BigDecimal taxAdjust, BigDecimal discountAmount) {
		// Null inputs become zero, so missing values give zero totals rather than an exception;
		// discountMode may stay null.
		this.qty = nullToZero(qty);
		this.taxUnitPrice = nullToZero(taxUnitPrice);
		this.taxRate = nullToZero(taxRate);
		this.discountMode = discountMode;
		this.discountRate = nullToZero(discountRate);
		this.scale = scale;
		this.taxAdjust = nullToZero(taxAdjust);
		this.discountAmount = nullToZero(discountAmount);
	}

	@Override
	public void calculate() {
		BigDecimal grossTotal = qty.multiply(taxUnitPrice);
		// A null or unknown mode takes the last branch, which means no discount.
		if (DISCOUNT_PERCENT.equals(discountMode)) {
			discountamount = grossTotal.multiply(discountRate).divide(BigDecimal.valueOf(100), scale, RoundingMode.HALF_UP);
		} else if (DISCOUNT_TOTAL.equals(discountMode)) {
			discountamount = discountAmount.setScale(scale, RoundingMode.HALF_UP);
		} else {
			discountamount = BigDecimal.ZERO.setScale(scale);
		}
		pricetaxtotal = grossTotal.subtract(discountamount).setScale(scale, RoundingMode.HALF_UP);
		BigDecimal rate = taxRate.divide(BigDecimal.valueOf(100));
		// Example with qty 10, price 11.3, rate 13 and scale 2: the total is 113.00, tax is
		// 113.00*0.13/1.13 = 13.00 and the amount is 100.00. A taxAdjust of 0.05 makes tax 13.05
		// and the amount 99.95, while the total stays unchanged.
		tax = pricetaxtotal.multiply(rate).divide(BigDecimal.ONE.add(rate), scale, RoundingMode.HALF_UP).add(taxAdjust);
		amount = pricetaxtotal.subtract(tax);
	}

	@Override
	public BigDecimal getTax() {
		return tax;
	}

	@Override
	public BigDecimal getDiscountamount() {
		return discountamount;
	}

	@Override
	public BigDecimal getAmount() {
		return amount;
	}

	@Override
	public BigDecimal getPricetaxtotal() {
		return pricetaxtotal;
	}

	private static BigDecimal nullToZero(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}
}
