// Stand-in of the Cosmic host: kd.bos.form.FormShowParameter, what a form is opened with: its id, caption, custom parameters, callback.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;
import java.util.ArrayList;
import java.util.List;

public class FormShowParameter {

	private String formId;
	private String caption;
	private final StyleCss openStyle = new StyleCss();
	private final Map<String, Object> customParams = new HashMap<>();
	private CloseCallBack closeCallBack;

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public StyleCss getOpenStyle() {
		return openStyle;
	}

	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	@SuppressWarnings("unchecked")
	public <T> T getCustomParam(String key) {
		return (T) customParams.get(key);
	}

	public void setCustomParam(String key, Object value) {
		customParams.put(key, value);
	}

	public CloseCallBack getCloseCallBack() {
		return closeCallBack;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}

	private final FormConfig formConfig = new FormConfig();

	/** The form's runtime configuration: its plug-ins, as the form's metadata declares them. */
	public FormConfig getFormConfig() {
		return formConfig;
	}

	private final List<String> custPlugins = new ArrayList<>();

	/** Adds a plug-in to this opening of the form, after the plug-ins its metadata declares. */
	public void addCustPlugin(String className) {
		custPlugins.add(className);
	}

	public List<String> getCustPlugins() {
		return custPlugins;
	}

	private String pageId;
	private String appId;
	private kd.bos.bill.OperationStatus status = kd.bos.bill.OperationStatus.ADDNEW;

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public kd.bos.bill.OperationStatus getStatus() {
		return status;
	}

	public void setStatus(kd.bos.bill.OperationStatus status) {
		this.status = status;
	}
}
