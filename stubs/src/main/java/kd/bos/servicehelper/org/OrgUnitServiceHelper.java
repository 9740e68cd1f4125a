// Stand-in of the Cosmic host: kd.bos.servicehelper.org.OrgUnitServiceHelper, organization relations by view.
package kd.bos.servicehelper.org;

import java.util.List;

public class OrgUnitServiceHelper {

	/** The organizations that the given organization delegates to in a relation between two functions (e.g. "10" to "40"). */
	public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId) {
		throw new UnsupportedOperationException("OrgUnitServiceHelper.getAllToOrg");
	}
}
