// Stand-in of the Cosmic host: kd.bos.entity.AppMetadataCache, the metadata of applications by number.
package kd.bos.entity;

public class AppMetadataCache {

	/** An application's metadata: here an application's id is its number. */
	public static AppInfo getAppInfo(String appNumber) {
		return new AppInfo(appNumber);
	}
}
