// Stand-in of the Cosmic host: kd.bos.context.RequestContext, the current request: one fixed user and tenant.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

	private static final RequestContext CURRENT = new RequestContext();

	private final String traceId = UUID.randomUUID().toString().replace("-", "");

	public static RequestContext get() {
		return CURRENT;
	}

	public String getAccountId() {
		return "1";
	}

	public String getTenantId() {
		return "writeoff";
	}

	public long getCurrUserId() {
		return 1L;
	}

	public String getUserId() {
		return "1";
	}

	public long getOrgId() {
		return 1L;
	}

	public String getTraceId() {
		return traceId;
	}

	public String getClient() {
		return "web";
	}

	public String getLoginIP() {
		return "127.0.0.1";
	}

	public Lang getLang() {
		return Lang.zh_CN;
	}

	/** The languages of the host; one here. */
	public enum Lang {
		zh_CN
	}
}
