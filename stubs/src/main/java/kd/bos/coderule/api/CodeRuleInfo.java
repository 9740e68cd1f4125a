// Stand-in of the Cosmic host: kd.bos.coderule.api.CodeRuleInfo, a coding rule: it gives the next number.
package kd.bos.coderule.api;

import java.util.concurrent.atomic.AtomicLong;

public class CodeRuleInfo {

	private final AtomicLong serial = new AtomicLong();

	public String nextNumber() {
		return String.valueOf(serial.incrementAndGet());
	}
}
