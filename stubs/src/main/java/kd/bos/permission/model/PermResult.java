// Stands in for the platform permission service's answer to one request.
package kd.bos.permission.model;

public class PermResult {

    private final boolean ok;

    public PermResult(boolean ok) {
        this.ok = ok;
    }

    public boolean isOk() {
        return ok;
    }
}
