// Stand-in of the Cosmic host: kd.bos.trace.TraceSpan, a span of the host's tracing (tracing does nothing here).
package kd.bos.trace;

public interface TraceSpan extends AutoCloseable {

	@Override
	void close();
}
