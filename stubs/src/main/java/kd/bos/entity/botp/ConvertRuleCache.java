// Stand-in of the Cosmic host: kd.bos.entity.botp.ConvertRuleCache, the conversion rules by id (the host's BOTP metadata).
package kd.bos.entity.botp;

public class ConvertRuleCache {

	public static ConvertRuleElement loadRule(String ruleId) {
		return kd.bos.stub.Botp.loadRule(ruleId);
	}
}
