// Stand-in of the Cosmic host: kd.bos.servicehelper.parameter.SystemParamServiceHelper, application parameters by organization.
package kd.bos.servicehelper.parameter;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {

	public static Object loadAppParameterFromCache(AppParam appParam, String paramName) {
		throw new UnsupportedOperationException("SystemParamServiceHelper.loadAppParameterFromCache");
	}
}
