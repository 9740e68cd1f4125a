// Stand-in of the Cosmic host: kd.bos.entity.property.MuliLangTextProp, a multi-language text field.
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {

	public MuliLangTextProp() {
		setPropertyType(String.class);
	}
}
