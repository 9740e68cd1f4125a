// Stand-in of the Cosmic host: kd.bos.servicehelper.botp.ConvertServiceHelper, pushes source rows into target bills by a conversion rule (the host's BOTP engine).
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.stub.Botp;

public class ConvertServiceHelper {

	public static ConvertOperationResult push(PushArgs pushArgs) {
		return Botp.push(pushArgs);
	}
}
