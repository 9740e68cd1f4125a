// Stand-in of Cost Accounting (fi.cal): cost accounting's handling of a material (outsourcing) write-off.
package kd.fi.cal.mservice;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * MATERIALWRITEOFF on outsourcing records (im_oswfrecord): the material that the outsourced in-bill rows consume by
 * the order's usage ratios (sctm_scpo) against the material issue rows written off with them; a difference is added
 * to the last issue row's verified quantity of that material (a shortfall, at most what the row has unverified) and
 * kept in cal_omwfadjustrecord for its reversal.
 * Other records need nothing from cost accounting here.
 */
final class CalMaterialWriteOff {

	private CalMaterialWriteOff() {
	}

	static void writeOff(DynamicObject[] records) {
		for (DynamicObject record : records) {
			if (!"im_oswfrecord".equals(record.getDataEntityType().getName())) {
				continue;
			}
			Map<Object, BigDecimal> need = new HashMap<>();
			Map<Object, BigDecimal> written = new HashMap<>();
			Map<Object, DynamicObject[]> lastRow = new HashMap<>();
			for (DynamicObject row : BusinessDataServiceHelper.loadSingle(record.getPkValue(), "im_oswfrecord")
					.getDynamicObjectCollection("entry")) {
				String bill = row.getDynamicObject("billtype").getString("number");
				DynamicObject billRow = entryOf(bill, row.get("billid"), row.getLong("billentryid"));
				if ("im_ospurinbill".equals(bill)) {
					DynamicObject order = BusinessDataServiceHelper.loadSingle(billRow.get("mainbillid"), "sctm_scpo");
					for (DynamicObject orderRow : order.getDynamicObjectCollection("billentry")) {
						if (orderRow.getLong("id") != billRow.getLong("mainbillentryid")) {
							continue;
						}
						for (DynamicObject sub : orderRow.getDynamicObjectCollection("billentry_sub")) {
							need.merge(sub.getDynamicObject("submaterial").getPkValue(),
									row.getBigDecimal("qty").multiply(sub.getBigDecimal("qtyratio")), BigDecimal::add);
						}
					}
				} else if ("im_osmaterialreqoutbill".equals(bill)) {
					Object material = billRow.getDynamicObject("material").getPkValue();
					written.merge(material, row.getBigDecimal("qty"), BigDecimal::add);
					lastRow.put(material, new DynamicObject[] {row});
				}
			}
			DynamicObject adjust = BusinessDataServiceHelper.newDynamicObject("cal_omwfadjustrecord");
			adjust.set("recordid", record.getPkValue());
			for (Map.Entry<Object, BigDecimal> entry : written.entrySet()) {
				DynamicObject row = lastRow.get(entry.getKey())[0];
				BigDecimal diff = need.getOrDefault(entry.getKey(), entry.getValue()).subtract(entry.getValue())
						.min(entryOf("im_osmaterialreqoutbill", row.get("billid"), row.getLong("billentryid"))
								.getBigDecimal("osunverifybaseqty"));
				if (diff.signum() <= 0) {
					continue;
				}
				DB.execute(DBRoute.of("scm"), "update t_im_osmreqoutbillentry_r set fosverifyqty = fosverifyqty + ?, "
						+ "fosverifybaseqty = fosverifybaseqty + ?, fosunverifyqty = fosunverifyqty - ?, "
						+ "fosunverifybaseqty = fosunverifybaseqty - ? where fentryid = ?",
						new Object[] {diff, diff, diff, diff, row.getLong("billentryid")});
				DynamicObject diffRow = adjust.getDynamicObjectCollection("entryentity").addNew();
				diffRow.set("recordentryid", row.getPkValue());
				diffRow.set("diffqty", diff);
				diffRow.set("diffbaseqty", diff);
			}
			if (!adjust.getDynamicObjectCollection("entryentity").isEmpty()) {
				SaveServiceHelper.save(new DynamicObject[] {adjust});
			}
		}
	}

	private static DynamicObject entryOf(String bill, Object billId, long entryId) {
		for (DynamicObject row : BusinessDataServiceHelper.loadSingle(billId, bill).getDynamicObjectCollection("billentry")) {
			if (row.getLong("id") == entryId) {
				return row;
			}
		}
		throw new IllegalStateException("No row " + entryId + " in " + bill);
	}
}
