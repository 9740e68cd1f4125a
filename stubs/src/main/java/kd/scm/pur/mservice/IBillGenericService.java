// Stand-in of Purchase (scm.pur): IBillGenericService, whether supplier collaboration is in use.
package kd.scm.pur.mservice;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class IBillGenericService {

	/** True when a supplier takes part in supplier collaboration (bd_supplier.issuppcolla). */
	public Boolean isCQConfig() {
		return QueryServiceHelper.exists("bd_supplier", new QFilter("issuppcolla", "=", Boolean.TRUE).toArray());
	}
}
