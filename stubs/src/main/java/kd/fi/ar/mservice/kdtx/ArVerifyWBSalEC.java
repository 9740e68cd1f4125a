// Stand-in of Accounts Receivable (fi.ar): ArVerifyWBSalEC, the KDTX service that writes a sales write-off back to the sales out-bills.
package kd.fi.ar.mservice.kdtx;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.Param;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * For each row of {@code disposeList}: the sales out-bill row (entity, pk, entrypk) gets the written-off quantities
 * added to verifyqty/verifybaseqty and taken from unverifyqty/unverifybaseqty of billentry.
 * {@link ArUnVerifyWBSalEC} gives them back.
 */
public class ArVerifyWBSalEC {

	public void execute(Param param) {
		writeBack((CommonParam) param, BigDecimal.ONE);
	}

	@SuppressWarnings("unchecked")
	static void writeBack(CommonParam param, BigDecimal sign) {
		for (Map<String, Object> dispose : (List<Map<String, Object>>) param.get("disposeList")) {
			DynamicObject row = row(dispose.get("entity"), dispose.get("pk"), dispose.get("entrypk"), "billentry");
			BigDecimal qty = ((BigDecimal) dispose.get("verifyqty")).multiply(sign);
			BigDecimal baseQty = ((BigDecimal) dispose.get("verifybaseqty")).multiply(sign);
			row.set("verifyqty", row.getBigDecimal("verifyqty").add(qty));
			row.set("verifybaseqty", row.getBigDecimal("verifybaseqty").add(baseQty));
			row.set("unverifyqty", row.getBigDecimal("unverifyqty").subtract(qty));
			row.set("unverifybaseqty", row.getBigDecimal("unverifybaseqty").subtract(baseQty));
			SaveServiceHelper.save(new DynamicObject[] {(DynamicObject) row.getParent()});
		}
	}

	/** The row of the bill's entry; a bill or row that is not stored is refused. */
	static DynamicObject row(Object entity, Object pk, Object entryPk, String entry) {
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(Long.valueOf(String.valueOf(pk)), String.valueOf(entity));
		for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
			if (String.valueOf(row.getPkValue()).equals(String.valueOf(entryPk))) {
				return row;
			}
		}
		throw new IllegalArgumentException("No row " + entryPk + " of " + entity + " " + pk);
	}
}
