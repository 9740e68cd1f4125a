// Stand-in of the Cosmic host: kd.bos.isv.ISVInfo, the developer (ISV) of the environment; its id prefixes the forms and fields it adds.
package kd.bos.isv;

public class ISVInfo {

	private final String id;

	public ISVInfo(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
