// Stand-in of the Cosmic host: kd.bos.stub.AlgoScope, the stand-in's record of the DataSets made while an AlgoContext is open.
package kd.bos.stub;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import kd.bos.algo.DataSet;

/** The DataSets made in the open AlgoContexts of a thread, closed when their context closes. */
public final class AlgoScope {

	private static final ThreadLocal<Deque<List<DataSet>>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

	private AlgoScope() {
	}

	public static void open() {
		OPEN.get().push(new ArrayList<>());
	}

	static void register(DataSet dataSet) {
		List<DataSet> current = OPEN.get().peek();
		if (current != null) {
			current.add(dataSet);
		}
	}

	public static void close() {
		List<DataSet> dataSets = OPEN.get().poll();
		if (dataSets != null) {
			for (DataSet dataSet : dataSets) {
				dataSet.close();
			}
		}
	}
}
