// Stand-in of the Cosmic host: kd.bos.util.StringUtils, string helpers (those of commons-lang3).
package kd.bos.util;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
