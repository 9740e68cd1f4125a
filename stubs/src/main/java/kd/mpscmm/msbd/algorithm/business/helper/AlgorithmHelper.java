// Stand-in of MSBD (supply chain base data, algorithm service): kd.mpscmm.msbd.algorithm.business.helper.AlgorithmHelper, the linked recalculation of a bill entry.
package kd.mpscmm.msbd.algorithm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AlgorithmHelper {

	/**
	 * Recalculates the entry's amounts after the given field changed; returns the calculated field values by key.
	 * After a quantity change: amount = qty × actual price, amountandtax = qty × actual tax price (rounded to the
	 * settlement currency's precision), the local amounts by the head's exchange rate (direct quotation "0"
	 * multiplies, indirect divides; rounded to the local currency's precision), and the inter-company cost in
	 * proportion to the quantity the entry had. The entry gets the new values too.
	 */
	public static Map<String, Object> entryCalculate(String billType, DynamicObject entry, String changedField) {
		if (!"qty".equals(changedField)) {
			throw new UnsupportedOperationException("AlgorithmHelper.entryCalculate after " + changedField);
		}
		DynamicObject bill = (DynamicObject) entry.getParent();
		int precision = precision(bill.getDynamicObject("settlecurrency"));
		int localPrecision = precision(bill.getDynamicObject("currency"));
		BigDecimal qty = nz(entry.getBigDecimal("qty"));
		BigDecimal rate = bill.getBigDecimal("exchangerate");
		if (rate == null || rate.signum() == 0) {
			rate = BigDecimal.ONE;
		}
		boolean indirect = bill.getDataEntityType().getProperties().containsKey("quotation")
				&& "1".equals(bill.getString("quotation"));
		BigDecimal amount = qty.multiply(nz(entry.getBigDecimal("actualprice"))).setScale(precision, RoundingMode.HALF_UP);
		BigDecimal amountAndTax = qty.multiply(nz(entry.getBigDecimal("actualtaxprice"))).setScale(precision,
				RoundingMode.HALF_UP);
		Map<String, Object> result = new HashMap<>(8);
		result.put("amount", amount);
		result.put("amountandtax", amountAndTax);
		result.put("curamount", local(amount, rate, indirect, localPrecision));
		result.put("curamountandtax", local(amountAndTax, rate, indirect, localPrecision));
		String entryKey = entry.getDataEntityType().getName();
		DynamicObject stored = QueryServiceHelper.queryOne(billType, entryKey + ".qty as qty",
				new QFilter(entryKey + ".id", "=", entry.getPkValue()).toArray());
		BigDecimal oldQty = stored == null ? null : stored.getBigDecimal("qty");
		BigDecimal interCost = nz(entry.getBigDecimal("intercostamt"));
		result.put("intercostamt", oldQty == null || oldQty.signum() == 0 ? interCost
				: interCost.multiply(qty).divide(oldQty, localPrecision, RoundingMode.HALF_UP));
		for (Map.Entry<String, Object> value : result.entrySet()) {
			entry.set(value.getKey(), value.getValue());
		}
		return result;
	}

	private static BigDecimal local(BigDecimal amount, BigDecimal rate, boolean indirect, int precision) {
		return indirect ? amount.divide(rate, precision, RoundingMode.HALF_UP)
				: amount.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
	}

	private static int precision(DynamicObject currency) {
		return currency == null ? 2 : currency.getInt("amtprecision");
	}

	private static BigDecimal nz(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}
}
