// Stand-in of the Cosmic host: kd.bos.entity.OpBizRuleSetReader, reads the registered operation business rules (rows with objecttype and opbizrule).
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Orm;

public class OpBizRuleSetReader {

	public static List<DynamicObject> load(QFilter[] filters) {
		return Orm.load("bos_opbizruleset", filters, null);
	}
}
