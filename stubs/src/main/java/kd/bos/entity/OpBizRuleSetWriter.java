// Stand-in of the Cosmic host: kd.bos.entity.OpBizRuleSetWriter, registers an operation business rule on a bill's operations.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Orm;

/** The registrations are rows of bos_opbizruleset (bill, rule id, the operations it is on); operations run the rules' plug-ins. */
public class OpBizRuleSetWriter {

	public static void saveOpBizRuleSet(String billEntity, String ruleId, List<String> operations) {
		deleteOpBizRuleSet(billEntity, ruleId);
		DynamicObject row = new DynamicObject(Orm.type("bos_opbizruleset"));
		row.set("objecttype", billEntity);
		row.set("opbizrule", ruleId);
		row.set("operations", String.join(",", new java.util.LinkedHashSet<>(operations)));
		Orm.save(new DynamicObject[] {row});
	}

	public static void deleteOpBizRuleSet(String billEntity, String ruleId) {
		List<Object> pks = new ArrayList<>();
		for (DynamicObject row : Orm.load("bos_opbizruleset",
				new QFilter("objecttype", "=", billEntity).and("opbizrule", "=", ruleId).toArray(), null)) {
			pks.add(row.getPkValue());
		}
		Orm.delete("bos_opbizruleset", pks);
	}
}
