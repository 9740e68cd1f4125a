// Stand-in of the Cosmic host: kd.bos.entity.AppMetadataCache, the metadata of applications by number.
package kd.bos.entity;

public class AppMetadataCache {

	public static AppInfo getAppInfo(String appNumber) {
		throw new UnsupportedOperationException("AppMetadataCache.getAppInfo");
	}
}
