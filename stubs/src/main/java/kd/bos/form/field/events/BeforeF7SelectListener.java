// Stand-in of the Cosmic host: kd.bos.form.field.events.BeforeF7SelectListener, told before a basedata field's list opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

	void beforeF7Select(BeforeF7SelectEvent e);
}
