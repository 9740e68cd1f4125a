// Stand-in of the Cosmic host: kd.bos.isv.ISVService, the developer (ISV) the environment runs as.
package kd.bos.isv;

public class ISVService {

	/** The environment is the product's own: Kingdee. */
	private static final ISVInfo ISV = new ISVInfo("kingdee");

	public static ISVInfo getISVInfo() {
		return ISV;
	}
}
