// Stand-in of the Cosmic host: kd.bos.entity.operate.result.OperateErrorInfo, one error message of an operation or a check.
package kd.bos.entity.operate.result;

public class OperateErrorInfo extends OperateInfo {

	private String title;

	public OperateErrorInfo(Object pkValue, String message) {
		super(pkValue, message);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
