// Stand-in of the Cosmic host: kd.bos.form.control.events.RowClickEventListener, hears the rows of a grid clicked (no-ops until overridden).
package kd.bos.form.control.events;

public interface RowClickEventListener {

	default void entryRowClick(RowClickEvent e) {
	}

	default void entryRowDoubleClick(RowClickEvent e) {
	}
}
