// Stand-in of the Cosmic host: kd.bos.form.field.ComboItem, an item of a combo field (caption, value).
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {

	private LocaleString caption;
	private String value;
	private boolean itemVisible = true;

	public ComboItem() {
	}

	public ComboItem(LocaleString caption, String value) {
		this.caption = caption;
		this.value = value;
	}

	public LocaleString getCaption() {
		return caption;
	}

	public void setCaption(LocaleString caption) {
		this.caption = caption;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isItemVisible() {
		return itemVisible;
	}

	public void setItemVisible(boolean itemVisible) {
		this.itemVisible = itemVisible;
	}
}
