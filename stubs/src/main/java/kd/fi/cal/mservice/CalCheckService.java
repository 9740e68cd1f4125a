// Stand-in of Cost Accounting (fi.cal): CalCheckService, cost accounting's handling of a purchase un-write-off.
package kd.fi.cal.mservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/** PURUNWRITEOFF, SALEUNWRITEOFF: the cost adjustments made from the records being un-written off are deleted. */
public class CalCheckService {

	public void doService(String action, Object param, DynamicObject[] records) {
		if (!"PURUNWRITEOFF".equals(action) && !"SALEUNWRITEOFF".equals(action)) {
			throw new UnsupportedOperationException("CalCheckService " + action);
		}
		List<Object> ids = new ArrayList<>();
		for (DynamicObject record : records) {
			ids.add(record.getPkValue());
		}
		DeleteServiceHelper.delete("cal_costadjustbill", new QFilter("srcrecordid", "in", ids).toArray());
	}
}
