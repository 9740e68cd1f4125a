// Stand-in of the Cosmic host: kd.bos.service.ServiceFactory, the host's services by interface.
package kd.bos.service;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class ServiceFactory {

	public static Object getService(Class<?> type) {
		if (type == ICodeRuleService.class) {
			return (ICodeRuleService) (entity, dataEntity, orgId) -> CodeRuleServiceHelper.getCodeRule(entity, dataEntity, orgId) != null;
		}
		throw new IllegalArgumentException("No host service " + type.getName());
	}
}
