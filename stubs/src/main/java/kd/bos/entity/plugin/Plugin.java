// Stand-in of the Cosmic host: kd.bos.entity.plugin.Plugin, a plug-in registered on a form (class name, enabled).
package kd.bos.entity.plugin;

public class Plugin {

	private String className;
	private boolean enabled = true;

	public Plugin() {
	}

	public Plugin(String className, boolean enabled) {
		this.className = className;
		this.enabled = enabled;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
