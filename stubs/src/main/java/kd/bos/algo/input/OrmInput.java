// Stand-in of the Cosmic host: kd.bos.algo.input.OrmInput, an ORM query that feeds a DataSet.
package kd.bos.algo.input;

import kd.bos.orm.query.QFilter;

public class OrmInput {

	private final String algoKey;
	private final String entityName;
	private final String selectFields;
	private final QFilter[] filters;

	public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters) {
		this.algoKey = algoKey;
		this.entityName = entityName;
		this.selectFields = selectFields;
		this.filters = filters;
	}

	public String getAlgoKey() {
		return algoKey;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getSelectFields() {
		return selectFields;
	}

	public QFilter[] getFilters() {
		return filters;
	}
}
