// Stand-in of the Cosmic host: kd.bos.entity.botp.runtime.ConvertOperationResult, what a push did: success, message, the target bills it built.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {

	private boolean success = true;
	private String message;
	private String targetEntityNumber;
	private final List<DynamicObject> targetDataObjects = new ArrayList<>();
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

	public String getTargetEntityNumber() {
		return targetEntityNumber;
	}

	public void setTargetEntityNumber(String targetEntityNumber) {
		this.targetEntityNumber = targetEntityNumber;
	}

	public List<DynamicObject> getTargetDataObjects() {
		return targetDataObjects;
	}

	/** The target bills built, with their base data filled by the provider. */
	public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType type) {
		provider.fillReferenceData(targetDataObjects.toArray(), type);
		return targetDataObjects;
	}

	/** One report per source bill: whether it could be pushed. */
	public List<SourceBillReport> getBillReports() {
		return billReports;
	}
}
