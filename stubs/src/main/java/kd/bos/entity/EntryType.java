// Stand-in of the Cosmic host: kd.bos.entity.EntryType, the type of an entry of an entity.
package kd.bos.entity;

public class EntryType extends EntityType {

	public EntryType() {
	}

	public EntryType(String name) {
		super(name);
	}
}
