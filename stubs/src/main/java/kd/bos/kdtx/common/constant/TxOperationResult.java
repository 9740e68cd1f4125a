// Stand-in of the Cosmic host: kd.bos.kdtx.common.constant.TxOperationResult, the outcome of a KDTX transaction step.
package kd.bos.kdtx.common.constant;

public enum TxOperationResult {

	SUCCESS("success", "成功"),
	FAIL("fail", "失败");

	private final String code;
	private final String name;

	TxOperationResult(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public static TxOperationResult get(String code) {
		for (TxOperationResult result : values()) {
			if (result.code.equals(code)) {
				return result;
			}
		}
		throw new IllegalArgumentException("TxOperationResult " + code);
	}
}
