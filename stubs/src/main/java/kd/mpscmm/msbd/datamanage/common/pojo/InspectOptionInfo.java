// Stand-in of MSBD (supply chain base data, data inspection): kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo, the options of one inspection run.
package kd.mpscmm.msbd.datamanage.common.pojo;

import java.io.Serializable;

public class InspectOptionInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The kind of business data the running inspection plug-in checks. */
	private int bizDataType;

	public int getBizDataType() {
		return bizDataType;
	}

	public void setBizDataType(int bizDataType) {
		this.bizDataType = bizDataType;
	}
}
