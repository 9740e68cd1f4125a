// Stand-in of the Cosmic host: kd.bos.entity.SubEntryType, the type of a sub-entry, the entry of an entry.
package kd.bos.entity;

public class SubEntryType extends EntryType {

	public SubEntryType() {
	}

	public SubEntryType(String name) {
		super(name);
	}
}
