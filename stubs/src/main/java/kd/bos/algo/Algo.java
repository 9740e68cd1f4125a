// Stand-in of the Cosmic host: kd.bos.algo.Algo, the factory of DataSets built by hand or from ORM queries.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.input.OrmInput;
import kd.bos.servicehelper.QueryServiceHelper;

public class Algo {

	private final String algoKey;

	private Algo(String algoKey) {
		this.algoKey = algoKey;
	}

	public static Algo create(String algoKey) {
		return new Algo(algoKey);
	}

	public static AlgoContext newContext() {
		return new AlgoContext();
	}

	public String getAlgoKey() {
		return algoKey;
	}

	public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
		return new DataSetBuilder(rowMeta);
	}

	/** The rows of every input, one after the other. */
	public DataSet createDataSet(OrmInput[] inputs) {
		List<DataSet> dataSets = new ArrayList<>();
		for (OrmInput input : inputs) {
			dataSets.add(QueryServiceHelper.queryDataSet(input.getAlgoKey(), input.getEntityName(), input.getSelectFields(),
					input.getFilters(), null));
		}
		if (dataSets.isEmpty()) {
			throw new IllegalArgumentException("Algo.createDataSet: no input");
		}
		DataSet first = dataSets.remove(0);
		return dataSets.isEmpty() ? first : first.union(dataSets.toArray(new DataSet[0]));
	}
}
