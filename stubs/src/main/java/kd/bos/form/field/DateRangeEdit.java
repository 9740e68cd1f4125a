// Stand-in of the Cosmic host: kd.bos.form.field.DateRangeEdit, a date range control over a start and an end date field.
package kd.bos.form.field;

public class DateRangeEdit extends FieldEdit {

	private String startDateFieldKey;
	private String endDateFieldKey;

	public String getStartDateFieldKey() {
		return startDateFieldKey;
	}

	public void setStartDateFieldKey(String startDateFieldKey) {
		this.startDateFieldKey = startDateFieldKey;
	}

	public String getEndDateFieldKey() {
		return endDateFieldKey;
	}

	public void setEndDateFieldKey(String endDateFieldKey) {
		this.endDateFieldKey = endDateFieldKey;
	}
}
