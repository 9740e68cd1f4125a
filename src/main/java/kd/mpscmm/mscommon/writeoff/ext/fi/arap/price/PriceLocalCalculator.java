/*
 * Wraps an IPriceCalculate to add local-currency figures. calculate runs the wrapped calculator
 * first, then converts its amount and price-tax total by the exchange rate, and derives local tax
 * as their difference. Original-currency getters delegate to the wrapped calculator, while the
 * local getters return null until calculate has run.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 在原币价格计算的基础上按汇率计算本位币：换算方式为"1"（间接汇率）时除以汇率，否则乘以汇率。
 * 本位币税额 = 本位币价税合计 - 本位币金额，保证本位币三者相加一致。
 */
public class PriceLocalCalculator {

	private final IPriceCalculate calculator;

	private final BigDecimal exchangerate;

	/**
	 * 本位币金额精度
	 */
	private final int baseScale;

	/**
	 * 汇率换算方式
	 */
	private final String quotation;

	private BigDecimal taxlocal;

	private BigDecimal amountlocal;

	private BigDecimal pricetaxtotallocal;

	public PriceLocalCalculator(IPriceCalculate calculator, BigDecimal exchangerate, int baseScale, String quotation) {
		this.calculator = calculator;
		this.exchangerate = exchangerate;
		this.baseScale = baseScale;
		this.quotation = quotation;
	}

	public void calculate() {
		calculator.calculate();
		amountlocal = toLocal(calculator.getAmount());
		pricetaxtotallocal = toLocal(calculator.getPricetaxtotal());
		// Tax is not converted separately, so the three local figures always add up. For example,
		// with quotation not "1", rate 7 and scale 2, amount 10.00 and total 11.30 become 70.00
		// and 79.10, and local tax is 9.10.
		taxlocal = pricetaxtotallocal.subtract(amountlocal);
	}

	private BigDecimal toLocal(BigDecimal value) {
		if ("1".equals(quotation)) {
			return value.divide(exchangerate, baseScale, RoundingMode.HALF_UP);
		}
		return value.multiply(exchangerate).setScale(baseScale, RoundingMode.HALF_UP);
	}

	public BigDecimal getTax() {
		return calculator.getTax();
	}

	public BigDecimal getTaxlocal() {
		return taxlocal;
	}

	public BigDecimal getDiscountamount() {
		return calculator.getDiscountamount();
	}

	public BigDecimal getAmount() {
		return calculator.getAmount();
	}

	public BigDecimal getAmountlocal() {
		return amountlocal;
	}

	public BigDecimal getPricetaxtotal() {
		return calculator.getPricetaxtotal();
	}

	public BigDecimal getPricetaxtotallocal() {
		return pricetaxtotallocal;
	}
}
