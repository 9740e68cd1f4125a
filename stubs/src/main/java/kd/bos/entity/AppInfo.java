// Stand-in of the Cosmic host: kd.bos.entity.AppInfo, an application's metadata (id and number).
package kd.bos.entity;

public class AppInfo {

	private String id;

	private String number;

	public AppInfo(String id, String number) {
		this.id = id;
		this.number = number;
	}

	public String getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}
}
