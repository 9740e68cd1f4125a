// Stand-in of the Cosmic host: kd.bos.form.IFormView, an open form: its data model, controls, and what it shows.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

	IDataModel getModel();

	IPageCache getPageCache();

	FormShowParameter getFormShowParameter();

	<T extends Control> T getControl(String key);

	void updateView(String... keys);

	void setEnable(Boolean enable, String... keys);

	void setEnable(Boolean enable, int rowIndex, String... keys);

	void setVisible(Boolean visible, String... keys);

	void showForm(FormShowParameter parameter);

	void showMessage(String message);

	void showTipNotification(String message);

	void showErrorNotification(String message);

	void showSuccessNotification(String message);

	void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

	void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
			ConfirmCallBackListener listener, java.util.Map<Integer, String> buttonCaptions, String customParam);

	void openUrl(String url);

	OperationResult invokeOperation(String operationKey);

	void updateView(String key, int rowIndex);

	Control getRootControl();

	/** Hands data to the parent form's close callback. */
	void returnDataToParent(Object returnData);

	void close();
}
