// Stand-in of the Cosmic host: kd.bos.form.control.events.BeforeItemClickEvent, a toolbar item is about to be clicked.
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeItemClickEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final String itemKey;
	private boolean cancel;

	public BeforeItemClickEvent(Object source, String itemKey) {
		super(source);
		this.itemKey = itemKey;
	}

	public String getItemKey() {
		return itemKey;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
