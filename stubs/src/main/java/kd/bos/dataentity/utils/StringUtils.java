// Stand-in of the Cosmic host: kd.bos.dataentity.utils.StringUtils, string helpers (those of commons-lang3).
package kd.bos.dataentity.utils;

public class StringUtils extends org.apache.commons.lang3.StringUtils {

	/** Whether the value's text is not blank (null is blank). */
	public static boolean isNotBlank(Object value) {
		return value != null && isNotBlank(value.toString());
	}
}
