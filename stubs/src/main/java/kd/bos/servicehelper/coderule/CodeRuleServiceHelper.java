// Stand-in of the Cosmic host: kd.bos.servicehelper.coderule.CodeRuleServiceHelper, bill numbers by coding rule (an entity has one when its metadata says "codeRule": true).
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

	private static final java.util.Map<String, CodeRuleInfo> RULES = new java.util.concurrent.ConcurrentHashMap<>();

	/** The coding rule of the entity for the bill, or null when it has none. */
	public static CodeRuleInfo getCodeRule(String entity, DynamicObject dataEntity, String orgId) {
		if (!kd.bos.stub.MetadataLoader.exists(entity)
				|| !kd.bos.stub.MetadataLoader.getJson(entity).getBooleanValue("codeRule")) {
			return null;
		}
		return RULES.computeIfAbsent(entity, e -> new CodeRuleInfo());
	}

	/** The next number by the entity's coding rule, or null when it has none. */
	public static String getNumber(String entity, DynamicObject dataEntity, String orgId) {
		CodeRuleInfo rule = getCodeRule(entity, dataEntity, orgId);
		return rule == null ? null : getNumber(rule, dataEntity);
	}

	public static String getNumber(CodeRuleInfo rule, DynamicObject dataEntity) {
		return rule.nextNumber();
	}

	/** The next numbers by the entity's coding rule; none when it has none. */
	public static String[] getBatchNumber(String entity, DynamicObject dataEntity, String orgId, int count) {
		CodeRuleInfo rule = getCodeRule(entity, dataEntity, orgId);
		String[] numbers = new String[rule == null ? 0 : count];
		for (int i = 0; i < numbers.length; i++) {
			numbers[i] = rule.nextNumber();
		}
		return numbers;
	}
}
