// Stand-in of the Cosmic host: kd.bos.util.StdConfig, the platform's standard configuration items (read from the system properties).
package kd.bos.util;

public class StdConfig {

	public static String get(String key) {
		return System.getProperty(key);
	}
}
