// Stands in for the platform's permission service. appendPermItemAuthUpgrade grants, for each row {form, permission
// item already granted, form, permission item to add, app}, the new item wherever the old one is granted: the stand-in
// keeps each row once in table t_perm_permitemupgrade. A batch naming a permission item that table t_perm_permitem
// does not hold is refused as a whole, with the unknown items in info.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.host.Host;
import kd.bos.permission.model.PermResult;

public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    public static PermResult appendPermItemAuthUpgrade(List<Object[]> rows, StringBuilder info) {
        Set<Object> unknown = new LinkedHashSet<>();
        for (Object[] row : rows) {
            for (int i = 1; i <= 3; i += 2) {
                try (DataSet found = Host.query("select fid from t_perm_permitem where fid = ?", new Object[]{row[i]})) {
                    if (!found.hasNext()) {
                        unknown.add(row[i]);
                    }
                }
            }
        }
        if (!unknown.isEmpty()) {
            info.append("unknown permission items: ").append(unknown);
            return new PermResult(false);
        }
        List<Object[]> params = new ArrayList<>();
        for (Object[] row : rows) {
            params.add(new Object[]{row[0], row[1], row[2], row[3], row[4], row[0], row[1], row[3]});
        }
        Host.executeBatch("insert into t_perm_permitemupgrade (fentitynum, fpermitemid, frefentitynum, frefpermitemid, fappid)"
                + " select ?, ?, ?, ?, ? where not exists (select 1 from t_perm_permitemupgrade where fentitynum = ?"
                + " and fpermitemid = ? and frefpermitemid = ?)", params);
        return new PermResult(true);
    }
}
