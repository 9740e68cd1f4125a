// Stand-in of the Cosmic host: kd.bos.algo.Algo, builds data sets from inputs.
package kd.bos.algo;

import kd.bos.algo.input.OrmInput;

public class Algo {

	private final String algoKey;

	private Algo(String algoKey) {
		this.algoKey = algoKey;
	}

	public static Algo create(String algoKey) {
		return new Algo(algoKey);
	}

	/** One data set of the union of the inputs' query results. */
	public DataSet createDataSet(OrmInput[] inputs) {
		throw new UnsupportedOperationException("Algo.createDataSet: " + algoKey);
	}
}
