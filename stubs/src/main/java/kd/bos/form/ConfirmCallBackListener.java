// Stand-in of the Cosmic host: kd.bos.form.ConfirmCallBackListener, where a confirmation's answer goes: the id and the plug-in.
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

public class ConfirmCallBackListener {

	private final String callBackId;
	private final AbstractFormPlugin plugin;

	public ConfirmCallBackListener(String callBackId, AbstractFormPlugin plugin) {
		this.callBackId = callBackId;
		this.plugin = plugin;
	}

	public String getCallBackId() {
		return callBackId;
	}

	public AbstractFormPlugin getPlugin() {
		return plugin;
	}
}
