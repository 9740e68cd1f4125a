package kd.mpscmm.mscommon.writeoff.ext.fi.arap.price;

import java.math.BigDecimal;

/**
 * 单据分录价格计算：由数量、单价（或价税合计）、税率、折扣计算出分录的原币金额、税额、折扣额和价税合计。
 * 本位币由 {@link PriceLocalCalculator} 按汇率换算。
 */
public interface IPriceCalculate {

	/**
	 * 折扣方式：折扣率(%)
	 */
	String DISCOUNT_PERCENT = "PERCENT";

	/**
	 * 折扣方式：折扣额
	 */
	String DISCOUNT_TOTAL = "TOTAL";

	/**
	 * 按构造时给定的数量、价格、税率和折扣计算原币金额
	 */
	void calculate();

	/**
	 * @return 税额
	 */
	BigDecimal getTax();

	/**
	 * @return 折扣额（含税）
	 */
	BigDecimal getDiscountamount();

	/**
	 * @return 金额（不含税）
	 */
	BigDecimal getAmount();

	/**
	 * @return 价税合计
	 */
	BigDecimal getPricetaxtotal();
}
