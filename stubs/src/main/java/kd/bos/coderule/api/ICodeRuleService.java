// Stand-in of the Cosmic host: kd.bos.coderule.api.ICodeRuleService, the coding rule service.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {

	/** Whether the entity has a coding rule for the bill. */
	boolean isExist(String entity, DynamicObject dataEntity, String orgId);
}
