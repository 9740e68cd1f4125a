// Stand-in of the Cosmic host: kd.bos.form.control.Control, a control of a form, with the listeners plug-ins add to it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {

	private String key;
	private IFormView view;
	private final List<ClickListener> clickListeners = new ArrayList<>();

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public IFormView getView() {
		return view;
	}

	public void setView(IFormView view) {
		this.view = view;
	}

	public void addClickListener(ClickListener listener) {
		clickListeners.add(listener);
	}

	public List<ClickListener> getClickListeners() {
		return clickListeners;
	}
}
