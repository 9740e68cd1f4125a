// Stand-in of the Cosmic host: kd.bos.dataentity.utils.ObjectUtils, object helpers (those of commons-lang3).
package kd.bos.dataentity.utils;

import java.util.Objects;

public class ObjectUtils extends org.apache.commons.lang3.ObjectUtils {

	public static boolean nullSafeEquals(Object a, Object b) {
		return Objects.deepEquals(a, b);
	}
}
