// Stand-in of the Cosmic host: kd.bos.entity.property.ItemClassProp, an item-class field: base data whose entity another field names.
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
}
