// Stand-in of the Cosmic host: kd.bos.trace.Tracer, opens tracing spans (they do nothing here).
package kd.bos.trace;

public class Tracer {

	public static TraceSpan create(String type, String name) {
		return () -> {
		};
	}
}
