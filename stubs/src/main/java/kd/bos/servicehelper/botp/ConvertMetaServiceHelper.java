// Stand-in of the Cosmic host: kd.bos.servicehelper.botp.ConvertMetaServiceHelper, only what the write-off module calls.
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.TableDefine;

public class ConvertMetaServiceHelper {

	public static TableDefine loadTableDefine(Long tableId) {
		throw new UnsupportedOperationException("ConvertMetaServiceHelper.loadTableDefine");
	}
}
