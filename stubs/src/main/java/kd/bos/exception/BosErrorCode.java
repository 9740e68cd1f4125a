// Stand-in of the Cosmic host: kd.bos.exception.BosErrorCode, the platform's error codes.
package kd.bos.exception;

public class BosErrorCode {

	public static final ErrorCode bOS = new ErrorCode("bos.error", "%s");

	public static final ErrorCode downloadFailed = new ErrorCode("bos.downloadFailed", "%s");
}
