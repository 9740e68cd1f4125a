// Stand-in of the Cosmic host: kd.bos.dlock.DLock, a lock by key; here in-process.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {

	private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

	private final ReentrantLock lock;

	private DLock(ReentrantLock lock) {
		this.lock = lock;
	}

	public static DLock create(String key, String desc) {
		return new DLock(LOCKS.computeIfAbsent(key, k -> new ReentrantLock()));
	}

	public void lock() {
		lock.lock();
	}

	public void unlock() {
		lock.unlock();
	}

	/** Releases the lock if this thread holds it. */
	@Override
	public void close() {
		if (lock.isHeldByCurrentThread()) {
			lock.unlock();
		}
	}
}
