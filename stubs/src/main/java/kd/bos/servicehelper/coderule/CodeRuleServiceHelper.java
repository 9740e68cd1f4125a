// Stand-in of the Cosmic host: kd.bos.servicehelper.coderule.CodeRuleServiceHelper, bill numbers by coding rule.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

	public static String getNumber(String entity, DynamicObject dataEntity, String orgId) {
		throw new UnsupportedOperationException("CodeRuleServiceHelper.getNumber");
	}
}
