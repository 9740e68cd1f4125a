// Stand-in of the Cosmic host: kd.bos.list.ListShowParameter, what a list is opened with.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

	private String billFormId;
	private ListFilterParameter listFilterParameter = new ListFilterParameter();
	private LinkQueryPkIdCollection linkQueryPkIdCollection;
	private boolean showFilter = true;
	private boolean showQuickFilter = true;

	public String getBillFormId() {
		return billFormId;
	}

	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
	}

	public ListFilterParameter getListFilterParameter() {
		return listFilterParameter;
	}

	public void setListFilterParameter(ListFilterParameter listFilterParameter) {
		this.listFilterParameter = listFilterParameter;
	}

	public LinkQueryPkIdCollection getLinkQueryPkIdCollection() {
		return linkQueryPkIdCollection;
	}

	public void setLinkQueryPkIdCollection(LinkQueryPkIdCollection linkQueryPkIdCollection) {
		this.linkQueryPkIdCollection = linkQueryPkIdCollection;
	}

	public boolean isShowFilter() {
		return showFilter;
	}

	public void setShowFilter(boolean showFilter) {
		this.showFilter = showFilter;
	}

	public boolean isShowQuickFilter() {
		return showQuickFilter;
	}

	public void setShowQuickFilter(boolean showQuickFilter) {
		this.showQuickFilter = showQuickFilter;
	}

	private boolean multiSelect;
	private Object[] selectedRows;

	public boolean isMultiSelect() {
		return multiSelect;
	}

	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	public Object[] getSelectedRows() {
		return selectedRows;
	}

	/** The primary keys shown as already selected. */
	public void setSelectedRows(Object[] selectedRows) {
		this.selectedRows = selectedRows;
	}
}
