// Stand-in of the Cosmic host: kd.bos.kdtx.sdk.ext.consumer.ECServiceHelper, registers a final-consistency (KDTX) service in the current transaction.
package kd.bos.kdtx.sdk.ext.consumer;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;

public class ECServiceHelper {

	/** Begins the scene's global session if none is open and registers the service with its parameter. */
	public static void execute(String scenesCode, String branchScenesCode, String cloudId, String appId, String dbRoute,
			String serviceName, Param param, String bizId) {
		if (KdtxRequestContext.get().isCommitted()) {
			ECGlobalSession.begin(scenesCode, DBRoute.of(dbRoute));
		}
		ECGlobalSession.register(cloudId, appId, serviceName, param, branchScenesCode, bizId);
	}
}
