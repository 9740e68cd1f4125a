// Stand-in of the Cosmic host: kd.bos.entity.function.FunctionManage, the library of user-defined functions an expression may call (none are registered here).
package kd.bos.entity.function;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FunctionManage {

	private static final FunctionManage INSTANCE = new FunctionManage();

	private final Map<String, BOSUDFunction> funcMap = new ConcurrentHashMap<>();

	public static FunctionManage get() {
		return INSTANCE;
	}

	/** The registered functions by name. */
	public Map<String, BOSUDFunction> getFuncMap() {
		return funcMap;
	}
}
