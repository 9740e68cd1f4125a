// Stand-in of the Cosmic host: kd.bos.id.ID, new primary key values (increasing in this process).
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

	private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() << 20);

	public static long[] genLongIds(int count) {
		long[] ids = new long[count];
		for (int i = 0; i < count; i++) {
			ids[i] = NEXT.incrementAndGet();
		}
		return ids;
	}
}
