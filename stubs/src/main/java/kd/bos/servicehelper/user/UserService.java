// Stand-in of the Cosmic host: kd.bos.servicehelper.user.UserService, the current user's data as a filter builder needs it.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserService {

	public long getCurrentUserId() {
		return RequestContext.get().getCurrUserId();
	}
}
