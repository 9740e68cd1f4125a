// Stand-in of the Cosmic host: kd.bos.form.control.events.ClickListener, hears a control's clicks.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

	default void click(EventObject evt) {
	}
}
