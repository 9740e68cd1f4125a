// Stand-in of the Cosmic host: kd.bos.algo.DataSetBuilder, a DataSet filled row by row.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.stub.MemDataSet;

public class DataSetBuilder {

	private final RowMeta rowMeta;
	private final List<Object[]> rows = new ArrayList<>();

	DataSetBuilder(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	public DataSetBuilder append(Object[] values) {
		rows.add(values.clone());
		return this;
	}

	public DataSet build() {
		return new MemDataSet(rowMeta, new ArrayList<>(rows));
	}
}
