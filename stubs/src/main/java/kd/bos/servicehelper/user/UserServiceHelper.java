// Stand-in of the Cosmic host: kd.bos.servicehelper.user.UserServiceHelper, the current user.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {

	public static long getCurrentUserId() {
		return RequestContext.get().getCurrUserId();
	}
}
