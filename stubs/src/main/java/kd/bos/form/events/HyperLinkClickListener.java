// Stand-in of the Cosmic host: kd.bos.form.events.HyperLinkClickListener, hears clicks on a grid's links.
package kd.bos.form.events;

public interface HyperLinkClickListener {

	void hyperLinkClick(HyperLinkClickEvent e);
}
