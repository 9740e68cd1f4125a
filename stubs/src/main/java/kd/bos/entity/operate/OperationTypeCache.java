// Stand-in of the Cosmic host: kd.bos.entity.operate.OperationTypeCache, the registered operation types.
package kd.bos.entity.operate;

public class OperationTypeCache {

	public static boolean isEntityOperation(String operationType) {
		throw new UnsupportedOperationException("OperationTypeCache.isEntityOperation");
	}
}
