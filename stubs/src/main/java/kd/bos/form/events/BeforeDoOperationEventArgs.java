// Stand-in of the Cosmic host: kd.bos.form.events.BeforeDoOperationEventArgs, an operation about to run on a form; a plug-in may cancel it.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeDoOperationEventArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	private boolean cancel;

	public BeforeDoOperationEventArgs(Object source) {
		super(source);
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
