// Stand-in of the Cosmic host: kd.bos.util.ExceptionUtils, the stack trace of an exception as text.
package kd.bos.util;

public class ExceptionUtils {

	public static String getExceptionStackTraceMessage(Throwable e) {
		return org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(e);
	}
}
