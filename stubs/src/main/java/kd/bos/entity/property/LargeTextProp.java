// Stand-in of the Cosmic host: kd.bos.entity.property.LargeTextProp, a large text field.
package kd.bos.entity.property;

public class LargeTextProp extends TextProp {

	public LargeTextProp() {
		setPropertyType(String.class);
	}

	/** The kind of control a client shows for the field. */
	public String getClientType() {
		return "largetext";
	}
}
