// Stand-in of Accounts Payable (fi.ap): ApVerifyWBPurEC, the KDTX service that writes a purchase write-off back to the purchase-in bills and the payables.
package kd.fi.ap.mservice.kdtx;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.Param;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * For each row of {@code disposeList}: the bill row (entity, pk, entrypk) and each of its {@code asstdata} rows
 * (asstentity, asstpk, asstentrypk) get the written-off quantities added to their verified quantities and taken
 * from their unverified ones (inventory bills: verifyqty/verifybaseqty and unverifyqty/unverifybaseqty of
 * billentry; payables: unverifyquantity of detailentry). {@link ApUnVerifyWBPurEC} gives them back.
 */
public class ApVerifyWBPurEC {

	public void execute(Param param) {
		writeBack((CommonParam) param, BigDecimal.ONE);
	}

	@SuppressWarnings("unchecked")
	static void writeBack(CommonParam param, BigDecimal sign) {
		for (Map<String, Object> dispose : (List<Map<String, Object>>) param.get("disposeList")) {
			add(String.valueOf(dispose.get("entity")), dispose.get("pk"), dispose.get("entrypk"),
					(BigDecimal) dispose.get("verifyqty"), (BigDecimal) dispose.get("verifybaseqty"), sign);
			List<Map<String, Object>> asstData = (List<Map<String, Object>>) dispose.get("asstdata");
			if (asstData == null) {
				continue;
			}
			for (Map<String, Object> asst : asstData) {
				add(String.valueOf(asst.get("asstentity")), asst.get("asstpk"), asst.get("asstentrypk"),
						(BigDecimal) asst.get("asstverifyqty"), (BigDecimal) asst.get("asstverifybaseqty"), sign);
			}
		}
	}

	private static void add(String entity, Object pk, Object entryPk, BigDecimal qty, BigDecimal baseQty,
			BigDecimal sign) {
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(Long.valueOf(String.valueOf(pk)), entity);
		boolean payable = "ap_finapbill".equals(entity);
		for (DynamicObject row : bill.getDynamicObjectCollection(payable ? "detailentry" : "billentry")) {
			if (!String.valueOf(row.getPkValue()).equals(String.valueOf(entryPk))) {
				continue;
			}
			BigDecimal q = qty.multiply(sign);
			BigDecimal b = baseQty.multiply(sign);
			if (payable) {
				row.set("unverifyquantity", row.getBigDecimal("unverifyquantity").subtract(q));
			} else {
				row.set("verifyqty", row.getBigDecimal("verifyqty").add(q));
				row.set("verifybaseqty", row.getBigDecimal("verifybaseqty").add(b));
				row.set("unverifyqty", row.getBigDecimal("unverifyqty").subtract(q));
				row.set("unverifybaseqty", row.getBigDecimal("unverifybaseqty").subtract(b));
			}
		}
		SaveServiceHelper.save(new DynamicObject[] {bill});
	}
}
