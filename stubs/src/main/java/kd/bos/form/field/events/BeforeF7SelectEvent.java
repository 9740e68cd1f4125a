// Stand-in of the Cosmic host: kd.bos.form.field.events.BeforeF7SelectEvent, a basedata field's list is about to open.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import java.util.ArrayList;
import java.util.List;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final IDataEntityProperty property;
	private final FormShowParameter formShowParameter;
	private boolean cancel;

	public BeforeF7SelectEvent(Object source, IDataEntityProperty property, FormShowParameter formShowParameter) {
		super(source);
		this.property = property;
		this.formShowParameter = formShowParameter;
	}

	public IDataEntityProperty getProperty() {
		return property;
	}

	public FormShowParameter getFormShowParameter() {
		return formShowParameter;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	private int row = -1;
	private String sourceMethod;
	private final List<QFilter> customQFilters = new ArrayList<>();

	/** The entry row of the field, -1 for a header field. */
	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	/** How the F7 was started: "click" by the user, "setItemByNumber" when a value was typed or set by number. */
	public String getSourceMethod() {
		return sourceMethod;
	}

	public void setSourceMethod(String sourceMethod) {
		this.sourceMethod = sourceMethod;
	}

	public List<QFilter> getCustomQFilters() {
		return customQFilters;
	}

	public void addCustomQFilter(QFilter filter) {
		customQFilters.add(filter);
	}
}
