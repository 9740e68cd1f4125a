// Stand-in of the Cosmic host: kd.bos.trace.TraceSpan, one span of a call trace (records nothing here).
package kd.bos.trace;

public interface TraceSpan extends AutoCloseable {

	@Override
	void close();
}
