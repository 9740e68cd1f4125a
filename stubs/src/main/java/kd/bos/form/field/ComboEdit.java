// Stand-in of the Cosmic host: kd.bos.form.field.ComboEdit, the editor of a combo field.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {

	private List<ComboItem> comboItems = new ArrayList<>();

	public void setComboItems(List<ComboItem> comboItems) {
		this.comboItems = comboItems;
	}

	public List<ComboItem> getComboItems() {
		return comboItems;
	}
}
