// Stands in for the platform's transaction scopes (see TXHandle).
package kd.bos.db.tx;

public final class TX {

    private TX() {
    }

    /**
     * Starts no transaction, unlike the platform.
     */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }

    public static TXHandle required() {
        return new TXHandle();
    }
}
