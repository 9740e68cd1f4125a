// Stand-in of the Cosmic host: kd.bos.servicehelper.basedata.BaseDataServiceHelper, base data services (measure unit conversion).
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;

public class BaseDataServiceHelper {

	/** The rate from the source unit to the destination unit of a material: 1 source unit = rate destination units. */
	public static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId) {
		throw new UnsupportedOperationException("BaseDataServiceHelper.getUnitRateConv");
	}
}
