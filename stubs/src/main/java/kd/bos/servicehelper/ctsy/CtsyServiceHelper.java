// Stands in for the platform's cross-tenant service. The tenants are the rows of t_ctsy_tenant (tenant id, account
// id, whether it is the main tenant) and the orgs each owns those of t_ctsy_tenantorg; with no tenant rows
// cross-tenant is off. This tenant is the one the system property kd.host.tenant names ("main" by default).
package kd.bos.servicehelper.ctsy;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class CtsyServiceHelper {

    private static final DBRoute ROUTE = DBRoute.of("sys");

    private CtsyServiceHelper() {
    }

    public static boolean isEnableCtsy() {
        try (DataSet tenants = DB.queryDataSet("ctsy", ROUTE, "select count(*) as n from t_ctsy_tenant", null)) {
            return tenants.next().getLong("n") > 0;
        }
    }

    public static boolean isMainTenant() {
        try (DataSet tenants = DB.queryDataSet("ctsy", ROUTE, "select fismain from t_ctsy_tenant where ftenantid = ?",
                new Object[]{System.getProperty("kd.host.tenant", "main")})) {
            Row tenant = tenants.next();
            return tenant != null && "1".equals(tenant.getString("fismain"));
        }
    }

    /** The tenants other than the main one that own any of the orgs. */
    public static List<CtsyTenant> getSubTenants(Set<Long> orgIds) {
        List<CtsyTenant> found = new ArrayList<>();
        if (orgIds.isEmpty()) {
            return found;
        }
        StringBuilder sql = new StringBuilder("select distinct t.ftenantid, t.faccountid from t_ctsy_tenant t join"
                + " t_ctsy_tenantorg o on o.ftenantid = t.ftenantid where t.fismain <> '1' and o.forgid in (");
        for (int i = 0; i < orgIds.size(); i++) {
            sql.append(i == 0 ? "?" : ", ?");
        }
        try (DataSet tenants = DB.queryDataSet("ctsy", ROUTE, sql.append(") order by t.ftenantid").toString(),
                orgIds.toArray())) {
            for (Row tenant : tenants) {
                found.add(new CtsyTenant(tenant.getString("ftenantid"), tenant.getString("faccountid")));
            }
        }
        return found;
    }
}
