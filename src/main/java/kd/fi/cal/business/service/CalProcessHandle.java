/*
 * Maps an action on a batch of business bills to cost record work. Audit creates records, unaudit
 * deletes them, and resync deletes then creates. Reestimate and unreestimate resync the source
 * bills, and write-off actions stamp the write-off onto existing cost records. Creation finds
 * every cost account of each bill's main org and the period that contains the bill's date, then
 * builds one audited record per account. Both creation and deletion call the balance operations.
 * Problems with a single bill are not thrown but collected in errorBillIdMsgMap, which is read
 * after handle.
 */
package kd.fi.cal.business.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.business.process.ErrorMsg;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 核算处理：业务单据的动作同步到核算成本记录（cal_costrecord）。审核按单据组织（货主）在核算系统中的各成本账簿、
 * 单据日期所在期间生成成本记录，分录取单据分录；反审核删除；重新同步先删除后生成；重估、反重估按单据分录的源单
 * 重新同步源单的成本记录；采购、销售核销把核销记录记到所核销单据分录的成本记录上（分录核销记录、核销期间）。
 * 生成、删除成本记录后重算其维度的余额
 */
public class CalProcessHandle {

    private static final Log logger = LogFactory.getLog(CalProcessHandle.class);

    private static final String COSTRECORD = "cal_costrecord";

    private static final String BILL_ENTRY = "billentry";

    private final String actionName;

    private final DynamicObject[] bizBills;

    /**
     * Holds one error per id. A later error for the same id replaces the earlier one, so a bill
     * failing on two cost accounts keeps only the last message. Insertion order is kept.
     */
    private final Map<Long, ErrorMsg> errorBillIdMsgMap = new LinkedHashMap<>(16);

    /**
     * Only the action name and the bills are kept.
     */
    public CalProcessHandle(String actionName, Map params, DynamicObject[] bizBills) {
        this.actionName = actionName;
        this.bizBills = bizBills;
    }

    public void handle() {
        // Null or empty input does nothing and leaves no errors.
        if (bizBills == null || bizBills.length == 0) {
            return;
        }
        // The entity name comes from the first bill, so all bills in one call are treated as that
        // entity.
        String entityName = bizBills[0].getDynamicObjectType().getName();
        Set<Long> billIds = new HashSet<>(bizBills.length);
        for (DynamicObject bill : bizBills) {
            billIds.add(bill.getLong("id"));
        }
        // Actions are compared by their string value; any other action is only logged.
        if (ActionEnum.AUDIT.getValue().equals(actionName)) {
            createCostRecords(entityName, billIds);
        } else if (ActionEnum.UN_AUDIT.getValue().equals(actionName)) {
            deleteCostRecords(entityName, billIds);
        } else if (ActionEnum.RESYNC.getValue().equals(actionName)) {
            // The delete must come first, because createCostRecords rejects any bill that still
            // has a cost record for this entity.
            deleteCostRecords(entityName, billIds);
            createCostRecords(entityName, billIds);
        } else if (ActionEnum.REESTIMATE.getValue().equals(actionName)
                || ActionEnum.UN_REESTIMATE.getValue().equals(actionName)) {
            reEstimate();
        } else if (ActionEnum.PUR_WRITEOFF.getValue().equals(actionName)
                || ActionEnum.SALE_WRITEOFF.getValue().equals(actionName)) {
            writeOff();
        } else {
            logger.info("核算处理：动作" + actionName + "不生成核算成本记录，单据" + billIds);
        }
    }

    /**
     * 重估、反重估：重新同步单据分录的源单（e_srcbillid）的成本记录
     */
    private void reEstimate() {
        // Source bill ids come from each bill's collection named entry, not from billentry.
        Set<Long> srcBillIds = new HashSet<>(16);
        for (DynamicObject bill : bizBills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
                srcBillIds.add(entry.getLong("e_srcbillid"));
            }
        }
        Map<String, Set<Long>> entitySrcBillIds = new HashMap<>(4);
        // Only source bills that already have cost records are resynced. They are grouped by the
        // entity stored on those records, so each entity is deleted and recreated with its own
        // metadata.
        for (DynamicObject row : QueryServiceHelper.query(COSTRECORD, "bizentityobject,bizbillid",
                new QFilter("bizbillid", "in", srcBillIds).toArray())) {
            entitySrcBillIds.computeIfAbsent(row.getString("bizentityobject"), k -> new HashSet<>(16))
                    .add(row.getLong("bizbillid"));
        }
        for (Map.Entry<String, Set<Long>> entry : entitySrcBillIds.entrySet()) {
            deleteCostRecords(entry.getKey(), entry.getValue());
            createCostRecords(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 核销：核销记录（billid、billtype、billentryid）所核销的单据分录的成本记录，分录记核销记录 id，
     * 单据头记成本账簿当前期间为核销期间
     */
    private void writeOff() {
        List<DynamicObject> records = new ArrayList<>(bizBills.length);
        for (DynamicObject wfRecord : bizBills) {
            // Here the input objects are write-off records. billid and billtype locate the
            // written-off bill's cost records across all cost accounts.
            QFilter filter = new QFilter("bizbillid", "=", wfRecord.getLong("billid"));
            filter.and("bizentityobject", "=", wfRecord.getString("billtype"));
            DynamicObject[] costRecords = BusinessDataServiceHelper.load(COSTRECORD, "id,costaccount,writeoffperiod,"
                    + "entry.bizbillentryid,entry.writeoffid", filter.toArray());
            long billEntryId = wfRecord.getLong("billentryid");
            boolean found = false;
            for (DynamicObject costRecord : costRecords) {
                for (DynamicObject entry : costRecord.getDynamicObjectCollection("entry")) {
                    // A billentryid of 0 applies the write-off to every entry; any other value
                    // applies it only to entries with that business entry id.
                    if (billEntryId == 0L || entry.getLong("bizbillentryid") == billEntryId) {
                        entry.set("writeoffid", wfRecord.getLong("id"));
                        found = true;
                    }
                }
                // Every loaded cost record gets its account's current period as the write-off
                // period and is saved, whether or not one of its entries matched. If there is no
                // current period, 0 is stored.
                DynamicObject period = PeriodHelper.getCurrentPeriod(costRecord.getLong("costaccount"));
                costRecord.set("writeoffperiod_id", period == null ? 0L : period.getLong("id"));
                records.add(costRecord);
            }
            // The error is keyed by the write-off record id. It is raised only when no entry in
            // any loaded record matched, which includes the case where no record was found.
            if (!found) {
                addError(wfRecord.getLong("id"), ResManager.loadKDString("核销记录%1$s所核销的单据没有核算成本记录。",
                        "CalProcessHandle_3", "fi-cal-business", wfRecord.getString("billno")), null);
            }
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }

    /**
     * 单据 id 到错误信息
     */
    public Map<Long, String> getResult() {
        // Copies into a HashMap, so the result loses insertion order and the error type; only the
        // message is kept.
        Map<Long, String> result = new HashMap<>(errorBillIdMsgMap.size());
        for (Map.Entry<Long, ErrorMsg> entry : errorBillIdMsgMap.entrySet()) {
            result.put(entry.getKey(), entry.getValue().getErrorMsg());
        }
        return result;
    }

    public Map<Long, ErrorMsg> getErrorBillIdMsgMap() {
        return errorBillIdMsgMap;
    }

    private void deleteCostRecords(String entityName, Set<Long> billIds) {
        QFilter filter = new QFilter("bizbillid", "in", billIds);
        filter.and("bizentityobject", "=", entityName);
        // The balance delete runs before the records are deleted, while the same filter still
        // matches them.
        new BalanceOpInvoker().invokeBalDeleteOp(filter.toArray(), BalanceSourceEnum.OTHER);
        DeleteServiceHelper.delete(COSTRECORD, filter.toArray());
    }

    private void createCostRecords(String entityName, Set<Long> billIds) {
        // The main org field name depends on the entity, and each bill is read through it to find
        // its owning org.
        String orgField = MetadataServiceHelper.getDataEntityType(entityName).getMainOrg();
        DynamicObject[] bills = BusinessDataServiceHelper.load(billIds.toArray(),
                MetadataServiceHelper.getDataEntityType(entityName));
        // Bills that already have a cost record for this entity are reported and skipped instead
        // of being duplicated.
        QFilter synced = new QFilter("bizbillid", "in", billIds);
        synced.and("bizentityobject", "=", entityName);
        Set<Long> syncedBillIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(COSTRECORD, "bizbillid", synced.toArray())) {
            syncedBillIds.add(row.getLong("bizbillid"));
        }
        Set<Long> orgIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            orgIds.add(bill.getLong(orgField));
        }
        Map<Long, List<DynamicObject>> orgAccounts = new HashMap<>(16);
        // Each accounting system row pairs an owner org with one cost account, its calc org and
        // its policy currency. An org with two accounts gets two rows, and so two records per
        // bill.
        for (DynamicObject row : QueryServiceHelper.query("cal_accountingsys", "calorg,entry.owner owner,entry.costaccount"
                + " costaccount,entry.costaccount.calpolicy.currency currency", new QFilter("entry.owner", "in", orgIds).toArray())) {
            orgAccounts.computeIfAbsent(row.getLong("owner"), k -> new ArrayList<>(4)).add(row);
        }
        List<DynamicObject> records = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            Long billId = bill.getLong("id");
            String billNo = bill.getString("billno");
            List<DynamicObject> accounts = orgAccounts.get(bill.getLong(orgField));
            // Checks run in order: already synced first, then no cost account. Only the second
            // check carries TYPE_NO_COSTACCOUNT.
            if (syncedBillIds.contains(billId)) {
                addError(billId, ResManager.loadKDString("单据%1$s已生成核算成本记录。", "CalProcessHandle_0",
                        "fi-cal-business", billNo), null);
            } else if (accounts == null) {
                addError(billId, ResManager.loadKDString("单据%1$s的组织没有成本账簿，不生成核算成本记录。",
                        "CalProcessHandle_1", "fi-cal-business", billNo), ErrorMsg.TYPE_NO_COSTACCOUNT);
            } else {
                for (DynamicObject account : accounts) {
                    DynamicObject record = newCostRecord(entityName, orgField, bill, account);
                    // A null means the date has no usable period for that account. The bill's
                    // other accounts still get records.
                    if (record != null) {
                        records.add(record);
                    }
                }
            }
        }
        // All records of the batch are saved together before their ids are read for the balance
        // reverse operation.
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        Set<Long> ids = new HashSet<>(records.size());
        for (DynamicObject record : records) {
            ids.add(record.getLong("id"));
        }
        new BalanceOpInvoker().invokeBalReverseOp(ids, BalanceSourceEnum.OTHER);
    }

    private DynamicObject newCostRecord(String entityName, String orgField, DynamicObject bill, DynamicObject account) {
        long accountId = account.getLong("costaccount");
        // The book date falls back to biztime when absent. That date selects the period and is
        // stored as bookdate, while biztime is still stored as bizdate.
        Date bookDate = bill.getDate("bookdate") != null ? bill.getDate("bookdate") : bill.getDate("biztime");
        DynamicObject period = getPeriod(accountId, bookDate);
        if (period == null) {
            addError(bill.getLong("id"), ResManager.loadKDString("单据%1$s的日期不在成本账簿已启用的期间内。",
                    "CalProcessHandle_2", "fi-cal-business", bill.getString("billno")), null);
            return null;
        }
        // Entity names ending in outbill become OUT records; every other entity becomes IN.
        boolean isIn = !entityName.endsWith("outbill");
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(COSTRECORD);
        record.set("billno", bill.getString("billno"));
        record.set("billstatus", "C");
        record.set("bizentityobject", entityName);
        record.set("bizbillid", bill.getLong("id"));
        record.set("calorg_id", account.getLong("calorg"));
        record.set("costaccount_id", accountId);
        record.set("localcurrency_id", account.getLong("currency"));
        record.set("period_id", period.getLong("id"));
        record.set("storageorgunit_id", bill.getLong(orgField));
        record.set("bookdate", bookDate);
        record.set("bizdate", bill.getDate("biztime"));
        record.set("auditdate", bill.getDate("auditdate"));
        record.set("calbilltype", isIn ? "IN" : "OUT");
        DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");
        // Each billentry row becomes one record entry, linked back by bizbillentryid so that later
        // write-offs can find it.
        for (DynamicObject billEntry : bill.getDynamicObjectCollection(BILL_ENTRY)) {
            DynamicObject entry = entries.addNew();
            entry.set("material_id", billEntry.getLong("material"));
            entry.set("warehouse", billEntry.getLong("warehouse"));
            entry.set("ownertype", billEntry.getString("ownertype"));
            entry.set("owner", billEntry.getLong("owner"));
            entry.set("qty", billEntry.getBigDecimal("qty"));
            entry.set("baseqty", billEntry.getBigDecimal("baseqty"));
            entry.set("bizbillentryid", billEntry.getLong("id"));
            // Actual cost is filled only for IN records whose entry has an amount property, in the
            // account's policy currency. OUT entries get no cost here.
            if (isIn && billEntry.containsProperty("amount")) {
                CostElementHelper.setActualCost(entry, billEntry.getBigDecimal("amount"), account.getLong("currency"));
            }
        }
        return record;
    }

    /**
     * 日期所在的期间：成本账簿当前期间同一期间类型的非调整期间；日期早于当前期间或账簿未启用时为 null
     */
    private static DynamicObject getPeriod(long accountId, Date date) {
        DynamicObject current = PeriodHelper.getCurrentPeriod(accountId);
        // Null when the account has no current period, when the date is null, or when the date is
        // before the current period begins. A later date can resolve to a period after the current
        // one, because only the type, the non-adjust flag and the date range are matched. If no
        // such period exists, queryOne also gives null.
        if (current == null || date == null || date.before(current.getDate("begindate"))) {
            return null;
        }
        QFilter filter = new QFilter("periodtype", "=", current.getLong("periodtype"));
        filter.and("isadjustperiod", "=", false);
        filter.and("begindate", "<=", date);
        filter.and("enddate", ">=", date);
        return QueryServiceHelper.queryOne("bd_period", "id", filter.toArray());
    }

    private void addError(Long billId, String message, String errorType) {
        logger.info("核算处理" + actionName + "：" + message);
        // Every error is also logged at info level with the action name.
        errorBillIdMsgMap.put(billId, new ErrorMsg(billId, message, errorType));
    }
}
