// Stands in for the platform's data set calculation scope; the stand-in holds nothing to release.
package kd.bos.algo;

public class AlgoContext implements AutoCloseable {

    @Override
    public void close() {
    }
}
