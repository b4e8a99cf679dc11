// Stands in for the platform's trace span (see Tracer).
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {

    @Override
    public void close() {
    }
}
