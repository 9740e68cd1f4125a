// Stand-in of the Cosmic host: kd.bos.dataentity.entity.OrmLocaleValue, a multi-language text as the ORM loads it.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

	public OrmLocaleValue() {
	}

	public OrmLocaleValue(String value) {
		super(value);
	}
}
