// Stand-in of the Cosmic host: kd.bos.list.BillList, the grid of a list form: the rows the user selected.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {

	private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

	public ListSelectedRowCollection getSelectedRows() {
		return selectedRows;
	}

	public void setSelectedRows(ListSelectedRowCollection selectedRows) {
		this.selectedRows = selectedRows;
	}
}
