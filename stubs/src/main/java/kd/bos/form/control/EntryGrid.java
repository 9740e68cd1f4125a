// Stand-in of the Cosmic host: kd.bos.form.control.EntryGrid, the grid of an entry.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends AbstractGrid {
	private int focusRow = -1;

	public void setFocusRow(int focusRow) {
		this.focusRow = focusRow;
	}

	public EntryState getEntryState() {
		return new EntryState(focusRow, getSelectRows());
	}

	/** The grid's focused row and selected rows. */
	public static class EntryState {

		private final int focusRow;
		private final int[] selectedRows;

		public EntryState(int focusRow, int[] selectedRows) {
			this.focusRow = focusRow;
			this.selectedRows = selectedRows;
		}

		public int getFocusRow() {
			return focusRow;
		}

		public int[] getSelectedRows() {
			return selectedRows;
		}
	}

	private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

	public void addRowClickListener(RowClickEventListener listener) {
		rowClickListeners.add(listener);
	}

	public List<RowClickEventListener> getRowClickListeners() {
		return rowClickListeners;
	}

	/** Selects one row and moves the focus to it; -1 selects none. The page then clicks the row it selected. */
	public void selectRows(int row) {
		selectRows(row < 0 ? new int[0] : new int[] {row});
		setFocusRow(row);
		if (getView() instanceof kd.bos.stub.FormView) {
			((kd.bos.stub.FormView) getView()).rowSelected(getKey(), row);
		}
	}
}
