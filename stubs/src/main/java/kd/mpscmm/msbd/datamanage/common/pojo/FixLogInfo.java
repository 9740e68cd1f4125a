// Stand-in of MSBD (supply chain base data, data inspection): kd.mpscmm.msbd.datamanage.common.pojo.FixLogInfo, the log of one data repair.
package kd.mpscmm.msbd.datamanage.common.pojo;

import java.io.Serializable;

public class FixLogInfo implements Serializable {

	private static final long serialVersionUID = 1L;
}
