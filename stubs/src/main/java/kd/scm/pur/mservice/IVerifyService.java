// Stand-in of Purchase (scm.pur): IVerifyService, the KDTX service that writes a write-off's verify state back to supplier collaboration.
package kd.scm.pur.mservice;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.Param;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * For each row of {@code disposelist} (entity, pk, entrypk, verifyqty) the collaboration's verify state of that bill
 * row (pur_collaverify) gets the written-off quantity added ({@code isverify} true) or taken back (false).
 */
public class IVerifyService {

	@SuppressWarnings("unchecked")
	public void execute(Param param) {
		CommonParam ecParam = (CommonParam) param;
		BigDecimal sign = Boolean.TRUE.equals(ecParam.get("isverify")) ? BigDecimal.ONE : BigDecimal.ONE.negate();
		for (Map<String, Object> dispose : (List<Map<String, Object>>) ecParam.get("disposelist")) {
			String entity = String.valueOf(dispose.get("entity"));
			Long billId = Long.valueOf(String.valueOf(dispose.get("pk")));
			Long entryId = Long.valueOf(String.valueOf(dispose.get("entrypk")));
			DynamicObject state = BusinessDataServiceHelper.loadSingle("pur_collaverify", null,
					new QFilter("billentity", "=", entity).and("billid", "=", billId).and("billentryid", "=", entryId)
							.toArray());
			if (state == null) {
				state = BusinessDataServiceHelper.newDynamicObject("pur_collaverify");
				state.set("billentity", entity);
				state.set("billid", billId);
				state.set("billentryid", entryId);
				state.set("verifyqty", BigDecimal.ZERO);
			}
			BigDecimal qty = (BigDecimal) dispose.get("verifyqty");
			state.set("verifyqty", state.getBigDecimal("verifyqty").add(qty.multiply(sign)));
			SaveServiceHelper.save(new DynamicObject[] {state});
		}
	}
}
