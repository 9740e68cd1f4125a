// Stand-in of the Cosmic host: kd.bos.entity.OpBizRuleSetWriter, registers an operation business rule on a bill's operations.
package kd.bos.entity;

import java.util.List;

public class OpBizRuleSetWriter {

	public static void saveOpBizRuleSet(String billEntity, String ruleId, List<String> operations) {
		throw new UnsupportedOperationException("OpBizRuleSetWriter.saveOpBizRuleSet");
	}

	public static void deleteOpBizRuleSet(String billEntity, String ruleId) {
		throw new UnsupportedOperationException("OpBizRuleSetWriter.deleteOpBizRuleSet");
	}
}
