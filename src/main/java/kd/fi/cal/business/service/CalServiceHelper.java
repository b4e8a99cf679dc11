/*
 * Runs the pre-checks for accounting actions on a batch of bills that share one entity type.
 * doBizChain acts only for service type A. It first tries a distributed lock on each bill, records
 * each lock it gets in the context's lock map, and adds a message for each bill that is busy. It
 * then dispatches by action name to the audit date check or the unaudit cost-record check. All
 * problems come back as ErrorMsg entries keyed by bill id.
 */
package kd.fi.cal.business.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.process.ErrorMsg;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PeriodVoucherValidHelper;

/**
 * 核算服务链：按服务类型执行单据动作的处理链。检查链（类型 A）锁定单据并校验：
 * 审核时单据日期不得早于成本账簿的当前期间；反审核时单据的核算成本记录不得已生成凭证或位于已结账期间
 */
public class CalServiceHelper {

    /** 服务类型：核算检查 */
    public static final String TYPE_CHECK = "A";

    /**
     * Lock keys are this prefix, then the entity name, an underscore and the bill id. The action
     * name is not part of the key.
     */
    private static final String LOCK_PREFIX = "cal_bizbill_";

    private CalServiceHelper() {
    }

    /**
     * 执行处理链，返回错误信息（为空时通过）；加的锁放入上下文
     */
    public static List<ErrorMsg> doBizChain(String serviceType, String actionName, Map params, DynamicObject[] bills,
                                            CalProcessContext ctx) {
        List<ErrorMsg> errors = new ArrayList<>(16);
        // Any other service type, or a null or empty batch, returns the empty list without locking
        // anything.
        if (!TYPE_CHECK.equals(serviceType) || bills == null || bills.length == 0) {
            return errors;
        }
        // The entity name is read from the first bill only, so every bill in the array must be of
        // that type. The name feeds both the lock keys and the checks.
        String entityName = bills[0].getDynamicObjectType().getName();
        for (DynamicObject bill : bills) {
            String key = LOCK_PREFIX + entityName + "_" + bill.getLong("id");
            DLock lock = DLock.create(key, actionName);
            // tryLock does not wait. A bill already locked elsewhere yields a message instead of
            // blocking, and each lock that succeeds is kept in the context map rather than
            // released here.
            if (lock.tryLock()) {
                ctx.getLockMap().put(key, lock);
            } else {
                errors.add(new ErrorMsg(bill.getLong("id"), ResManager.loadKDString("单据%1$s正在核算处理中，请稍后再试。",
                        "CalServiceHelper_0", "fi-cal-business", bill.getString("billno"))));
            }
        }
        // The business checks run on the whole batch even when some locks failed, so one bill may
        // collect several messages. Actions other than audit and unaudit get only the lock check.
        if (ActionEnum.AUDIT.getValue().equals(actionName)) {
            errors.addAll(checkBillDate(entityName, bills));
        } else if (ActionEnum.UN_AUDIT.getValue().equals(actionName)) {
            errors.addAll(checkCostRecords(entityName, bills));
        }
        return errors;
    }

    /**
     * 审核：单据日期（记账日期，没有时取业务日期）不得早于其组织各成本账簿的当前期间
     */
    private static List<ErrorMsg> checkBillDate(String entityName, DynamicObject[] bills) {
        List<ErrorMsg> errors = new ArrayList<>(16);
        // The name of the bill's main organization field comes from entity metadata, so the check
        // works for any bill type.
        String orgField = MetadataServiceHelper.getDataEntityType(entityName).getMainOrg();
        Set<Long> orgIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            orgIds.add(bill.getLong(orgField));
        }
        Map<Long, Set<Long>> orgAccounts = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_accountingsys",
                "entry.owner owner,entry.costaccount costaccount", new QFilter("entry.owner", "in", orgIds).toArray())) {
            // Groups cost accounts by owner organization. An organization with no accounting
            // system entry gets no key, and its bills are skipped below.
            orgAccounts.computeIfAbsent(row.getLong("owner"), k -> new HashSet<>(4)).add(row.getLong("costaccount"));
        }
        for (DynamicObject bill : bills) {
            Set<Long> accountIds = orgAccounts.get(bill.getLong(orgField));
            // The booking date takes priority over the business date. A bill with neither date, or
            // whose organization has no accounts, is skipped rather than rejected.
            Date billDate = bill.getDate("bookdate") != null ? bill.getDate("bookdate") : bill.getDate("biztime");
            if (accountIds == null || billDate == null) {
                continue;
            }
            // If the current period of any of the organization's accounts begins after the bill
            // date, the bill is rejected. The break keeps this to one message per bill even when
            // several accounts fail.
            for (DynamicObject period : PeriodHelper.getCurrentPeriods(accountIds).values()) {
                if (billDate.before(period.getDate("begindate"))) {
                    errors.add(new ErrorMsg(bill.getLong("id"), ResManager.loadKDString(
                            "单据%1$s的日期早于成本账簿的当前期间%2$s，不能审核。", "CalServiceHelper_1", "fi-cal-business",
                            bill.getString("billno"), period.getString("name"))));
                    break;
                }
            }
        }
        return errors;
    }

    /**
     * 反审核：单据的核算成本记录已生成凭证，或所在期间早于成本账簿的当前期间（已结账）时不能反审核
     */
    private static List<ErrorMsg> checkCostRecords(String entityName, DynamicObject[] bills) {
        List<ErrorMsg> errors = new ArrayList<>(16);
        // Bill ids go into a set, so a bill repeated in the array is queried once.
        Set<Long> billIds = new HashSet<>(bills.length);
        for (DynamicObject bill : bills) {
            billIds.add(bill.getLong("id"));
        }
        QFilter filter = new QFilter("bizbillid", "in", billIds);
        // Matching both the id and the entity name ties the records to bills of this type, not to
        // a bill of another type that has the same id.
        filter.and("bizentityobject", "=", entityName);
        List<DynamicObject> records = QueryServiceHelper.query("cal_costrecord",
                "bizbillid,billno,costaccount,isvoucher,period.begindate periodbegin", filter.toArray());
        Set<Long> accountIds = new HashSet<>(16);
        for (DynamicObject record : records) {
            accountIds.add(record.getLong("costaccount"));
        }
        // Built once over every account the records touch, so the closed-period helper is not
        // recreated per record.
        PeriodVoucherValidHelper periodHelper = new PeriodVoucherValidHelper(accountIds);
        for (DynamicObject record : records) {
            // The voucher check comes first, so a record with a voucher gets only that message
            // even if its period is also closed. Messages carry the cost record's number but are
            // keyed by the business bill id, so one bill can collect several.
            if (record.getBoolean("isvoucher")) {
                errors.add(new ErrorMsg(record.getLong("bizbillid"), ResManager.loadKDString(
                        "单据%1$s的核算成本记录已生成凭证，不能反审核。", "CalServiceHelper_2", "fi-cal-business",
                        record.getString("billno"))));
            } else if (periodHelper.isClosedPeriod(record.getLong("costaccount"), record.getDate("periodbegin"))) {
                errors.add(new ErrorMsg(record.getLong("bizbillid"), ResManager.loadKDString(
                        "单据%1$s的核算成本记录所在期间已结账，不能反审核。", "CalServiceHelper_3", "fi-cal-business",
                        record.getString("billno"))));
            }
        }
        return errors;
    }
}
