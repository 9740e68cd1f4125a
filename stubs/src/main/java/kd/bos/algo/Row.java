// Stand-in of the Cosmic host: kd.bos.algo.Row, one row of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {

	Object get(String field);

	Object get(int index);

	String getString(String field);

	Long getLong(String field);

	Integer getInteger(String field);

	BigDecimal getBigDecimal(String field);

	Boolean getBoolean(String field);

	Date getDate(String field);
}
