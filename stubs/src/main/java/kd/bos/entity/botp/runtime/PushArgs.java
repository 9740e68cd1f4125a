// Stand-in of the Cosmic host: kd.bos.entity.botp.runtime.PushArgs, what a push (conversion of source rows into a target bill) is asked to do.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;

public class PushArgs {

	private String sourceEntityNumber;
	private String targetEntityNumber;
	private String ruleId;
	private boolean hasRight;
	private List<ListSelectedRow> selectedRows = new ArrayList<>();
	private final Map<String, String> customParams = new HashMap<>();

	public String getSourceEntityNumber() {
		return sourceEntityNumber;
	}

	public void setSourceEntityNumber(String sourceEntityNumber) {
		this.sourceEntityNumber = sourceEntityNumber;
	}

	public String getTargetEntityNumber() {
		return targetEntityNumber;
	}

	public void setTargetEntityNumber(String targetEntityNumber) {
		this.targetEntityNumber = targetEntityNumber;
	}

	public String getRuleId() {
		return ruleId;
	}

	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}

	public boolean isHasRight() {
		return hasRight;
	}

	public void setHasRight(boolean hasRight) {
		this.hasRight = hasRight;
	}

	public List<ListSelectedRow> getSelectedRows() {
		return selectedRows;
	}

	public void setSelectedRows(List<ListSelectedRow> selectedRows) {
		this.selectedRows = selectedRows;
	}

	public Map<String, String> getCustomParams() {
		return customParams;
	}

	public void addCustomParam(String key, String value) {
		customParams.put(key, value);
	}
}
