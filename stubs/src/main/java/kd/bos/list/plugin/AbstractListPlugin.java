// Stand-in of the Cosmic host: kd.bos.list.plugin.AbstractListPlugin, the base of a list's plug-in.
package kd.bos.list.plugin;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

	public void setFilter(SetFilterEvent e) {
	}
}
