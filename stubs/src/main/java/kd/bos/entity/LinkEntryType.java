// Stand-in of the Cosmic host: kd.bos.entity.LinkEntryType, the type of the link entry that records the source rows of a bill.
package kd.bos.entity;

public class LinkEntryType extends EntryType {

	public LinkEntryType() {
	}

	public LinkEntryType(String name) {
		super(name);
	}
}
