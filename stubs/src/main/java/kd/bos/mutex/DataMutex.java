// Stand-in of the Cosmic host: kd.bos.mutex.DataMutex, the network mutex on bills (in-process here).
package kd.bos.mutex;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

/**
 * A bill (entity and id) locked for a group; the lock records who holds it and for which operation.
 * A strict request fails while the bill is locked; a non-strict one enters a lock the same user holds.
 */
public class DataMutex {

	private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

	DataMutex() {
	}

	public synchronized boolean require(String dataObjId, String groupId, String entityKey, String operationKey,
			boolean isStrict) {
		String key = key(dataObjId, groupId, entityKey);
		Map<String, String> lock = LOCKS.get(key);
		String user = String.valueOf(RequestContext.get().getCurrUserId());
		if (lock != null) {
			return !isStrict && user.equals(lock.get("userid"));
		}
		Map<String, String> info = new HashMap<>();
		info.put("userid", user);
		info.put("opkey", operationKey);
		info.put("entitykey", entityKey);
		LOCKS.put(key, info);
		return true;
	}

	public synchronized boolean release(String dataObjId, String groupId, String entityKey) {
		return LOCKS.remove(key(dataObjId, groupId, entityKey)) != null;
	}

	/** Who holds the lock of the bill, or an empty map. */
	public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
		Map<String, String> lock = LOCKS.get(key(dataObjId, groupId, entityKey));
		return lock == null ? new HashMap<>() : new HashMap<>(lock);
	}

	private static String key(String dataObjId, String groupId, String entityKey) {
		return entityKey + "#" + groupId + "#" + dataObjId;
	}
}
