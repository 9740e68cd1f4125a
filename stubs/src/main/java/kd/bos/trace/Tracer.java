// Stand-in of the Cosmic host: kd.bos.trace.Tracer, opens call trace spans (they record nothing here).
package kd.bos.trace;

public class Tracer {

	private static final TraceSpan NO_TRACE = () -> {
	};

	public static TraceSpan create(String type, String name) {
		return NO_TRACE;
	}
}
