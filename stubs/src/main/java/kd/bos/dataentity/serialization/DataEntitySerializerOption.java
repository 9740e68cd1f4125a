// Stand-in of the Cosmic host: kd.bos.dataentity.serialization.DataEntitySerializerOption, what a row's serialization includes.
package kd.bos.dataentity.serialization;

/**
 * The serializer here reads only the collection and complex flags. includeDataEntityState and
 * includeType are kept but change nothing in its output.
 */
public class DataEntitySerializerOption {

	private boolean includeCollectionProperty = true;
	private boolean includeComplexProperty = true;
	private boolean includeDataEntityState;
	private boolean includeType;

	public boolean isIncludeCollectionProperty() {
		return includeCollectionProperty;
	}

	public void setIncludeCollectionProperty(boolean value) {
		this.includeCollectionProperty = value;
	}

	public boolean isIncludeComplexProperty() {
		return includeComplexProperty;
	}

	public void setIncludeComplexProperty(boolean value) {
		this.includeComplexProperty = value;
	}

	public boolean isIncludeDataEntityState() {
		return includeDataEntityState;
	}

	public void setIncludeDataEntityState(boolean value) {
		this.includeDataEntityState = value;
	}

	public boolean isIncludeType() {
		return includeType;
	}

	public void setIncludeType(boolean value) {
		this.includeType = value;
	}
}
