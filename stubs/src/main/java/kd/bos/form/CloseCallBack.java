// Stand-in of the Cosmic host: kd.bos.form.CloseCallBack, where a closing form's data goes: the plug-in and the action id.
package kd.bos.form;

public class CloseCallBack {

	private final Object plugin;
	private final String actionId;

	public CloseCallBack(Object plugin, String actionId) {
		this.plugin = plugin;
		this.actionId = actionId;
	}

	/** The plug-in object, or the class name of the plug-in. */
	public Object getPlugin() {
		return plugin;
	}

	public String getActionId() {
		return actionId;
	}
}
