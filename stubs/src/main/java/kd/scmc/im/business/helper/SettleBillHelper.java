// Stand-in of SCMC inventory (settlement): kd.scmc.im.business.helper.SettleBillHelper, the bills that settlement generated from given bills.
package kd.scmc.im.business.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SettleBillHelper {

	/**
	 * For each given bill id: the bills that settlement generated from it, target entity -> target bill ids, from
	 * settlement's stored record of what it generated (im_settlerecord); a bill without any is left out.
	 */
	public static Map<Long, Map<String, HashSet<Long>>> getGenerateSettleBills(List<Long> billIds) {
		Map<Long, Map<String, HashSet<Long>>> result = new HashMap<>();
		if (billIds == null || billIds.isEmpty()) {
			return result;
		}
		for (DynamicObject row : QueryServiceHelper.query("im_settlerecord", "srcbillid,targetentity,targetbillid",
				new QFilter("srcbillid", "in", billIds).toArray())) {
			result.computeIfAbsent(row.getLong("srcbillid"), k -> new HashMap<>())
					.computeIfAbsent(row.getString("targetentity"), k -> new HashSet<>()).add(row.getLong("targetbillid"));
		}
		return result;
	}
}
