/*
 * Removes inventory bills whose calculation sync has been stopped from a batch before calculation
 * processing. doStop4Inv queries each bill's main organization, business time, and entry materials
 * and warehouses. It maps each organization to its calculation organizations through
 * cal_accountingsys owners and loads the active cal_stopsyncsetting rows for those materials. A
 * bill is marked stopped when any of its entries matches any setting. Stopped bills are logged and
 * dropped, and the rest keep their input order.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 停止同步业务单据：按停止同步设置（cal_stopsyncsetting）去掉不再同步到核算的业务单据
 */
public class StopSyncBizBillHelper {

    private static final Log logger = LogFactory.getLog(StopSyncBizBillHelper.class);

    private static final String BILL_ENTRY = "billentry";

    private final String appScope;

    /**
     * @param appScope 业务单据所属应用，inv 为库存单据
     */
    public StopSyncBizBillHelper(String appScope) {
        this.appScope = appScope;
    }

    /**
     * 去掉停止同步的库存单据：分录物料在单据组织（货主）所属核算组织下有停止中的设置（库存组织、仓库为 0 时不区分），
     * 且停止时间不晚于单据的业务日期
     *
     * @return 继续同步的单据
     */
    public DynamicObject[] doStop4Inv(String actionName, Map params, DynamicObject[] bizBills, String serviceType) {
        // Null or empty input is returned unchanged.
        if (bizBills == null || bizBills.length == 0) {
            return bizBills;
        }
        // The entity type and main organization field are taken from the first bill, and all bill
        // ids are queried against that entity.
        String entityName = bizBills[0].getDynamicObjectType().getName();
        String orgField = MetadataServiceHelper.getDataEntityType(entityName).getMainOrg();
        Set<Long> billIds = new HashSet<>(bizBills.length);
        for (DynamicObject bill : bizBills) {
            billIds.add(bill.getLong("id"));
        }
        // The query returns one row per bill entry, so a bill with three entries gives three rows
        // sharing its id, organization and business time.
        List<DynamicObject> rows = QueryServiceHelper.query(entityName, "id," + orgField + " org,biztime," + BILL_ENTRY
                + ".material material," + BILL_ENTRY + ".warehouse warehouse", new QFilter("id", "in", billIds).toArray());
        Set<Long> orgIds = new HashSet<>(16);
        Set<Long> materialIds = new HashSet<>(16);
        for (DynamicObject row : rows) {
            orgIds.add(row.getLong("org"));
            materialIds.add(row.getLong("material"));
        }
        Map<Long, Set<Long>> orgCalOrgs = new HashMap<>(16);
        // One owner may belong to several calculation organizations, so each organization maps to
        // a set.
        for (DynamicObject sys : QueryServiceHelper.query("cal_accountingsys", "calorg,entry.owner owner",
                new QFilter("entry.owner", "in", orgIds).toArray())) {
            orgCalOrgs.computeIfAbsent(sys.getLong("owner"), k -> new HashSet<>(4)).add(sys.getLong("calorg"));
        }
        QFilter filter = new QFilter("isstop", "=", true);
        filter.and("material", "in", materialIds);
        List<DynamicObject> settings = QueryServiceHelper.query("cal_stopsyncsetting",
                "calorg,storageorgunit,warehouse,material,stoptime", filter.toArray());
        Set<Long> stopBillIds = new HashSet<>(16);
        // Every entry row is checked against every setting, and one matching entry is enough to
        // stop the whole bill.
        for (DynamicObject row : rows) {
            for (DynamicObject setting : settings) {
                if (isStopped(row, setting, orgCalOrgs.get(row.getLong("org")))) {
                    stopBillIds.add(row.getLong("id"));
                }
            }
        }
        List<DynamicObject> syncBills = new ArrayList<>(bizBills.length);
        for (DynamicObject bill : bizBills) {
            if (stopBillIds.contains(bill.getLong("id"))) {
                // actionName and appScope are used only in the log text.
                logger.info(appScope + "单据停止同步，不做核算处理：" + bill.getString("billno") + "，" + actionName);
            } else {
                syncBills.add(bill);
            }
        }
        return syncBills.toArray(new DynamicObject[0]);
    }

    /**
     * A setting matches an entry when four conditions hold. Its calculation organization must be
     * one that the bill's organization belongs to, and its material must equal the entry's
     * material. Its storage organization and warehouse must match the entry's, with a value of 0
     * matching anything. Its stop time must not be after the business time, and a missing stop
     * time or business time always matches.
     */
    private static boolean isStopped(DynamicObject row, DynamicObject setting, Set<Long> calOrgIds) {
        long storageOrg = setting.getLong("storageorgunit");
        long warehouse = setting.getLong("warehouse");
        Date stopTime = setting.getDate("stoptime");
        Date bizTime = row.getDate("biztime");
        // Example: a setting stopped from the first day of a month catches a bill dated in the
        // middle of that month, but not one dated the day before.
        return calOrgIds != null && calOrgIds.contains(setting.getLong("calorg"))
                && setting.getLong("material") == row.getLong("material")
                && (storageOrg == 0L || storageOrg == row.getLong("org"))
                && (warehouse == 0L || warehouse == row.getLong("warehouse"))
                && (stopTime == null || bizTime == null || !stopTime.after(bizTime));
    }
}
