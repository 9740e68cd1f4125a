// Stand-in of the Cosmic host: kd.bos.servicehelper.DispatchServiceHelper, calls to a named micro-service.
package kd.bos.servicehelper;

public class DispatchServiceHelper {

	public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
		throw new UnsupportedOperationException("DispatchServiceHelper.invokeBizService");
	}
}
