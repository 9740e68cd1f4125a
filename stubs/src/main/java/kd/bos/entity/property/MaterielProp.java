// Stand-in of the Cosmic host: kd.bos.entity.property.MaterielProp, a material field.
package kd.bos.entity.property;

public class MaterielProp extends BasedataProp {
}
