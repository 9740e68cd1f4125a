// Stand-in of the Cosmic host: kd.bos.form.control.Toolbar, a toolbar of a form: its item click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {

	private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

	public void addItemClickListener(ItemClickListener listener) {
		itemClickListeners.add(listener);
	}

	public List<ItemClickListener> getItemClickListeners() {
		return itemClickListeners;
	}
}
