// Stand-in of the Cosmic host: kd.bos.kdtx.common.constant.ActionType, the stage of a KDTX transaction a log line is about.
package kd.bos.kdtx.common.constant;

public enum ActionType {

	/** 执行分支事务 */
	EXECUTE("execute", "执行分支事务");

	private final String code;
	private final String name;

	ActionType(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public static ActionType get(String code) {
		for (ActionType type : values()) {
			if (type.code.equals(code)) {
				return type;
			}
		}
		throw new IllegalArgumentException("ActionType " + code);
	}
}
