// Stand-in of Cost Accounting (fi.cal): CalBizService, cost accounting's handling of a purchase write-off.
package kd.fi.cal.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * PURWRITEOFF: for each purchase write-off record (cal_purwfrecord) whose payable side's local amount differs from
 * the purchase-in side's, a saved cost adjustment (cal_costadjustbill) of the in-bill row by that difference.
 * MATERIALWRITEOFF: see CalMaterialWriteOff.
 * Other actions are not stood in.
 */
public class CalBizService {

	public void doService(String action, Object param, DynamicObject[] records) {
		if (!"MATERIALWRITEOFF".equals(action)) {
			throw new UnsupportedOperationException("CalBizService " + action);
		}
		CalMaterialWriteOff.writeOff(records);
	}

	public void doService(String action, Object param, Collection<Long> recordIds, String verifyRecordEntity) {
		if (!"PURWRITEOFF".equals(action)) {
			throw new UnsupportedOperationException("CalBizService " + action);
		}
		List<DynamicObject> adjusts = new ArrayList<>();
		for (DynamicObject record : BusinessDataServiceHelper.load("cal_purwfrecord",
				"billid,billentryid,localverifyamt,entry.e_localverifyamt", new QFilter("id", "in", recordIds).toArray())) {
			BigDecimal payable = BigDecimal.ZERO;
			for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
				payable = payable.add(row.getBigDecimal("e_localverifyamt"));
			}
			BigDecimal diff = payable.subtract(record.getBigDecimal("localverifyamt"));
			if (diff.signum() == 0) {
				continue;
			}
			DynamicObject adjust = BusinessDataServiceHelper.newDynamicObject("cal_costadjustbill");
			adjust.set("billstatus", "A");
			adjust.set("biztype", action);
			adjust.set("srcrecordid", record.getPkValue());
			adjust.set("billid", record.get("billid"));
			adjust.set("billentryid", record.get("billentryid"));
			adjust.set("adjustamt", diff);
			adjusts.add(adjust);
		}
		SaveServiceHelper.save(adjusts.toArray(new DynamicObject[0]));
	}
}
