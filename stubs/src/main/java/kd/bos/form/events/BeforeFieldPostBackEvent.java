// Stand-in of the Cosmic host: kd.bos.form.events.BeforeFieldPostBackEvent, a value the user typed, before it reaches the model; a plug-in may cancel it.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeFieldPostBackEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final Object value;
	private final int rowIndex;
	private boolean cancel;

	public BeforeFieldPostBackEvent(Object source, Object value, int rowIndex) {
		super(source);
		this.value = value;
		this.rowIndex = rowIndex;
	}

	public Object getValue() {
		return value;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
