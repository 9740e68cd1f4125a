// Stand-in of the Cosmic host: kd.bos.form.ICloseCallBack, hears a child form closing.
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

public interface ICloseCallBack {

	void closedCallBack(ClosedCallBackEvent e);
}
