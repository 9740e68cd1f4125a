// Stand-in of the Cosmic host: kd.bos.entity.property.OrgProp, an organization field.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
}
