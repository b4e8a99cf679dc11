// Stands in for the platform's cross-tenant tenant: a tenant id and its data center (account) id.
package kd.bos.ctsy.api;

public class CtsyTenant {

    private final String tenantId;
    private final String accountId;

    public CtsyTenant(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }
}
