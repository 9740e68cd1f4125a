// Stand-in of the Cosmic host: kd.bos.algo.Field, a field of a DataSet.
package kd.bos.algo;

public class Field {

	private final String name;
	private final DataType dataType;
	private String alias;

	public Field(String name, DataType dataType) {
		this.name = name;
		this.dataType = dataType;
		this.alias = name;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public DataType getDataType() {
		return dataType;
	}
}
