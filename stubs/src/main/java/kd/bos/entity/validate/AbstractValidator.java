// Stand-in of the Cosmic host: kd.bos.entity.validate.AbstractValidator, a check an operation runs over its bills; errors go to the operation's result.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import java.util.HashSet;
import java.util.Set;

public abstract class AbstractValidator {

	protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
	protected String entityKey;
	protected String operateKey;
	private OperateOption option = OperateOption.create();
	private final List<String[]> errors = new ArrayList<>();

	public abstract void validate();

	public void setDataEntities(ExtendedDataEntity[] dataEntities) {
		this.dataEntities = dataEntities;
	}

	public ExtendedDataEntity[] getDataEntities() {
		return dataEntities;
	}

	public String getEntityKey() {
		return entityKey;
	}

	public void setEntityKey(String entityKey) {
		this.entityKey = entityKey;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public void setOperateKey(String operateKey) {
		this.operateKey = operateKey;
	}

	public OperateOption getOption() {
		return option;
	}

	public void setOption(OperateOption option) {
		this.option = option;
	}

	protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
		errors.add(new String[] {String.valueOf(dataEntity.getBillPkId()), message});
	}

	/** The errors found: bill id and message. */
	public List<String[]> getErrors() {
		return errors;
	}

	/** The fields the validator reads, loaded with the bills; a validator adds its own to the set. */
	public Set<String> preparePropertys() {
		return new HashSet<>();
	}
}
