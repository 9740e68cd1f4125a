// Stand-in of Accounts Receivable (fi.ar): ArVerifyDisposeECService, the KDTX service that writes a sales write-off on to the receivables the revenue confirmations came from.
package kd.fi.ar.mservice.kdtx;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.Param;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * For each {@code asstdata} row of {@code disposeList} marked {@code hasfinar}: the revenue confirmation row's source
 * receivable row (ar_finarbill by the confirmation's sourcebillid and the row's e_sourcebillentryid) gets the
 * written-off quantity (asstverifyqty) and amount without tax (asstverifyamtnotax) added to e_verifiedqty and
 * e_verifiedamt and taken from e_unverifyqty and e_unverifyamt when {@code isverify}, and back otherwise.
 */
public class ArVerifyDisposeECService {

	@SuppressWarnings("unchecked")
	public void execute(Param param) {
		for (Map<String, Object> dispose : (List<Map<String, Object>>) ((CommonParam) param).get("disposeList")) {
			BigDecimal sign = Boolean.TRUE.equals(dispose.get("isverify")) ? BigDecimal.ONE : BigDecimal.ONE.negate();
			for (Map<String, Object> asst : (List<Map<String, Object>>) dispose.get("asstdata")) {
				if (!Boolean.TRUE.equals(asst.get("hasfinar"))) {
					continue;
				}
				DynamicObject cfm = ArVerifyWBSalEC.row(asst.get("asstentity"), asst.get("asstpk"), asst.get("asstentrypk"), "entry");
				DynamicObject row = ArVerifyWBSalEC.row("ar_finarbill", ((DynamicObject) cfm.getParent()).get("sourcebillid"),
						cfm.get("e_sourcebillentryid"), "entry");
				BigDecimal qty = ((BigDecimal) asst.get("asstverifyqty")).multiply(sign);
				BigDecimal amt = asst.get("asstverifyamtnotax") == null ? BigDecimal.ZERO
						: ((BigDecimal) asst.get("asstverifyamtnotax")).multiply(sign);
				row.set("e_verifiedqty", row.getBigDecimal("e_verifiedqty").add(qty));
				row.set("e_unverifyqty", row.getBigDecimal("e_unverifyqty").subtract(qty));
				row.set("e_verifiedamt", row.getBigDecimal("e_verifiedamt").add(amt));
				row.set("e_unverifyamt", row.getBigDecimal("e_unverifyamt").subtract(amt));
				SaveServiceHelper.save(new DynamicObject[] {(DynamicObject) row.getParent()});
			}
		}
	}
}
