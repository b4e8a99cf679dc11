// Stands in for the platform's data set input: a source that gives a data set.
package kd.bos.algo;

public interface Input {

    DataSet read();
}
