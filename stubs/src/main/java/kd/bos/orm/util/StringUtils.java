// Stand-in of the Cosmic host: kd.bos.orm.util.StringUtils, string helpers (those of commons-lang3).
package kd.bos.orm.util;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
