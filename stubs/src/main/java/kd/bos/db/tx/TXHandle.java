// Stand-in of the Cosmic host: kd.bos.db.tx.TXHandle, an open transaction scope.
package kd.bos.db.tx;

public interface TXHandle extends AutoCloseable {

	void markRollback();

	@Override
	void close();
}
