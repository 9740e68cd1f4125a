// Stand-in of the Cosmic host: kd.bos.db.tx.TX, transaction scopes.
package kd.bos.db.tx;

public class TX {

	public static TXHandle required() {
		throw new UnsupportedOperationException("TX.required");
	}

	public static TXHandle required(String name) {
		return required();
	}

	public static TXHandle requiresNew() {
		throw new UnsupportedOperationException("TX.requiresNew");
	}

	public static TXHandle requiresNew(String name) {
		return requiresNew();
	}

	public static TXHandle notSupported() {
		throw new UnsupportedOperationException("TX.notSupported");
	}

	public static TXHandle notSupported(String name) {
		return notSupported();
	}

	public static boolean inTX() {
		throw new UnsupportedOperationException("TX.inTX");
	}

	public static void markRollback() {
		throw new UnsupportedOperationException("TX.markRollback");
	}

	public static void addCommitListener(CommitListener listener) {
		throw new UnsupportedOperationException("TX.addCommitListener");
	}
}
