// Stand-in of the Cosmic host: kd.bos.servicehelper.org.OrgUnitServiceHelper, organization relations by view.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

	/**
	 * The organizations that the given organization delegates to in a relation between two functions (e.g. "10" to
	 * "40"), from the stored delegation relations (bos_org_biz_relation).
	 */
	public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId) {
		List<Long> toOrgs = new ArrayList<>();
		for (DynamicObject row : QueryServiceHelper.query("bos_org_biz_relation", "toorg",
				new QFilter("fromviewtype", "=", fromViewType).and("toviewtype", "=", toViewType)
						.and("fromorg", "=", orgId).toArray())) {
			toOrgs.add(row.getLong("toorg"));
		}
		return toOrgs;
	}
}
