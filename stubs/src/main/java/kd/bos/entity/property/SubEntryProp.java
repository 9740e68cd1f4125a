// Stand-in of the Cosmic host: kd.bos.entity.property.SubEntryProp, a sub-entry field: rows under each row of an entry.
package kd.bos.entity.property;

import kd.bos.entity.EntryType;

public class SubEntryProp extends EntryProp {

	public SubEntryProp() {
	}

	public SubEntryProp(String name, EntryType itemType) {
		super(name, itemType);
	}
}
