// Stand-in of the Cosmic host: kd.bos.entity.operate.result.OperationResult, what an operation did: success, the bills it passed, its errors.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

	private boolean success = true;
	private boolean showMessage = true;
	private String message;
	private final List<Object> successPkIds = new ArrayList<>();
	private final List<IOperateInfo> allErrorOrValidateInfo = new ArrayList<>();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public boolean isShowMessage() {
		return showMessage;
	}

	public void setShowMessage(boolean showMessage) {
		this.showMessage = showMessage;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public List<IOperateInfo> getAllErrorOrValidateInfo() {
		return allErrorOrValidateInfo;
	}

	/** The error messages among the operation's messages. */
	public List<OperateErrorInfo> getAllErrorInfo() {
		List<OperateErrorInfo> errors = new ArrayList<>();
		for (IOperateInfo info : allErrorOrValidateInfo) {
			if (info instanceof OperateErrorInfo) {
				errors.add((OperateErrorInfo) info);
			}
		}
		return errors;
	}
}
