/*
 * Derives tax, net amount and discount amount from a given price-tax total, tax rate and discount
 * settings, treating null inputs as zero. calculate must run before the getters, which return null
 * until then. The discount amount is only reported and does not change the amount or the tax.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 按价税合计反算（金额类单据）：税额 = 价税合计 / (1 + 税率) * 税率，金额 = 价税合计 - 税额。
 * 折扣率方式时折扣额 = 价税合计 / (1 - 折扣率) - 价税合计。
 */
public class PriceTotalCalculator implements IPriceCalculate {

	private final BigDecimal qty;

	private final BigDecimal priceTaxTotal;

	/**
	 * 税率(%)
	 */
	private final BigDecimal taxRate;

	private final String discountMode;

	/**
	 * 折扣率(%)
	 */
	private final BigDecimal discountRate;

	/**
	 * 金额精度
	 */
	private final int scale;

	private BigDecimal tax;

	private BigDecimal discountamount;

	private BigDecimal amount;

	private BigDecimal pricetaxtotal;

	public PriceTotalCalculator(BigDecimal qty, BigDecimal priceTaxTotal, BigDecimal taxRate, String discountMode,
			BigDecimal discountRate, int scale) {
		this.qty = qty == null ? BigDecimal.ZERO : qty;
		this.priceTaxTotal = priceTaxTotal == null ? BigDecimal.ZERO : priceTaxTotal;
		this.taxRate = taxRate == null ? BigDecimal.ZERO : taxRate;
		this.discountMode = discountMode;
		this.discountRate = discountRate == null ? BigDecimal.ZERO : discountRate;
		this.scale = scale;
	}

	@Override
	public void calculate() {
		pricetaxtotal = priceTaxTotal.setScale(scale, RoundingMode.HALF_UP);
		BigDecimal hundred = BigDecimal.valueOf(100);
		// A percent discount applies only below 100%, since 100% would divide by zero. For
		// example, a total of 90.00 at 10% gives a gross of 100.00 and a discount of 10.00.
		if (DISCOUNT_PERCENT.equals(discountMode) && discountRate.compareTo(hundred) < 0) {
			BigDecimal grossTotal = pricetaxtotal.multiply(hundred).divide(hundred.subtract(discountRate), scale, RoundingMode.HALF_UP);
			discountamount = grossTotal.subtract(pricetaxtotal);
		} else if (DISCOUNT_TOTAL.equals(discountMode)) {
			// 折扣额方式下折扣率为单位折扣额
			discountamount = qty.multiply(discountRate).setScale(scale, RoundingMode.HALF_UP);
		} else {
			discountamount = BigDecimal.ZERO.setScale(scale);
		}
		// Dividing by 100 always terminates, so no scale is needed. For example, a total of 113.00
		// at 13% gives tax 113 × 0.13 / 1.13 = 13.00 and an amount of 100.00.
		BigDecimal rate = taxRate.divide(hundred);
		tax = pricetaxtotal.multiply(rate).divide(BigDecimal.ONE.add(rate), scale, RoundingMode.HALF_UP);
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
}
