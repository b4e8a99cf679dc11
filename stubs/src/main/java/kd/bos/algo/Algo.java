// Stands in for the platform's data set engine: data sets from inputs (several inputs are unioned), calculation
// scopes, and cached data sets found again by their id.
package kd.bos.algo;

public class Algo {

    private Algo() {
    }

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public static AlgoContext newContext() {
        return new AlgoContext();
    }

    public DataSet createDataSet(Input[] inputs) {
        DataSet first = inputs[0].read();
        DataSet[] others = new DataSet[inputs.length - 1];
        for (int i = 1; i < inputs.length; i++) {
            others[i - 1] = inputs[i].read();
        }
        return others.length == 0 ? first : first.union(others);
    }

    /** The cached data set of that id, or null when it is unknown or has timed out. */
    public static CachedDataSet getCacheDataSet(String cacheId) {
        return CachedDataSet.get(cacheId);
    }
}
