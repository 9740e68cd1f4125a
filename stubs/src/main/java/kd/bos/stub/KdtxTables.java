// Stand-in of the Cosmic host: kd.bos.stub.KdtxTables, the KDTX tables of the sys route (t_cbs_dtx_transaction, t_cbs_dtx_business) that the global sessions keep as they run.
package kd.bos.stub;

import java.util.Date;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * A committed global session is one transaction row (its xid, status, time) and one business row per business
 * object of its branches (xid, business type, business id, time). Status 3: its branches are running;
 * 4: all of them have run; 6: a branch failed and waits for its retry. Written outside the caller's transaction.
 */
public final class KdtxTables {

	public static final int RUNNING = 3;
	public static final int DONE = 4;
	public static final int FAILED = 6;

	private KdtxTables() {
	}

	public static void begin(String xid) {
		write("insert into t_cbs_dtx_transaction (fxid, fstatus, fcreate_time) values (?, ?, ?)", xid, RUNNING, new Date());
	}

	public static void business(String xid, String businessType, List<String> businessIds) {
		for (String businessId : businessIds) {
			write("insert into t_cbs_dtx_business (fid, fxid, fbusiness_type, fbusiness_id, fcreate_time) values (?, ?, ?, ?, ?)",
					Database.nextId(), xid, businessType, businessId, new Date());
		}
	}

	public static void status(String xid, int status) {
		write("update t_cbs_dtx_transaction set fstatus = ? where fxid = ?", status, xid);
	}

	private static void write(String sql, Object... params) {
		try (TXHandle outside = TX.notSupported()) {
			Database.update(sql, params);
		}
	}
}
