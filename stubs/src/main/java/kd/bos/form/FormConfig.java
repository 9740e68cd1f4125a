// Stand-in of the Cosmic host: kd.bos.form.FormConfig, the runtime configuration of a form: its plug-ins.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.Plugin;

public class FormConfig {

	private final List<Plugin> plugins = new ArrayList<>();

	public List<Plugin> getPlugins() {
		return plugins;
	}
}
