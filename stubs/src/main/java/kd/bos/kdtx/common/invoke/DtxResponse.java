// Stands in for the platform's distributed-transaction step result.
package kd.bos.kdtx.common.invoke;

import java.io.Serializable;

public class DtxResponse implements Serializable {

    private static final long serialVersionUID = 1L;
}
