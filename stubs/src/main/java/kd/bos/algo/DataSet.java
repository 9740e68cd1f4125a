// Stand-in of the Cosmic host: kd.bos.algo.DataSet, rows of a query that can be filtered, grouped, joined and united.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

	RowMeta getRowMeta();

	DataSet filter(String expression);

	DataSet select(String fields);

	DataSet select(String... fields);

	DataSet union(DataSet... dataSets);

	DataSet copy();

	DataSet orderBy(String[] fields);

	GroupbyDataSet groupBy(String[] fields);

	JoinDataSet join(DataSet other);

	JoinDataSet join(DataSet other, JoinType type);

	JoinDataSet leftJoin(DataSet other);

	DataSet where(String expression);

	/** The rows with the field set to the expression's value. */
	DataSet updateField(String field, String expression);

	DataSet top(int count);

	boolean isEmpty();

	@Override
	void close();
}
