// Stand-in of Cost Accounting (fi.cal): CalUnWriteOffCheckService, cost accounting's check before an un-write-off.
package kd.fi.cal.mservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** PURUNWRITEOFF, SALEUNWRITEOFF: refused while a cost adjustment made from one of the records is audited. */
public class CalUnWriteOffCheckService {

	public void doCheck(DynamicObject[] records, String action) {
		if (!"PURUNWRITEOFF".equals(action) && !"SALEUNWRITEOFF".equals(action)) {
			throw new UnsupportedOperationException("CalUnWriteOffCheckService " + action);
		}
		List<Object> ids = new ArrayList<>();
		for (DynamicObject record : records) {
			ids.add(record.getPkValue());
		}
		if (QueryServiceHelper.exists("cal_costadjustbill", new QFilter("srcrecordid", "in", ids)
				.and("billstatus", "=", "C").toArray())) {
			throw new KDBizException("核销记录已生成审核的成本调整单，不能反核销。");
		}
	}
}
