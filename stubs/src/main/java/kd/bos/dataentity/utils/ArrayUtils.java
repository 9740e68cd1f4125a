// Stand-in of the Cosmic host: kd.bos.dataentity.utils.ArrayUtils, array helpers.
package kd.bos.dataentity.utils;

public class ArrayUtils {

	public static boolean isEmpty(Object[] array) {
		return array == null || array.length == 0;
	}
}
