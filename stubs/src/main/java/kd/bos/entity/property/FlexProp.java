// Stand-in of the Cosmic host: kd.bos.entity.property.FlexProp, a flexible (auxiliary) field.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
}
