// Stand-in of SCMC inventory (settlement): kd.scmc.im.business.helper.SettleBillHelper, the bills that settlement generated from given bills.
package kd.scmc.im.business.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class SettleBillHelper {

	/** For each given bill id: the bills that settlement generated from it, target entity -> target bill ids. */
	public static Map<Long, Map<String, HashSet<Long>>> getGenerateSettleBills(List<Long> billIds) {
		throw new UnsupportedOperationException("SettleBillHelper.getGenerateSettleBills");
	}
}
