// Stand-in of Cost Accounting (fi.cal): CalBizService, cost accounting's handling of a purchase or sales write-off.
package kd.fi.cal.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * PURWRITEOFF: for each purchase write-off record (cal_purwfrecord) whose payable side's local amount differs from
 * the purchase-in side's, a saved cost adjustment (cal_costadjustbill) of the in-bill row by that difference;
 * records without a payable side (red-blue purchase-in records) need none.
 * SALEWRITEOFF: for each sales write-off record (cal_salwfrecord), given by id or as records, a saved cost adjustment
 * of the sales out-bill row by the material cost of its written-off base quantity (the row's materialcost times
 * verifybaseqty over baseqty), the cost carried for the confirmed sales.
 * MATERIALWRITEOFF: see CalMaterialWriteOff.
 * Other actions are not stood in.
 */
public class CalBizService {

	public void doService(String action, Object param, Collection<Long> recordIds, String verifyRecordEntity) {
		if ("SALEWRITEOFF".equals(action)) {
			saleWriteOff(action, recordIds);
			return;
		}
		if (!"PURWRITEOFF".equals(action)) {
			throw new UnsupportedOperationException("CalBizService " + action);
		}
		List<DynamicObject> adjusts = new ArrayList<>();
		for (DynamicObject record : BusinessDataServiceHelper.load("cal_purwfrecord",
				"billid,billentryid,localverifyamt,entry.e_billtype,entry.e_localverifyamt", new QFilter("id", "in", recordIds).toArray())) {
			BigDecimal payable = null;
			for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
				if ("ap_finapbill".equals(row.getDynamicObject("e_billtype").getString("number"))) {
					payable = (payable == null ? BigDecimal.ZERO : payable).add(row.getBigDecimal("e_localverifyamt"));
				}
			}
			BigDecimal diff = payable == null ? BigDecimal.ZERO : payable.subtract(record.getBigDecimal("localverifyamt"));
			if (diff.signum() == 0) {
				continue;
			}
			adjusts.add(adjust(action, record, diff));
		}
		SaveServiceHelper.save(adjusts.toArray(new DynamicObject[0]));
	}

	public void doService(String action, Object param, DynamicObject[] records) {
		if ("MATERIALWRITEOFF".equals(action)) {
			CalMaterialWriteOff.writeOff(records);
			return;
		}
		if (!"SALEWRITEOFF".equals(action)) {
			throw new UnsupportedOperationException("CalBizService " + action);
		}
		List<Object> ids = new ArrayList<>();
		for (DynamicObject record : records) {
			ids.add(record.getPkValue());
		}
		saleWriteOff(action, ids);
	}

	private void saleWriteOff(String action, Collection<?> recordIds) {
		List<DynamicObject> adjusts = new ArrayList<>();
		for (DynamicObject record : BusinessDataServiceHelper.load("cal_salwfrecord", "billid,billentryid,verifybaseqty",
				new QFilter("id", "in", recordIds).toArray())) {
			DynamicObject row = QueryServiceHelper.queryOne("im_saloutbill", "billentry.baseqty as baseqty,billentry.materialcost as cost",
					new QFilter("billentry.id", "=", record.get("billentryid")).toArray());
			if (row == null) {
				throw new IllegalArgumentException("No sales out-bill row " + record.get("billentryid"));
			}
			if (row.getBigDecimal("baseqty").signum() == 0 || row.getBigDecimal("cost").signum() == 0) {
				continue;
			}
			adjusts.add(adjust(action, record, row.getBigDecimal("cost").multiply(record.getBigDecimal("verifybaseqty"))
					.divide(row.getBigDecimal("baseqty"), 2, RoundingMode.HALF_UP)));
		}
		SaveServiceHelper.save(adjusts.toArray(new DynamicObject[0]));
	}

	/** A new cost adjustment of the record's bill row by the amount, made from the record. */
	private static DynamicObject adjust(String action, DynamicObject record, BigDecimal amount) {
		DynamicObject adjust = BusinessDataServiceHelper.newDynamicObject("cal_costadjustbill");
		adjust.set("billstatus", "A");
		adjust.set("biztype", action);
		adjust.set("srcrecordid", record.getPkValue());
		adjust.set("billid", record.get("billid"));
		adjust.set("billentryid", record.get("billentryid"));
		adjust.set("adjustamt", amount);
		return adjust;
	}
}
