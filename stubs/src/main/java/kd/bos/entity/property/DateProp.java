// Stand-in of the Cosmic host: kd.bos.entity.property.DateProp, a date field.
package kd.bos.entity.property;

import java.util.Date;

public class DateProp extends DateTimeProp {

	public DateProp() {
		setPropertyType(Date.class);
	}
}
