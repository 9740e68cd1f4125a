// Stand-in of the Cosmic host: kd.bos.algo.AlgoContext, a scope whose DataSets are closed when it closes.
package kd.bos.algo;

import kd.bos.stub.AlgoScope;

public class AlgoContext implements AutoCloseable {

	AlgoContext() {
		AlgoScope.open();
	}

	@Override
	public void close() {
		AlgoScope.close();
	}
}
