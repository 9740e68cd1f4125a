// Stand-in of the Cosmic host: kd.bos.form.operate.FormOperate, an operation a form runs: its entity, name and parameters.
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class FormOperate extends AbstractOperate {

	private String entityId;
	private LocaleString operateName;
	private final Map<String, Object> parameter = new HashMap<>();

	public FormOperate(String operateKey) {
		super(operateKey);
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public LocaleString getOperateName() {
		return operateName;
	}

	public void setOperateName(LocaleString operateName) {
		this.operateName = operateName;
	}

	/** The operation's parameters as the metadata declares them (for an entry operation, "entryId"). */
	public Map<String, Object> getParameter() {
		return parameter;
	}
}
