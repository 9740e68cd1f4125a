// Stand-in of the Cosmic host: kd.bos.form.field.BasedataEdit, the editor of a basedata field.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;

/**
 * Only stores the listeners and calls none of them, unlike Cosmic, whose control raises these
 * events itself.
 */
public class BasedataEdit extends FieldEdit {

	private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

	public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
		beforeF7SelectListeners.add(listener);
	}

	public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
		return beforeF7SelectListeners;
	}

	private final List<kd.bos.form.field.events.BeforeF7ViewDetailListener> beforeF7ViewDetailListeners = new ArrayList<>();

	public void addBeforeF7ViewDetailListener(kd.bos.form.field.events.BeforeF7ViewDetailListener listener) {
		beforeF7ViewDetailListeners.add(listener);
	}

	public List<kd.bos.form.field.events.BeforeF7ViewDetailListener> getBeforeF7ViewDetailListeners() {
		return beforeF7ViewDetailListeners;
	}
}
