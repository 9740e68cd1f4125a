// Stand-in of the Cosmic host: kd.bos.form.field.events.BeforeF7ViewDetailListener, told before a basedata field's referenced row is opened.
package kd.bos.form.field.events;

public interface BeforeF7ViewDetailListener {

	void beforeF7ViewDetail(BeforeF7ViewDetailEvent e);
}
