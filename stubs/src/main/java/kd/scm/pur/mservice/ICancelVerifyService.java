// Stand-in of Purchase (scm.pur): ICancelVerifyService, whether supplier collaboration lets bill rows be cancel-verified.
package kd.scm.pur.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ICancelVerifyService {

	/**
	 * {@code billIds}: bill id to its row ids of bill {@code entityName}. The rows that the supplier has reconciled
	 * (pur_collaverify.isreconciled) cannot: then {@code succed} is false and {@code data} holds them by bill id.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> CanCancelVerify(Map<String, Object> param) {
		Map<Long, List<Long>> billIds = (Map<Long, List<Long>>) param.get("billIds");
		Map<Long, List<Long>> refused = new HashMap<>();
		for (DynamicObject row : QueryServiceHelper.query("pur_collaverify", "billid,billentryid",
				new QFilter("billentity", "=", param.get("entityName")).and("billid", "in", billIds.keySet())
						.and("isreconciled", "=", Boolean.TRUE).toArray())) {
			List<Long> entryIds = billIds.get(row.getLong("billid"));
			if (entryIds != null && entryIds.contains(row.getLong("billentryid"))) {
				refused.computeIfAbsent(row.getLong("billid"), k -> new ArrayList<>()).add(row.getLong("billentryid"));
			}
		}
		Map<String, Object> result = new HashMap<>(4);
		result.put("succed", refused.isEmpty());
		result.put("data", refused);
		return result;
	}
}
