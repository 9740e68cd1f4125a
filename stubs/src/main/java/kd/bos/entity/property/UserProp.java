// Stand-in of the Cosmic host: kd.bos.entity.property.UserProp, a user field.
package kd.bos.entity.property;

public class UserProp extends BasedataProp {

	/** The kind of filter control a filter grid shows for the field. */
	public String getFilterControlType() {
		return "user";
	}
}
