// Stand-in of the Cosmic host: kd.bos.form.field.FieldEdit, the edit control of a field: the field key it shows.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {

	private String fieldKey;

	public String getFieldKey() {
		return fieldKey;
	}

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}
}
