// Stand-in of the Cosmic host: kd.bos.entity.AppInfo, an application's metadata (its id).
package kd.bos.entity;

public class AppInfo {

	private String id;

	public AppInfo(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
