// Stand-in of the Cosmic host: kd.bos.entity.botp.runtime.SourceBillReport, only what the write-off module calls.
package kd.bos.entity.botp.runtime;

public class SourceBillReport {

	private boolean success = true;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}
}
