// Stand-in of the Cosmic host: kd.bos.entity.botp.runtime.ConvertOperationResult, only what the write-off module calls.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {

	private boolean success = true;
	private String message;
	private final List<SourceBillReport> billReports = new ArrayList<>();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<SourceBillReport> getBillReports() {
		return billReports;
	}

	public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider refDataProvider, MainEntityType mainType) {
		throw new UnsupportedOperationException("ConvertOperationResult.loadTargetDataObjects");
	}
}
