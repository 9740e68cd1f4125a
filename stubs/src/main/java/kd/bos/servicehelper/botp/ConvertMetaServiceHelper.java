// Stand-in of the Cosmic host: kd.bos.servicehelper.botp.ConvertMetaServiceHelper, only what the write-off module calls.
package kd.bos.servicehelper.botp;

import java.util.List;

import kd.bos.entity.botp.ConvertRuleElement;

public class ConvertMetaServiceHelper {

	public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
		throw new UnsupportedOperationException("ConvertMetaServiceHelper.loadRules");
	}
}
