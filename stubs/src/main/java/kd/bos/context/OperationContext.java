// Stand-in of the Cosmic host: kd.bos.context.OperationContext, what the client asked for in the current request (e.g. the method "entryRowClick").
package kd.bos.context;

public class OperationContext {

	private static final ThreadLocal<OperationContext> CURRENT = ThreadLocal.withInitial(OperationContext::new);

	private String opMethod;

	public static OperationContext get() {
		return CURRENT.get();
	}

	/** The client method of the request, set by the form runtime. */
	public String getOpMethod() {
		return opMethod;
	}

	public void setOpMethod(String opMethod) {
		this.opMethod = opMethod;
	}
}
