// Stand-in of the Cosmic host: kd.bos.entity.property.DateProp, a date field.
package kd.bos.entity.property;

import java.util.Date;

public class DateProp extends DateTimeProp {

	public DateProp() {
		setPropertyType(Date.class);
	}

	/** The kind of filter control a filter grid shows for the field. */
	public String getFilterControlType() {
		return "date";
	}
}
