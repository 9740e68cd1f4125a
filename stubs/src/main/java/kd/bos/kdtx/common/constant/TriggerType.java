// Stand-in of the Cosmic host: kd.bos.kdtx.common.constant.TriggerType, what started a KDTX branch: the commit or a manual retry.
package kd.bos.kdtx.common.constant;

public enum TriggerType {

	/** 全局事务提交后自动执行 */
	AUTO(0, "自动"),
	/** 手工重试 */
	MANUAL(1, "手工");

	private final int code;
	private final String name;

	TriggerType(int code, String name) {
		this.code = code;
		this.name = name;
	}

	public int getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public static TriggerType get(int code) {
		for (TriggerType type : values()) {
			if (type.code == code) {
				return type;
			}
		}
		throw new IllegalArgumentException("TriggerType " + code);
	}
}
