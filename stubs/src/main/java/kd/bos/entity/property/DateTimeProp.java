// Stand-in of the Cosmic host: kd.bos.entity.property.DateTimeProp, a date and time field.
package kd.bos.entity.property;

import java.util.Date;

public class DateTimeProp extends FieldProp {

	public DateTimeProp() {
		setPropertyType(Date.class);
	}
}
