// Stand-in of the Cosmic host: kd.bos.form.field.FieldEdit, the edit control of a field: the field key it shows.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.entity.datamodel.IDataModel;

public class FieldEdit extends Control {

	private String fieldKey;

	public String getFieldKey() {
		return fieldKey;
	}

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}

	/** The data model of the form the control is on. */
	public IDataModel getModel() {
		return getView().getModel();
	}
}
