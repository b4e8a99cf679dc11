// Stands in for the platform's eventual-consistency session, whose registered steps call other apps. Those apps
// can't be had, so each registration is only recorded as a row of table t_kdtx_ecregister (session name, cloud,
// app, service, parameter as JSON, business type and info, async), which a run or test can read.
package kd.bos.kdtx.sdk.session.ec;

import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.host.Host;
import kd.bos.host.OrmStore;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.constant.Propagation;

public final class ECGlobalSession {

    private static final ThreadLocal<String> NAME = new ThreadLocal<>();
    private static final ThreadLocal<Long> LAST = new ThreadLocal<>();

    private ECGlobalSession() {
    }

    public static void begin(String name, DBRoute route, Propagation propagation) {
        NAME.set(name);
        LAST.remove();
    }

    public static void register(String cloudId, String appId, String serviceName, CommonParam param,
                                Object lastReturn, String serviceVersion) {
        long id = OrmStore.newId();
        LAST.set(id);
        Host.execute("insert into t_kdtx_ecregister (fid, fname, fcloudid, fappid, fservice, fparam) values (?, ?, ?, ?, ?, ?)",
                new Object[]{id, NAME.get(), cloudId, appId, serviceName, param == null ? null : param.toString()});
    }

    public static void setBusinessType(String businessType) {
        update("fbusinesstype", businessType);
    }

    public static void setBusinessInfo(List<String> businessInfo) {
        update("fbusinessinfo", String.join(",", businessInfo));
    }

    public static void setAsync(boolean async) {
        update("fasync", async ? "1" : "0");
    }

    private static void update(String column, Object value) {
        if (LAST.get() != null) {
            Host.execute("update t_kdtx_ecregister set " + column + " = ? where fid = ?", new Object[]{value, LAST.get()});
        }
    }
}
