// Stand-in of the Cosmic host: kd.bos.servicehelper.botp.ConvertMetaServiceHelper, only what the write-off module calls.
package kd.bos.servicehelper.botp;

import java.util.List;

import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.TableDefine;

public class ConvertMetaServiceHelper {

	public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
		return kd.bos.stub.Botp.loadRules(sourceEntityNumber, targetEntityNumber);
	}

	/** The table the BOTP tracker knows by id, with the entity it belongs to. */
	public static TableDefine loadTableDefine(Long tableId) {
		return kd.bos.stub.Botp.tableDefine(tableId);
	}
}
