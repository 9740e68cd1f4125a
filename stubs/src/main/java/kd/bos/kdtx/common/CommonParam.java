// Stand-in of the Cosmic host: kd.bos.kdtx.common.CommonParam, the named values a KDTX service is registered with.
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> implements Param {

	private static final long serialVersionUID = 1L;
}
