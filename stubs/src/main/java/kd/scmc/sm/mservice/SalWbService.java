// Stand-in of another product (scmc sales management): kd.scmc.sm.mservice.SalWbService, the KDTX service writing receivables back to sales order rows.
package kd.scmc.sm.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.Param;
import kd.scmc.conm.mservice.SalConmService;

public class SalWbService {

	/** "wbSOAr": each row adds its base quantity and amount to the sales order row (soid, soentryid) as linked receivables. */
	@SuppressWarnings("unchecked")
	public void execute(Param param) {
		CommonParam values = (CommonParam) param;
		if (!"wbSOAr".equals(values.get("method"))) {
			throw new IllegalArgumentException("SalWbService has no method " + values.get("method"));
		}
		for (Map<String, Object> row : (List<Map<String, Object>>) values.get("list")) {
			SalConmService.addToRow("sm_salorder", row.get("soid"), row.get("soentryid"), row);
		}
	}
}
