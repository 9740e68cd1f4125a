// Stand-in of the Cosmic host: kd.bos.entity.operate.OperationTypeCache, the registered operation types.
package kd.bos.entity.operate;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class OperationTypeCache {

	/** The operation types that work on the bill's data on the server (the others only act on the page). */
	private static final Set<String> ENTITY_OPERATIONS = new HashSet<>(Arrays.asList(
			"save", "submit", "unsubmit", "audit", "unaudit", "delete", "enable", "disable", "donothing"));

	public static boolean isEntityOperation(String operationType) {
		return operationType != null && ENTITY_OPERATIONS.contains(operationType);
	}
}
