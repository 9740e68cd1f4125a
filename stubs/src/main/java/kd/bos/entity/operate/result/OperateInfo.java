// Stand-in of the Cosmic host: kd.bos.entity.operate.result.OperateInfo, one message of an operation's result.
package kd.bos.entity.operate.result;

public class OperateInfo implements IOperateInfo {

	private final Object pkValue;
	private final String message;

	public OperateInfo(Object pkValue, String message) {
		this.pkValue = pkValue;
		this.message = message;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public Object getPkValue() {
		return pkValue;
	}
}
