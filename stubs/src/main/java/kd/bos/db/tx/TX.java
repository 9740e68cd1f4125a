// Stand-in of the Cosmic host: kd.bos.db.tx.TX, transaction scopes.
package kd.bos.db.tx;

/**
 * The scope's name is ignored here, so the named and unnamed forms of each method open the same
 * kind of scope.
 */
public class TX {

	public static TXHandle required() {
		return kd.bos.stub.Database.begin("required");
	}

	public static TXHandle required(String name) {
		return required();
	}

	public static TXHandle requiresNew() {
		return kd.bos.stub.Database.begin("requiresNew");
	}

	public static TXHandle requiresNew(String name) {
		return requiresNew();
	}

	public static TXHandle notSupported() {
		return kd.bos.stub.Database.begin("notSupported");
	}

	public static TXHandle notSupported(String name) {
		return notSupported();
	}

	public static boolean inTX() {
		return kd.bos.stub.Database.inTx();
	}

	public static void markRollback() {
		kd.bos.stub.Database.markRollback();
	}

	public static void addCommitListener(CommitListener listener) {
		kd.bos.stub.Database.addCommitListener(listener);
	}
}
