// Stand-in of the Cosmic host: kd.bos.servicehelper.basedata.BaseDataServiceHelper, base data services (measure unit conversion, exchange rates).
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;

public class BaseDataServiceHelper {

	/** The rate from the source unit to the destination unit of a material: 1 source unit = rate destination units. */
	public static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId) {
		throw new UnsupportedOperationException("BaseDataServiceHelper.getUnitRateConv");
	}

	/** Whether the exchange rate table quotes the pair indirectly on the date. */
	public static boolean getRateConversionConfig(Long srcCurrencyId, Long destCurrencyId, Date date) {
		throw new UnsupportedOperationException("BaseDataServiceHelper.getRateConversionConfig");
	}

	/** The exchange rate of an exchange rate table for a currency pair, quotation and date. */
	public static BigDecimal getExchangeRate(Long exrateTableId, Long srcCurrencyId, Long destCurrencyId, String quotation, Date date) {
		throw new UnsupportedOperationException("BaseDataServiceHelper.getExchangeRate");
	}
}
