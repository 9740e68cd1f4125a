// Stand-in of the Cosmic host: kd.bos.entity.property.ItemClassProp, an item-class field: base data whose entity another field names.
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {

	private String typePropName;

	/** The field that names the entity of the referenced row. */
	public String getTypePropName() {
		return typePropName;
	}

	public void setTypePropName(String typePropName) {
		this.typePropName = typePropName;
	}
}
