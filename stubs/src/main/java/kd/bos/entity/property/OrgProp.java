// Stand-in of the Cosmic host: kd.bos.entity.property.OrgProp, an organization field.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {

	/** The kind of filter control a filter grid shows for the field. */
	public String getFilterControlType() {
		return "org";
	}
}
