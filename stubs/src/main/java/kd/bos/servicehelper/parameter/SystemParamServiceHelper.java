// Stand-in of the Cosmic host: kd.bos.servicehelper.parameter.SystemParamServiceHelper, application parameters by organization, read from the stored parameters (bos_appparameter).
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {

	/** The value of an application's parameter for an organization; null when it is not set. */
	public static Object loadAppParameterFromCache(AppParam appParam, String paramName) {
		DynamicObject param = QueryServiceHelper.queryOne("bos_appparameter", "paramvalue",
				new QFilter("appid", "=", appParam.getAppId()).and("orgid", "=", appParam.getOrgId())
						.and("paramkey", "=", paramName).toArray());
		return param == null ? null : param.getString("paramvalue");
	}
}
