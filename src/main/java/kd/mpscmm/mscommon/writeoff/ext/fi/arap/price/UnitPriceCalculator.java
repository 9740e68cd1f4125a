/*
 * Works out line totals when the unit price excludes tax. The net amount is quantity times price
 * less a net discount, tax is charged on that amount, and the two are added to give the total. The
 * discount field is read and returned tax-inclusive and is converted with 1 + rate in either
 * direction. All results stay null until calculate() runs.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 不含税单价计算（价外税）：金额 = 数量 * 单价 - 不含税折扣额，税额 = 金额 * 税率 + 税额调整，价税合计 = 金额 + 税额。
 * 折扣额按含税口径给出和返回（与含税单价计算一致），计算金额时换算为不含税。
 */
public class UnitPriceCalculator implements IPriceCalculate {

	private final BigDecimal qty;

	private final BigDecimal unitPrice;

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
	 * 税额调整：手工调整的税额差，计入税额和价税合计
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

	public UnitPriceCalculator(BigDecimal qty, BigDecimal unitPrice, BigDecimal taxRate, String discountMode,
			BigDecimal discountRate, int scale, BigDecimal taxAdjust, BigDecimal discountAmount) {
		// Null inputs become zero; discountMode may stay null, and then it means no discount.
		this.qty = nullToZero(qty);
		this.unitPrice = nullToZero(unitPrice);
		this.taxRate = nullToZero(taxRate);
		this.discountMode = discountMode;
		this.discountRate = nullToZero(discountRate);
		this.scale = scale;
		this.taxAdjust = nullToZero(taxAdjust);
		this.discountAmount = nullToZero(discountAmount);
	}

	@Override
	public void calculate() {
		BigDecimal rate = taxRate.divide(BigDecimal.valueOf(100));
		// A rate of -100 makes this zero, and the divide for a given discount amount then throws
		// ArithmeticException.
		BigDecimal onePlusRate = BigDecimal.ONE.add(rate);
		BigDecimal grossAmount = qty.multiply(unitPrice);
		BigDecimal noTaxDiscount;
		if (DISCOUNT_PERCENT.equals(discountMode)) {
			noTaxDiscount = grossAmount.multiply(discountRate).divide(BigDecimal.valueOf(100), scale, RoundingMode.HALF_UP);
			// Example with qty 10, price 10, rate 13, discount rate 10 and scale 2: the net
			// discount is 10.00, the returned discount 11.30, the amount 90.00, tax 11.70 and the
			// total 101.70.
			discountamount = noTaxDiscount.multiply(onePlusRate).setScale(scale, RoundingMode.HALF_UP);
		} else if (DISCOUNT_TOTAL.equals(discountMode)) {
			discountamount = discountAmount.setScale(scale, RoundingMode.HALF_UP);
			noTaxDiscount = discountamount.divide(onePlusRate, scale, RoundingMode.HALF_UP);
		} else {
			discountamount = BigDecimal.ZERO.setScale(scale);
			noTaxDiscount = discountamount;
		}
		amount = grossAmount.subtract(noTaxDiscount).setScale(scale, RoundingMode.HALF_UP);
		// Tax is rounded before taxAdjust is added, so the adjustment reaches the total unchanged.
		tax = amount.multiply(rate).setScale(scale, RoundingMode.HALF_UP).add(taxAdjust);
		pricetaxtotal = amount.add(tax);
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
