// Stand-in of MSBD (supply chain base data, data inspection): kd.mpscmm.msbd.datamanage.business.AbstractDmfPlugin, the base of a data inspection and repair plug-in.
package kd.mpscmm.msbd.datamanage.business;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.mpscmm.msbd.datamanage.common.pojo.FixLogInfo;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo;

public abstract class AbstractDmfPlugin implements Serializable {

	private static final long serialVersionUID = 1L;

	private InspectOptionInfo inspectOptionInfo;

	public InspectOptionInfo getInspectOptionInfo() {
		return inspectOptionInfo;
	}

	public void setInspectOptionInfo(InspectOptionInfo inspectOptionInfo) {
		this.inspectOptionInfo = inspectOptionInfo;
	}

	/** Inspects the rows of the checked entity; returns one error per faulty row. */
	public abstract List<OperateErrorInfo> exeInspectUnitExtPlugin(DataSet args);

	/** Repairs the inspected rows and logs the repairs: a plug-in that defines no repair of its own repairs nothing. */
	public List<FixLogInfo> fixMainDataSet(DataSet args) {
		return new ArrayList<>();
	}

	/** The error of one faulty row: the plug-in that found it, the message, the bill and entry, the bill number. */
	protected OperateErrorInfo getExpMsg(String pluginName, String message, Object billId, Object entryId, String billNo) {
		OperateErrorInfo errorInfo = new OperateErrorInfo(billId, message);
		errorInfo.setTitle(pluginName + " " + billNo + " " + entryId);
		return errorInfo;
	}
}
