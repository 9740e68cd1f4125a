// Stand-in of Accounts Receivable (fi.ar): PerformanceCostsDisposeVerifyECService, the KDTX service that carries the performance costs of written-off sales out-bills.
package kd.fi.ar.mservice.kdtx;

import java.util.Collection;

import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.Param;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Receivables keep no performance costs here, so nothing is carried; it only refuses a
 * call whose sales out-bill rows (entryids) or revenue confirmation rows (revcfmentryids) are not stored.
 */
public class PerformanceCostsDisposeVerifyECService {

	public void execute(Param param) {
		CommonParam p = (CommonParam) param;
		check("im_saloutbill", "billentry.id", (Collection<?>) p.get("entryids"));
		check("ar_revcfmbill", "entry.id", (Collection<?>) p.get("revcfmentryids"));
	}

	private static void check(String entity, String key, Collection<?> ids) {
		for (Object id : ids) {
			if (!QueryServiceHelper.exists(entity, new QFilter(key, "=", id).toArray())) {
				throw new IllegalArgumentException("No row " + id + " of " + entity);
			}
		}
	}
}
