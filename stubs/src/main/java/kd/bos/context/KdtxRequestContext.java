// Stand-in of the Cosmic host: kd.bos.context.KdtxRequestContext, the KDTX global session of the current request.
package kd.bos.context;

public class KdtxRequestContext {

	private static final KdtxRequestContext CURRENT = new KdtxRequestContext();

	public static KdtxRequestContext get() {
		return CURRENT;
	}

	/** Whether no KDTX global session is open (the last one has committed). */
	public boolean isCommitted() {
		return kd.bos.kdtx.sdk.session.ec.ECGlobalSession.currentXid() == null;
	}

	public String getXid() {
		return kd.bos.kdtx.sdk.session.ec.ECGlobalSession.currentXid();
	}
}
