// Stands in for the platform's transaction handle. The stand-in's statements commit as they go, so marking a
// handle for rollback undoes nothing.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
