// Stand-in of the Cosmic host: kd.bos.entity.formula.RowDataModel, the data of one row for formulas.
package kd.bos.entity.formula;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class RowDataModel {

	/** The field of the entity by key: "field", or "entry.field". */
	public static IDataEntityProperty findProperty(MainEntityType mainType, String key) {
		return mainType.findProperty(key);
	}
}
