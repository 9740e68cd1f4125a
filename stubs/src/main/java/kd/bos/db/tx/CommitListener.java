// Stand-in of the Cosmic host: kd.bos.db.tx.CommitListener, told when a transaction commits or rolls back.
package kd.bos.db.tx;

public interface CommitListener {

	default void onCommitted() {
	}

	default void onRollbacked() {
	}

	/** Told after the transaction has ended, committed or rolled back. */
	default void onEnded(boolean rollbacked) {
	}
}
