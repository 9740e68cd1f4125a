// Stand-in of the Cosmic host: kd.bos.dataentity.entity.LocaleString, a text in several languages (one language here).
package kd.bos.dataentity.entity;

import java.util.Map;

public class LocaleString implements ILocaleString {

	private String value;

	public LocaleString() {
	}

	public LocaleString(String value) {
		this.value = value;
	}

	@Override
	public String getLocaleValue() {
		return value;
	}

	/** The text in a language; one language here. */
	public String get(String lang) {
		return value;
	}

	public void setLocaleValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}

	/** A text from its map of languages; one language here: the first text. */
	public static LocaleString fromMap(Map<String, String> map) {
		if (map == null || map.isEmpty()) {
			return new LocaleString();
		}
		return new LocaleString(map.values().iterator().next());
	}
}
