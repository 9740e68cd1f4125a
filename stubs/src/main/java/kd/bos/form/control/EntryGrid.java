// Stand-in of the Cosmic host: kd.bos.form.control.EntryGrid, the grid of an entry.
package kd.bos.form.control;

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
}
