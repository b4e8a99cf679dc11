// Stands in for the platform's request context: one fixed user, org and tenant.
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public String getUserId() {
        return "100000";
    }

    /** The data center (account) id of this tenant. */
    public String getAccountId() {
        return "100001";
    }
}
