// Stand-in of the Cosmic host: kd.bos.entity.function.FunctionManage, the library of functions an expression may call.
package kd.bos.entity.function;

public class FunctionManage {

	private static final FunctionManage INSTANCE = new FunctionManage();

	public static FunctionManage get() {
		return INSTANCE;
	}
}
