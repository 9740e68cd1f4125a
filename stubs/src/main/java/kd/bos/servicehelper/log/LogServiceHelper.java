// Stand-in of the Cosmic host: kd.bos.servicehelper.log.LogServiceHelper, the business operation log; here its lines go to the log (stderr).
package kd.bos.servicehelper.log;

import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LogServiceHelper {

	private static final Log LOG = LogFactory.getLog(LogServiceHelper.class);

	public static void addLog(OpLogAppInfo appLogInfo) {
		LOG.info(appLogInfo.toString());
	}
}
