// Stands in for the platform's distributed-transaction propagation kinds.
package kd.bos.kdtx.sdk.constant;

public enum Propagation {
    REQUIRES_NEW
}
