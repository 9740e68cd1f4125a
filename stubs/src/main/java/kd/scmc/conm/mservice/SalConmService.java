// Stand-in of another product (scmc contract management): kd.scmc.conm.mservice.SalConmService, the KDTX service writing receivables back to sales contract rows.
package kd.scmc.conm.mservice;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.Param;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SalConmService {

	/** "wbSalContAr": each row with a contract row (conbillid, conbillentryid) adds its base quantity and amount to it. */
	@SuppressWarnings("unchecked")
	public void execute(Param param) {
		CommonParam values = (CommonParam) param;
		if (!"wbSalContAr".equals(values.get("method"))) {
			throw new IllegalArgumentException("SalConmService has no method " + values.get("method"));
		}
		for (Map<String, Object> row : (List<Map<String, Object>>) values.get("list")) {
			if (row.get("conbillid") != null && ((Number) row.get("conbillid")).longValue() != 0L) {
				addToRow("conm_salcontract", row.get("conbillid"), row.get("conbillentryid"), row);
			}
		}
	}

	/** Adds the row's "baseqty" and "amount" to the bill row's linked receivable quantity and amount. */
	public static void addToRow(String entity, Object billId, Object entryId, Map<String, Object> row) {
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entity);
		for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
			if (entry.getPkValue().equals(entryId)) {
				entry.set("arbaseqty", entry.getBigDecimal("arbaseqty").add((BigDecimal) row.get("baseqty")));
				entry.set("aramount", entry.getBigDecimal("aramount").add((BigDecimal) row.get("amount")));
				SaveServiceHelper.save(new DynamicObject[] {bill});
				return;
			}
		}
		throw new KDBizException(entity + " 没有分录 " + entryId);
	}
}
