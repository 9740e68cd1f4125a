// Stand-in of MSBD (supply chain base data, algorithm service): kd.mpscmm.msbd.algorithm.business.helper.AlgorithmHelper, the linked recalculation of a bill entry.
package kd.mpscmm.msbd.algorithm.business.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class AlgorithmHelper {

	/** Recalculates the entry's amounts after the given field changed; returns the calculated field values by key. */
	public static Map<String, Object> entryCalculate(String billType, DynamicObject entry, String changedField) {
		throw new UnsupportedOperationException("AlgorithmHelper.entryCalculate");
	}
}
