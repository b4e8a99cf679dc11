// Stands in for the platform's tracing: spans are only opened and closed (nothing is reported).
package kd.bos.trace;

public final class Tracer {

    private Tracer() {
    }

    public static TraceSpan create(String type, String name) {
        return new TraceSpan();
    }
}
