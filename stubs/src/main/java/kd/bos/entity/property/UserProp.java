// Stand-in of the Cosmic host: kd.bos.entity.property.UserProp, a user field.
package kd.bos.entity.property;

public class UserProp extends BasedataProp {
}
