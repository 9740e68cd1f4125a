// Stand-in of the Cosmic host: kd.bos.entity.datamodel.AbstractFormDataModel, the base of a form's data model; it can fill an entry in one go.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {

	/** Adds one entry row per row of the setter, with its field values; returns the new rows' indexes. */
	public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
		int[] rows = new int[setter.getCount()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = createNewEntryRow(entryKey);
			for (String field : setter.getFields()) {
				setValue(field, setter.getValue(field, i), rows[i]);
			}
		}
		return rows;
	}
}
