// Stand-in of the Cosmic host: kd.bos.servicehelper.botp.ConvertServiceHelper, only what the write-off module calls.
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;

public class ConvertServiceHelper {

	public static ConvertOperationResult push(PushArgs args) {
		throw new UnsupportedOperationException("ConvertServiceHelper.push");
	}
}
