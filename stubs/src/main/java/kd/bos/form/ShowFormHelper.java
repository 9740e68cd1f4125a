// Stand-in of the Cosmic host: kd.bos.form.ShowFormHelper, builds the show parameters of common forms (an entity's F7 list).
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

	/** The F7 list of an entity, opened modal. */
	public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setFormId("bos_listf7");
		parameter.setBillFormId(formId);
		parameter.setMultiSelect(isMultiSelect);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		return parameter;
	}
}
