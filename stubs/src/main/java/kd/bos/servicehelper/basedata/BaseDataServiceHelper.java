// Stand-in of the Cosmic host: kd.bos.servicehelper.basedata.BaseDataServiceHelper, base data services (measure unit conversion, exchange rates) over the stored base data.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

	/**
	 * The rate from the source unit to the destination unit of a material: 1 source unit = rate destination units.
	 * The material's own conversion (bd_measureunitconv) comes before the general one; null when there is none.
	 */
	public static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId) {
		if (srcUnitId != null && srcUnitId.equals(desUnitId)) {
			return BigDecimal.ONE;
		}
		QFilter pair = new QFilter("srcmuid", "=", srcUnitId).and("desmuid", "=", desUnitId)
				.or(new QFilter("srcmuid", "=", desUnitId).and("desmuid", "=", srcUnitId));
		DynamicObject found = null;
		for (DynamicObject conv : QueryServiceHelper.query("bd_measureunitconv", "materialid,srcmuid,numerator,denominator",
				new QFilter[] {pair, new QFilter("materialid", "in", new Object[] {materialId == null ? 0L : materialId, 0L})})) {
			if (found == null || conv.getLong("materialid") != 0L) {
				found = conv;
			}
		}
		if (found == null) {
			return null;
		}
		BigDecimal numerator = found.getBigDecimal("numerator");
		BigDecimal denominator = found.getBigDecimal("denominator");
		return found.getLong("srcmuid") == srcUnitId ? numerator.divide(denominator, 10, RoundingMode.HALF_UP)
				: denominator.divide(numerator, 10, RoundingMode.HALF_UP);
	}

	/** Whether the exchange rates quote the pair indirectly on the date (the pair's rate row says so). */
	public static boolean getRateConversionConfig(Long srcCurrencyId, Long destCurrencyId, Date date) {
		DynamicObject rate = findRate(null, srcCurrencyId, destCurrencyId, date);
		return rate != null && "1".equals(rate.getString("quotation"));
	}

	/**
	 * The exchange rate of an exchange rate table for a currency pair and date: quotation "1" the direct rate
	 * (1 source = rate destination), "2" the indirect one (1 destination = rate source); null when the table has none.
	 */
	public static BigDecimal getExchangeRate(Long exrateTableId, Long srcCurrencyId, Long destCurrencyId, String quotation, Date date) {
		DynamicObject rate = findRate(exrateTableId, srcCurrencyId, destCurrencyId, date);
		if (rate == null) {
			return null;
		}
		BigDecimal value = rate.getBigDecimal("excval");
		boolean direct = rate.getLong("orgcur") == srcCurrencyId;
		return direct == "2".equals(quotation) ? BigDecimal.ONE.divide(value, 10, RoundingMode.HALF_UP) : value;
	}

	/** The rate row of the pair (either way round) in force on the date, the latest first. */
	private static DynamicObject findRate(Long exrateTableId, Long srcCurrencyId, Long destCurrencyId, Date date) {
		Date day = date == null ? new Date() : date;
		QFilter pair = new QFilter("orgcur", "=", srcCurrencyId).and("cur", "=", destCurrencyId)
				.or(new QFilter("orgcur", "=", destCurrencyId).and("cur", "=", srcCurrencyId));
		QFilter expiry = QFilter.isNull("expirydate").or("expirydate", ">=", day);
		QFilter table = exrateTableId == null ? null : new QFilter("exctable", "=", exrateTableId);
		DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate_tree", "orgcur,excval,quotation",
				new QFilter[] {pair, new QFilter("effectdate", "<=", day), expiry, table}, "effectdate desc");
		return rates.isEmpty() ? null : rates.get(0);
	}
}
