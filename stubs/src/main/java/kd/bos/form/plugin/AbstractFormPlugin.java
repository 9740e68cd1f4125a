// Stand-in of the Cosmic host: kd.bos.form.plugin.AbstractFormPlugin, the base of a form's plug-in: the view it serves and the events the form fires (no-ops until overridden).
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;

public abstract class AbstractFormPlugin implements ClickListener, ItemClickListener {

	private IFormView view;

	public void setView(IFormView view) {
		this.view = view;
	}

	public IFormView getView() {
		return view;
	}

	public IDataModel getModel() {
		return view.getModel();
	}

	public IPageCache getPageCache() {
		return view.getPageCache();
	}

	public <T extends Control> T getControl(String key) {
		return view.getControl(key);
	}

	/** Makes this plug-in hear the clicks of the named controls. */
	public void addClickListeners(String... keys) {
		for (String key : keys) {
			Control control = view.getControl(key);
			if (control != null) {
				control.addClickListener(this);
			}
		}
	}

	public void initialize() {
	}

	public void registerListener(EventObject e) {
	}

	public void afterCreateNewData(EventObject e) {
	}

	public void afterLoadData(EventObject e) {
	}

	public void afterCopyData(EventObject e) {
	}

	public void beforeBindData(EventObject e) {
	}

	public void afterBindData(EventObject e) {
	}

	public void propertyChanged(PropertyChangedArgs e) {
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
	}

	public void afterDoOperation(AfterDoOperationEventArgs e) {
	}

	public void confirmCallBack(MessageBoxClosedEvent e) {
	}

	@Override
	public void click(EventObject evt) {
	}

	public void addItemClickListeners(String... keys) {
		for (String key : keys) {
			Toolbar toolbar = view.getControl(key);
			if (toolbar != null) {
				toolbar.addItemClickListener(this);
			}
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
	}

	public void closedCallBack(ClosedCallBackEvent e) {
	}

	public void afterAddRow(AfterAddRowEventArgs e) {
	}

	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
	}

	public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
	}
}
