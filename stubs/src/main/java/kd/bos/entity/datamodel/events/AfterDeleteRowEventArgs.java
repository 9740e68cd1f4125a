// Stand-in of the Cosmic host: kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs, rows deleted from an entry: the entry and the deleted rows' indexes.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

public class AfterDeleteRowEventArgs {

	private final EntryProp entryProp;
	private final int[] rowIndexs;

	public AfterDeleteRowEventArgs(EntryProp entryProp, int[] rowIndexs) {
		this.entryProp = entryProp;
		this.rowIndexs = rowIndexs;
	}

	public EntryProp getEntryProp() {
		return entryProp;
	}

	public int[] getRowIndexs() {
		return rowIndexs;
	}
}
