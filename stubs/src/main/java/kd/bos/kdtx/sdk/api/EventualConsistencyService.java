// Stands in for the platform's eventual-consistency transaction step: the host calls execute with the step's
// CommonParam and the previous step's result.
package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class EventualConsistencyService {

    public abstract DtxResponse execute(Object param, Object lastReturn) throws Exception;
}
