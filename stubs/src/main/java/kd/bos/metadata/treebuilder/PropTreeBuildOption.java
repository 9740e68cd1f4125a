// Stand-in of the Cosmic host: kd.bos.metadata.treebuilder.PropTreeBuildOption, the options of a field tree built by FormTreeBuilder.
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropTreeBuildOption {

	private boolean onlyPhysicsField;
	private boolean includePKField;
	private boolean includeEntryEntityAsKeyPrefix;
	private IDataEntityProperty matchedProperty;

	/** Only fields stored in a table. */
	public void setOnlyPhysicsField(boolean onlyPhysicsField) {
		this.onlyPhysicsField = onlyPhysicsField;
	}

	/** Also the primary keys of the header and entries. */
	public void setIncludePKField(boolean includePKField) {
		this.includePKField = includePKField;
	}

	/** An entry's field keys start with "<entry>.". */
	public void setIncludeEntryEntityAsKeyPrefix(boolean includeEntryEntityAsKeyPrefix) {
		this.includeEntryEntityAsKeyPrefix = includeEntryEntityAsKeyPrefix;
	}

	/** Only fields like this one. */
	public void setMatchedProperty(IDataEntityProperty matchedProperty) {
		this.matchedProperty = matchedProperty;
	}

	public boolean isOnlyPhysicsField() {
		return onlyPhysicsField;
	}

	public boolean isIncludePKField() {
		return includePKField;
	}

	public boolean isIncludeEntryEntityAsKeyPrefix() {
		return includeEntryEntityAsKeyPrefix;
	}

	public IDataEntityProperty getMatchedProperty() {
		return matchedProperty;
	}
}
