// Stand-in of the Cosmic host: kd.bos.entity.property.AssistantProp, an assistant data field.
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {
}
