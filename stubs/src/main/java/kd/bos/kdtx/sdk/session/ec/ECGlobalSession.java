// Stand-in of the Cosmic host: kd.bos.kdtx.sdk.session.ec.ECGlobalSession, the KDTX global session: services registered now run after the commit.
package kd.bos.kdtx.sdk.session.ec;

import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.Param;

public class ECGlobalSession {

	public static void begin(String scenesCode, DBRoute route) {
		throw new UnsupportedOperationException("ECGlobalSession.begin");
	}

	public static void register(String cloudId, String appId, String serviceName, Param param, String branchScenesCode,
			String bizId) {
		throw new UnsupportedOperationException("ECGlobalSession.register");
	}

	public static void setBusinessType(String businessType) {
		throw new UnsupportedOperationException("ECGlobalSession.setBusinessType");
	}

	public static void setBusinessInfo(List<String> businessInfo) {
		throw new UnsupportedOperationException("ECGlobalSession.setBusinessInfo");
	}

	public static void setAsync(boolean async) {
		throw new UnsupportedOperationException("ECGlobalSession.setAsync");
	}
}
