// Stand-in of the Cosmic host: kd.bos.entity.property.MuliLangTextProp, a multi-language text field.
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {

	public MuliLangTextProp() {
		setPropertyType(String.class);
	}

	private boolean gl = true;

	/** Whether the general-language text is also kept in the entity's own table. */
	public boolean isGL() {
		return gl;
	}

	public void setGL(boolean gl) {
		this.gl = gl;
	}
}
