/*
 * Takes per-business-object bill data carrying new entry amounts, checks each entry against its
 * cost record, writes the new costs into the matching cost-record entries, then saves them,
 * updates the detail table and reverses the affected balances. doUpdate opens a new transaction
 * and turns any escaping exception into a rollback and a 500 answer. Control runs doExecuteUpdate
 * → processBillData (flattening and rule matching) → processEntryBatch (query and checks) →
 * batchUpdateCostRecords (currency conversion, writing and saving) → doCallback. One resultMap,
 * keyed by status plus error code, is passed through every step and becomes the payload of the
 * asynchronous callback registered at the end.
 */
package kd.fi.cal.mservice.ism;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.constant.Propagation;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.CalBillRuleHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.model.CalBillRule;

/**
 * ISM组织间交易单据成本记录更新处理器
 *
 * <p>按传入的执行时间戳更新核算成本记录中的成本。
 * 核心流程：查询核算成本记录主子单 → 批量更新成本字段 → 释放结存重算 → 构建异步回调数据。
 *
 */
@SuppressWarnings("JavaDoc")
public class IsmCostRecordUpdateHandler {

    private static final Log log = LogFactory.getLog(IsmCostRecordUpdateHandler.class);

    /**
     * Business objects routed through the purchase-in path in batchUpdateCostRecords. There,
     * material cost is recomputed from the incoming amounts and actual cost is re-summed before
     * mapped fields are applied. Every other supported object only gets mapped fields.
     */
    private static final Set<String> PURCHASE_IN_OBJECTS = new HashSet<>(
            Arrays.asList("im_purinbill", "im_transinbill"));

    private static final Set<String> SALE_OUT_OBJECTS = new HashSet<>(
            Arrays.asList("im_saloutbill", "im_transoutbill"));

    /**
     * Only these map keys are processed; any other key reports all of its entry ids under E102
     * with an empty bill id set.
     */
    private static final Set<String> SUPPORTED_BIZ_OBJECTS = new HashSet<>(
            Arrays.asList("im_purinbill", "im_saloutbill", "im_transoutbill", "im_transinbill"));

    /**
     * Account types rejected with E104, but only when the cost record's billstatus is "C"; with
     * any other status these types pass this check.
     */
    private static final Set<String> NOT_ALLOWED_ACCOUNT_TYPES = new HashSet<>(
            Arrays.asList(
                    AccountTypeEnum.FIN_FOUT.getValue(),
                    AccountTypeEnum.MOVE_ADD_AVERAGE.getValue(),
                    AccountTypeEnum.STANDARDCOST.getValue()));

    /**
     * Scale used for unit material cost and for every currency-converted amount, always rounded
     * HALF_UP; e.g. 113 / 3 gives 37.6666666667.
     */
    private static final int PRICE_PRECISION = 10;

    /**
     * Calculated fields that updatePurchaseInEntry sets itself. Because applyFieldMappingUpdate
     * runs after it, a rule mapping such as curamount → materialcost would otherwise overwrite the
     * computed material cost and the re-summed actual cost.
     */
    private static final Set<String> PURCHASE_IN_RESERVED_CALFIELDS =
            new HashSet<>(Arrays.asList("materialcost", "unitmaterialcost",
                    "actualcost", "unitactualcost"));

    /**
     * Whitelist of calculated field names that a bill rule mapping may write. taxamount and
     * localtaxamount are accepted here but are written to taxamt and loctaxamt by
     * applyFieldMappingUpdate.
     */
    private static final Set<String> ALLOWED_COST_RECORD_FIELDS =
            new HashSet<>(Arrays.asList(
                    "materialcost", "unitmaterialcost",
                    "actualcost", "unitactualcost",
                    "processcost", "unitprocesscost",
                    "fee", "unitfee",
                    "manufacturecost", "unitmanufacturecost",
                    "resource", "unitresource",
                    "tax", "taxrate", "taxamt",
                    "localtax", "loctaxamt",
                    "localsettleamount",
                    "intersettleprice", "price",
                    "taxprice", "taxamount", "localtaxamount"));

    /**
     * 执行成本更新
     *
     * @param logId 任务日志ID
     * @param timestamp 执行时间戳
     * @param executeData 核算执行参数，key为业务对象编码，value为单据数据列表
     * @return 返回JSON响应
     */
    public String doUpdate(Long logId, Long timestamp,
                           Map<String, List<Map<String, Object>>> executeData) {
        // The true flag keeps keys in insertion order, so code is serialized before message.
        JSONObject response = new JSONObject(true);

        // Everything below runs inside this new transaction, including the save, the detail-table
        // batch, the balance reverse op and the callback registration, so markRollback in the
        // catch undoes all of them together.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // logId is not checked here; only timestamp and a non-empty executeData are
                // required. The 400 answer returns before any data is touched.
                if (null == timestamp || null == executeData || executeData.isEmpty()) {
                    response.put("code", 400);
                    response.put("message", ResManager.loadKDString(
                            "参数不能为空", "IsmUpdate_ParamNull",
                            "fi-cal-mservice"));
                    return response.toJSONString();
                }

                // A 200 answer only means the request ran without an escaping exception. Per-entry
                // success or failure is reported through the callback groups, not in this
                // response.
                doExecuteUpdate(logId, timestamp, executeData);
                response.put("code", 200);
                response.put("message", ResManager.loadKDString(
                        "请求已受理，执行结果将通过回调接口通知", "IsmUpdate_Accepted",
                        "fi-cal-mservice"));
            } catch (Exception ex) {
                log.error("ISM成本更新接口异常", ex);
                // Reached when doExecuteUpdate rethrows, for example from the callback
                // registration, a current-period lookup, or a detail batch after a save; the whole
                // transaction is then rolled back.
                tx.markRollback();
                response.put("code", 500);
                response.put("message", ResManager.loadKDString(
                        "系统异常：%1$s", "IsmUpdate_Error",
                        "fi-cal-mservice", new Object[]{ex.getMessage()}));
            }
        }

        return response.toJSONString();
    }

    /**
     * 执行核心更新逻辑
     */
    private void doExecuteUpdate(Long taskLogId, Long executeTimestamp,
                                 Map<String, List<Map<String, Object>>> executeData) {
        // Shared result accumulator for every business object in this call; addResult merges ids
        // into one group per status and error code.
        Map<String, GroupedExecuteResult> resultMap = new HashMap<>(16);
        try {
            for (Map.Entry<String, List<Map<String, Object>>> bizEntry : executeData.entrySet()) {
                String bizObject = bizEntry.getKey();
                List<Map<String, Object>> billDataList = bizEntry.getValue();

                if (!SUPPORTED_BIZ_OBJECTS.contains(bizObject)) {
                    // Every entry id of an unsupported object is reported, including ids of bills
                    // whose entryAmounts map is empty of values, because collectAllEntryIds takes
                    // the keys as they stand.
                    Set<Long> allEntryIds = collectAllEntryIds(billDataList);
                    addResult(resultMap, "FAILED", "E102",
                            ResManager.loadKDString("业务对象类型不支持，本接口仅支持内部组织间交易单据。",
                                    "IsmUpdate_E102", "fi-cal-mservice"),
                            ResManager.loadKDString("检查传入的业务对象类型是否正确。",
                                    "IsmUpdate_E102_S", "fi-cal-mservice"),
                            new HashSet<Long>(), allEntryIds, null);
                    continue;
                }

                // Each supported object is processed independently, but all of them write into the
                // same resultMap.
                processBillData(bizObject, billDataList, executeTimestamp, resultMap);
            }

            // Called once after all objects, even when every entry failed, so the callback always
            // carries the full grouped outcome of this call.
            doCallback(resultMap, executeTimestamp, taskLogId);
        } catch (Exception ex) {
            log.error("ISM成本更新执行异常", ex);
            // Rethrown so doUpdate marks the transaction for rollback and answers 500.
            throw ex;
        }
    }

    /**
     * 处理单据数据
     */
    private void processBillData(String bizObject,
                                 List<Map<String, Object>> billDataList,
                                 Long executeTimestamp,
                                 Map<String, GroupedExecuteResult> resultMap) {
        // A null or empty list produces no result entry at all for this business object.
        if (null == billDataList || billDataList.isEmpty()) {
            return;
        }

        // Both maps are keyed by entry id across all bills of this object; if the same entry id
        // appears in two bills, the later bill's amounts and bill id replace the earlier ones.
        Map<Long, Map<String, Object>> entryAmountFieldsMap = new HashMap<>(billDataList.size() * 4);
        Map<Long, Long> entryBillIdMap = new HashMap<>(billDataList.size() * 4);
        Set<Long> allBillIds = new HashSet<>(billDataList.size());
        for (Map<String, Object> billData : billDataList) {
            // A billId that is missing or not a Number becomes null; the bill's entries are still
            // processed, but they are reported with no bill id and get no rule-based field
            // mapping.
            Long billId = billData.get("billId") instanceof Number
                    ? ((Number) billData.get("billId")).longValue() : null;

            // The keys are cast, not converted, to Long; the lookups against query results below
            // rely on the caller supplying Long keys.
            @SuppressWarnings("unchecked")
            Map<Long, Object> entryAmountsMap = (Map<Long, Object>) billData.get("entryAmounts");

            // A bill with no entryAmounts is skipped silently: it gets no result and its bill id
            // is not used for rule matching.
            if (null == entryAmountsMap || entryAmountsMap.isEmpty()) {
                continue;
            }

            if (null != billId) {
                allBillIds.add(billId);
            }

            for (Map.Entry<Long, Object> entryAmountEntry : entryAmountsMap.entrySet()) {
                Long entryId = entryAmountEntry.getKey();
                // parseAmountFields returns null for a null value and an empty map for a non-Map
                // value or a map of only nulls; each of these three cases is reported as E301.
                Map<String, Object> amountFields = parseAmountFields(entryAmountEntry.getValue());
                if (null == amountFields || amountFields.isEmpty()) {
                    addResult(resultMap, "FAILED", "E301",
                            ResManager.loadKDString("传入所有分录金额数据为空。",
                                    "IsmUpdate_E301_Empty", "fi-cal-mservice"),
                            ResManager.loadKDString("核实分录金额数据是否正确。",
                                    "IsmUpdate_E301_S", "fi-cal-mservice"),
                            null != billId ? asSet(billId) : new HashSet<Long>(),
                            asSet(entryId), null);
                    continue;
                }
                // Only entries with at least one non-null amount reach processEntryBatch.
                entryAmountFieldsMap.put(entryId, amountFields);
                if (null != billId) {
                    entryBillIdMap.put(entryId, billId);
                }
            }
        }

        if (entryAmountFieldsMap.isEmpty()) {
            return;
        }

        // Rules are matched once per bill for the whole batch, before any cost record is queried,
        // so every entry of a bill shares the same field mapping.
        Map<Long, CalBillRule> billId2RuleMap = matchCalBillRulesByBills(bizObject, allBillIds);

        processEntryBatch(bizObject, entryAmountFieldsMap, entryBillIdMap, billId2RuleMap,
                executeTimestamp, resultMap);
    }

    /**
     * 成本记录查询结果数据
     */
    private static class CostRecordRowData {
        /**
         * Snapshot of one row of the cost-record query in processEntryBatch, keyed there by
         * bizbillentryid. Header values such as id, billstatus and modifytime repeat on every
         * entry row of the same record.
         */
        Long id;
        Long bizbillid;
        String billstatus;
        Date modifytime;
        Long costaccountid;
        String costaccountnumber;
        String costaccountname;
        Long period;
        /**
         * True blocks any update of this entry with E105.
         */
        boolean isvoucher;
        /**
         * Taken from the cost-record entry, not the header; checked against
         * NOT_ALLOWED_ACCOUNT_TYPES.
         */
        String accounttype;
        BigDecimal qty;
        Long localcurrency;
        Date exratedate;
        Date bookdate;
        Long exratetable;
        /**
         * Together with bizentityobject and issplit, these two drive the E109 check: purchase-in,
         * split, writeoffstatus "A" and writeofftype "B".
         */
        String writeoffstatus;
        String writeofftype;
        String bizentityobject;
        Date periodbegindate;
        boolean issplit;
    }

    /**
     * 按单据规则批量匹配核算单据同步配置
     *
     * @param bizObject 业务对象编码
     * @param billIds 待匹配的单据ID集合
     * @return Map key为单据ID，value为匹配到的核算单据规则
     */
    private Map<Long, CalBillRule> matchCalBillRulesByBills(String bizObject, Set<Long> billIds) {
        // An empty result means no bill has a rule, so buildSrcField2CalFieldMap yields an empty
        // mapping for every entry.
        Map<Long, CalBillRule> result = new HashMap<>(billIds == null ? 0 : billIds.size());
        if (billIds == null || billIds.isEmpty()) {
            return result;
        }

        try {
            CalBillRuleHelper helper = new CalBillRuleHelper();
            // Rules are loaded only for this one business object.
            helper.loadRulesByBills(new HashSet<>(Collections.singletonList(bizObject)));

            List<CalBillRule> rules = new ArrayList<>(8);
            // In-direction and out-direction rules for the object are pooled and treated alike.
            List<CalBillRule> inRules = helper.getInCalBillRuleMap().get(bizObject);
            if (inRules != null) {
                rules.addAll(inRules);
            }
            List<CalBillRule> outRules = helper.getOutCalBillRuleMap().get(bizObject);
            if (outRules != null) {
                rules.addAll(outRules);
            }

            if (rules.isEmpty()) {
                return result;
            }

            // Sorting by rule id and using putIfAbsent means the lowest-id rule that matches a
            // bill wins. For example, with rule 3 (filter matches bill 100) and rule 5 (no
            // filter), bill 100 gets rule 3 and every other bill gets rule 5.
            rules.sort(Comparator.comparing(CalBillRule::getRuleId));

            for (CalBillRule rule : rules) {
                List<QFilter> ruleFilters = rule.getBillFilters();
                // A rule without bill filters matches every bill not already claimed by a lower-id
                // rule.
                if (null == ruleFilters || ruleFilters.isEmpty()) {
                    for (Long billId : billIds) {
                        result.putIfAbsent(billId, rule);
                    }
                    continue;
                }

                List<QFilter> filterList = new ArrayList<>(ruleFilters.size() + 1);
                // The id restriction keeps the query to the bills in this batch; the rule's own
                // filters are ANDed after it.
                filterList.add(new QFilter("id", "in", billIds));
                filterList.addAll(ruleFilters);

                // One query per filtered rule; each returned id is a bill satisfying that rule's
                // filters.
                try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(),
                        bizObject, "id",
                        filterList.toArray(new QFilter[0]), null)) {
                    if (null != ds) {
                        for (Row row : ds) {
                            Long billId = row.getLong("id");
                            result.putIfAbsent(billId, rule);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure is only logged; rules matched before the failure are kept, and the
            // remaining bills go on with no mapping, so only the purchase-in material cost logic
            // applies to them.
            log.warn("加载核算单据同步配置失败, bizObject=" + bizObject, ex);
        }

        return result;
    }

    /**
     * 批量处理一组分录的成本记录更新
     *
     * 所有分录的成本记录一次性查询
     */
    private void processEntryBatch(String bizObject,
                                   Map<Long, Map<String, Object>> entryAmountFieldsMap,
                                   Map<Long, Long> entryBillIdMap,
                                   Map<Long, CalBillRule> billId2RuleMap,
                                   Long executeTimestamp,
                                   Map<String, GroupedExecuteResult> resultMap) {

        Set<Long> allEntryIds = entryAmountFieldsMap.keySet();
        // Cost-record entries are found by the business bill entry id, which is the key the caller
        // uses in entryAmounts.
        QFilter filter = new QFilter("entry.bizbillentryid", "in", allEntryIds);
        // Only cost accounts whose accountcosttype is "A" are considered; entries with only other
        // cost accounts are not found and are skipped below without a result.
        filter.and(new QFilter("costaccount.accountcosttype", "=", "A"));

        String selectFields = "id,bizbillid,billno,billstatus,modifytime,"
                + "costaccount,costaccount.id as costaccountid,"
                + "costaccount.number as costaccountnumber,"
                + "costaccount.name as costaccountname,"
                + "period,period.begindate as periodbegindate,"
                + "entry.id as entryid,"
                + "entry.bizbillentryid as bizbillentryid,"
                + "entry.accounttype as accounttype,"
                + "isvoucher as isvoucher,"
                + "issplit as issplit,"
                + "entry.baseqty as qty,"
                + "localcurrency,"
                + "exratedate,"
                + "bookdate,"
                + "exratetable,"
                + "writeoffstatus as writeoffstatus,"
                + "writeofftype as writeofftype,"
                + "bizentityobject as bizentityobject";

        Map<Long, CostRecordRowData> entryDataMap = new HashMap<>(allEntryIds.size());
        // A single query loads header and entry columns for every entry in the batch.
        try (DataSet costRecordDs = QueryServiceHelper.queryDataSet(getClass().getName(),
                "cal_costrecord_subentity", selectFields, filter.toArray(), null)) {
            for (Row row : costRecordDs) {
                CostRecordRowData data = new CostRecordRowData();
                data.id = row.getLong("id");
                data.bizbillid = row.getLong("bizbillid");
                data.billstatus = row.getString("billstatus");
                data.modifytime = row.getDate("modifytime");
                data.costaccountid = row.getLong("costaccountid");
                data.costaccountnumber = row.getString("costaccountnumber");
                data.costaccountname = row.getString("costaccountname");
                data.period = row.getLong("period");
                data.isvoucher = row.getBoolean("isvoucher");
                data.accounttype = row.getString("accounttype");
                data.qty = row.getBigDecimal("qty");
                data.localcurrency = row.getLong("localcurrency");
                data.exratedate = row.getDate("exratedate");
                data.bookdate = row.getDate("bookdate");
                data.exratetable = row.getLong("exratetable");
                data.writeoffstatus = row.getString("writeoffstatus");
                data.writeofftype = row.getString("writeofftype");
                data.bizentityobject = row.getString("bizentityobject");
                data.issplit = row.getBoolean("issplit");
                data.periodbegindate = row.getDate("periodbegindate");

                // If several returned rows share one bizbillentryid, only the last row read is
                // kept in the map.
                Long bizbillentryid = row.getLong("bizbillentryid");
                entryDataMap.put(bizbillentryid, data);
            }
        }

        // Entries are grouped by cost record id so each record is loaded, edited and saved once
        // even when several of its entries are updated.
        Map<Long, List<EntryUpdateInfo>> costRecordUpdateMap = new HashMap<>(16);
        // Caches the current period per cost account for the loop below.
        Map<Long, Long> currentPeriodCache = new HashMap<>(4);
        // Used only to format dates in the E106 message.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        for (Map.Entry<Long, Map<String, Object>> entry : entryAmountFieldsMap.entrySet()) {
            Long entryId = entry.getKey();
            Map<String, Object> amountFields = entry.getValue();

            CostRecordRowData data = entryDataMap.get(entryId);
            // Entries with no matching cost record get no result and so do not appear in any
            // callback group.
            if (null == data) {
                continue;
            }

            Long bizbillid = data.bizbillid;
            Long costaccountid = data.costaccountid;
            String billstatus = data.billstatus;
            Date modifytime = data.modifytime;

            // Idempotency check: a successful update sets modifytime to the execute timestamp, so
            // resending the same timestamp hits E304. Example: executeTimestamp 1000 and
            // modifytime 1000 gives 1000 <= 1000, which rejects; a timestamp of 1001 passes.
            if (null != modifytime && executeTimestamp <= modifytime.getTime()) {
                addResult(resultMap, "FAILED", "E304",
                        ResManager.loadKDString("当前价格已过期，不需执行。",
                                "IsmUpdate_E304", "fi-cal-mservice"),
                        ResManager.loadKDString("无需处理，幂等返回。",
                                "IsmUpdate_E304_S", "fi-cal-mservice"),
                        asSet(bizbillid), asSet(entryId), null);
                continue;
            }

            // A record that already has a voucher is never changed here; the entry is reported
            // under E105 with the cost account's number and name.
            if (data.isvoucher) {
                addResult(resultMap, "FAILED", "E105",
                        ResManager.loadKDString("核算成本记录已生成凭证，不允许重取价格，成本账簿“%1$s：%2$s”。",
                                "IsmCheck_E105", "fi-cal-mservice",
                                new Object[]{data.costaccountnumber, data.costaccountname}),
                        ResManager.loadKDString("需财务人员需删除凭证后重试。",
                                "IsmCheck_E105_S", "fi-cal-mservice"),
                        asSet(bizbillid), asSet(entryId), null);
                continue;
            }

            String accounttype = data.accounttype;
            // Both conditions are needed: status "C" and an entry account type in the restricted
            // set.
            if ("C".equals(billstatus) && NOT_ALLOWED_ACCOUNT_TYPES.contains(accounttype)) {
                addResult(resultMap, "FAILED", "E104",
                        String.format(ResManager.loadKDString(
                                        "计价方法为%1$s，不允许重取价格，成本账簿“%2$s：%3$s”。",
                                        "IsmCheck_E104", "fi-cal-mservice"),
                                data.accounttype, data.costaccountnumber, data.costaccountname),
                        ResManager.loadKDString(
                                "当前计价方法不允许重取价格，如需调整请通过成本调整单处理。",
                                "IsmCheck_E104_S", "fi-cal-mservice"),
                        asSet(bizbillid), asSet(entryId), null);
                continue;
            }

            Long period = data.period;
            // When getCurrentPeriodId returns null, computeIfAbsent stores nothing, so the lookup
            // is repeated for the next entry of the same account and the period check is skipped.
            Long currentPeriodId = currentPeriodCache.computeIfAbsent(
                    costaccountid, acctId -> getCurrentPeriodId(acctId));

            // Compares the record's period id numerically with the current period id. E106 carries
            // only the bill id and an empty entry set, and its message loads the current period
            // again to show its begin date beside the bill's book date.
            if (null != currentPeriodId && period < currentPeriodId) {
                addResult(resultMap, "FAILED", "E106",
                        String.format(ResManager.loadKDString(
                                        "业务单据记账日期“%1$s”小于当前会计期间开始日期“%2$s”，"
                                                + "不允许更新历史期间成本，成本账簿“%3$s：%4$s”。",
                                        "IsmCheck_E106", "fi-cal-mservice"),
                                sdf.format(data.bookdate), sdf.format(PeriodHelper.getCurrentPeriod(costaccountid).getDate("begindate")),
                                data.costaccountnumber, data.costaccountname),
                        ResManager.loadKDString(
                                "如需修改历史成本，需通过成本调整单或反结账处理。",
                                "IsmCheck_E106_S", "fi-cal-mservice"),
                        asSet(bizbillid), new HashSet<Long>(), null);
                continue;
            }

            // All four conditions must hold; any other combination lets the entry go on.
            if ("im_purinbill".equals(data.bizentityobject) && data.issplit
                    && "A".equals(data.writeoffstatus)
                    && "B".equals(data.writeofftype)) {
                addResult(resultMap, "FAILED", "E109", String.format(ResManager.loadKDString(
                                "当前数据已确认应收应付数据，不允许重取价格，成本账簿“%1$s：%2$s”。",
                                "IsmCheck_E109", "fi-cal-mservice"),
                                        data.costaccountnumber, data.costaccountname),
                        ResManager.loadKDString("如需修改单据价格，需通过反审核应收应付单"
                                + "或反核销处理。",
                                "IsmCheck_E109_S", "fi-cal-mservice"),
                        asSet(bizbillid), asSet(entryId), null);
                continue;
            }

            Long costRecordId = data.id;
            BigDecimal qty = data.qty;
            // A null quantity becomes zero, which later leaves unitmaterialcost unchanged because
            // the division is skipped.
            if (null == qty) {
                qty = BigDecimal.ZERO;
            }

            // Only entries that passed every check reach the batch update; results for them are
            // written there.
            costRecordUpdateMap.computeIfAbsent(costRecordId, k -> new ArrayList<>())
                    .add(new EntryUpdateInfo(entryId, amountFields, bizbillid,
                            qty, costaccountid, data.localcurrency,
                            data.exratedate, data.bookdate, data.exratetable));
        }

        if (!costRecordUpdateMap.isEmpty()) {
            batchUpdateCostRecords(bizObject, costRecordUpdateMap, entryBillIdMap, billId2RuleMap,
                    executeTimestamp, resultMap);
        }
    }

    /**
     * 分录更新信息
     */
    private static class EntryUpdateInfo {
        /**
         * Per-entry values carried from the query into batchUpdateCostRecords. localcurrency,
         * exratedate, bookdate and exratetable feed currency conversion; bizbillid and entryId
         * feed the result groups.
         */
        final Long entryId;
        final Map<String, Object> amountFields;
        final Long bizbillid;
        final BigDecimal qty;
        final Long costaccountid;
        final Long localcurrency;
        final Date exratedate;
        final Date bookdate;
        final Long exratetable;

        EntryUpdateInfo(Long entryId, Map<String, Object> amountFields,
                        Long bizbillid, BigDecimal qty, Long costaccountid,
                        Long localcurrency, Date exratedate, Date bookdate, Long exratetable) {
            this.entryId = entryId;
            this.amountFields = amountFields;
            this.bizbillid = bizbillid;
            this.qty = qty;
            this.costaccountid = costaccountid;
            this.localcurrency = localcurrency;
            this.exratedate = exratedate;
            this.bookdate = bookdate;
            this.exratetable = exratetable;
        }
    }

    /**
     * 批量更新成本记录
     *
     * @param bizObject 业务对象类型
     * @param costRecordUpdateMap 成本记录ID -> 分录更新信息列表的映射
     * @param executeTimestamp 执行时间戳
     * @param resultMap 执行结果映射
     */
    private void batchUpdateCostRecords(String bizObject,
                                        Map<Long, List<EntryUpdateInfo>> costRecordUpdateMap,
                                        Map<Long, Long> entryBillIdMap,
                                        Map<Long, CalBillRule> billId2RuleMap,
                                        Long executeTimestamp,
                                        Map<String, GroupedExecuteResult> resultMap) {

        // Ids of every cost record that has at least one entry passing the checks in
        // processEntryBatch.
        Object[] costRecordIds = costRecordUpdateMap.keySet().toArray();
        // Loads the full records with every entry field that updatePurchaseInEntry,
        // applyFieldMappingUpdate or collectDetailUpdateParams may read or write.
        DynamicObject[] costRecords = BusinessDataServiceHelper.load(
                "cal_costrecord_subentity",
                "id,modifytime,costupdatetime,"
                        + "calorg_id,"
                        + "costaccount.id,costaccount.calpolicy.supporttaxamt,"
                        + "entry.id,entry.bizbillentryid,"
                        + "entry.material,"
                        + "entry.materialcost,entry.unitmaterialcost,"
                        + "entry.processcost,entry.unitprocesscost,"
                        + "entry.fee,entry.unitfee,"
                        + "entry.actualcost,entry.unitactualcost,"
                        + "entry.baseqty,"
                        + "entry.manufacturecost,entry.unitmanufacturecost,"
                        + "entry.resource, "
                        + "entry.unitresource,"
                        + "entry.tax, entry.taxrate,"
                        + " entry.taxamt, entry.localtax,"
                        + " entry.loctaxamt,"
                        + "entry.localsettleamount,"
                        + " entry.intersettleprice, entry.price,"
                        + " entry.taxprice,"
                        + "entry.taxamount,"
                        + "entry.localtaxamount",
                new QFilter[]{new QFilter("id", "in", costRecordIds)});
        // If nothing loads, every pending entry is reported as E204 and nothing is saved.
        if (null == costRecords || costRecords.length == 0) {
            for (List<EntryUpdateInfo> updateInfos : costRecordUpdateMap.values()) {
                for (EntryUpdateInfo info : updateInfos) {
                    addResult(resultMap, "FAILED", "E204",
                            ResManager.loadKDString("数据库更新失败", "IsmUpdate_E204",
                                    "fi-cal-mservice"),
                            ResManager.loadKDString("请稍后重试，如持续失败请联系管理员",
                                    "IsmUpdate_E204_S", "fi-cal-mservice"),
                            asSet(info.bizbillid), asSet(info.entryId), null);
                }
            }
            return;
        }

        // Collects every cost account in the batch so their exchange-rate table and currency name
        // are read in one query.
        Set<Long> costAccountIdSet = new HashSet<>(16);
        for (List<EntryUpdateInfo> infos : costRecordUpdateMap.values()) {
            for (EntryUpdateInfo info : infos) {
                costAccountIdSet.add(info.costaccountid);
            }
        }
        Map<Long, Long> accountExratetableMap = new HashMap<>(16);
        Map<Long, String> accountCurrencyNameMap = new HashMap<>(16);
        queryCostAccountExrateInfo(costAccountIdSet, accountExratetableMap, accountCurrencyNameMap);

        List<DynamicObject> toSave = new ArrayList<>(costRecords.length);
        // The execute time as text; attached to the SUCCESS group as its modifyTime.
        String modifyTimeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date(executeTimestamp));
        // 收集明细表更新参数
        List<Object[]> detailUpdateParams = new ArrayList<>(16);
        final DBRoute dbRoute = new DBRoute("cal");

        // Per-account cache of calpolicy.supporttaxamt, which decides whether purchase-in material
        // cost uses the tax-inclusive amount.
        Map<Long, Boolean> costacctSupportTaxAmtMap = new HashMap<>(16);
        for (DynamicObject costRecord : costRecords) {
            Long costRecordId = costRecord.getLong("id");
            List<EntryUpdateInfo> updateInfos = costRecordUpdateMap.get(costRecordId);
            if (null == updateInfos || updateInfos.isEmpty()) {
                continue;
            }

            Long costAccountId = costRecord.getLong("costaccount.id");
            // The account is loaded once per cost account id, on the first record that uses it.
            if (!costacctSupportTaxAmtMap.containsKey(costAccountId)) {
                DynamicObject[] costAccount = BusinessDataServiceHelper.load("cal_bd_costaccount",
                        "id,calpolicy.supporttaxamt",
                        new QFilter[] {new QFilter("id", "=", costAccountId)});
                costacctSupportTaxAmtMap.put(costAccountId, costAccount[0].getBoolean("calpolicy.supporttaxamt"));
            }

            // Marks where this record's detail rows begin in the shared list, so the catch below
            // can drop only those rows.
            int detailStart = detailUpdateParams.size();
            try {
                DynamicObjectCollection entries = costRecord.getDynamicObjectCollection("entry");

                // Entries are indexed by bizbillentryid because EntryUpdateInfo.entryId holds the
                // business bill entry id, not the cost-record entry id.
                Map<Long, DynamicObject> entryIndex = new HashMap<>(entries.size());
                for (DynamicObject entryObj : entries) {
                    entryIndex.put(entryObj.getLong("bizbillentryid"), entryObj);
                }

                Long calOrgId = costRecord.getLong("calorg_id");

                boolean updated = false;

                for (EntryUpdateInfo info : updateInfos) {
                    // An entry present in the query but absent from the loaded record is reported
                    // as E204 and skipped; the other entries of the record still proceed.
                    DynamicObject entryObj = entryIndex.get(info.entryId);
                    if (null == entryObj) {
                        addResult(resultMap, "FAILED", "E204",
                                ResManager.loadKDString("数据库更新失败", "IsmUpdate_E204", "fi-cal-mservice"),
                                ResManager.loadKDString("请稍后重试，如持续失败请联系管理员", "IsmUpdate_E204_S", "fi-cal-mservice"),
                                asSet(info.bizbillid), asSet(info.entryId), null);
                        continue;
                    }

                    // The bill id from the incoming data takes precedence for rule lookup; the
                    // bizbillid from the cost-record query is the fallback.
                    Long bizBillId = entryBillIdMap == null ? null : entryBillIdMap.get(info.entryId);
                    if (null == bizBillId) {
                        bizBillId = info.bizbillid;
                    }
                    CalBillRule matchedRule = (billId2RuleMap != null && bizBillId != null)
                            ? billId2RuleMap.get(bizBillId) : null;
                    Map<String, String> srcField2CalFieldMap = buildSrcField2CalFieldMap(matchedRule);

                    // Purchase-in path: convert currency, recompute material and actual cost,
                    // apply mapped fields except the reserved ones, then collect the detail-table
                    // row.
                    if (PURCHASE_IN_OBJECTS.contains(bizObject)) {
                        Map<String, Object> convertedAmountFields = convertAmountFieldsIfNeeded(
                                info.amountFields, info, accountExratetableMap,
                                accountCurrencyNameMap, resultMap);
                        // A null result means conversion already recorded a failure for this
                        // entry; the entry is skipped and does not count as updated.
                        if (null == convertedAmountFields) {
                            continue;
                        }

                        updatePurchaseInEntry(entryObj, convertedAmountFields, info.qty,
                                costacctSupportTaxAmtMap.get(costAccountId));
                        applyFieldMappingUpdate(entryObj, convertedAmountFields,
                                srcField2CalFieldMap, PURCHASE_IN_RESERVED_CALFIELDS);

                        collectDetailUpdateParams(entryObj, calOrgId, detailUpdateParams);

                    } else {
                        Map<String, Object> convertedAmountFields = convertAmountFieldsIfNeeded(
                                info.amountFields, info, accountExratetableMap,
                                accountCurrencyNameMap, resultMap);
                        if (null == convertedAmountFields) {
                            continue;
                        }

                        // Other objects pass no reserved set, so a mapping may write materialcost
                        // or actualcost directly. Actual cost is not re-summed on this path.
                        applyFieldMappingUpdate(entryObj, convertedAmountFields,
                                srcField2CalFieldMap, null);

                        // Collects the detail row from whatever actualcost and unitactualcost the
                        // entry holds after the mapping.
                        collectDetailUpdateParams(entryObj, calOrgId, detailUpdateParams);
                    }

                    updated = true;
                    // Success is recorded per entry before the save; if the record later fails in
                    // the catch below or in the save, the entry is taken out of the SUCCESS group
                    // and reported as E204.
                    addResult(resultMap, "SUCCESS", null, null, null,
                            asSet(info.bizbillid), asSet(info.entryId), modifyTimeStr);
                }

                // A record is saved only if at least one of its entries was updated.
                if (updated) {
                    // Both time fields get the execute timestamp; modifytime is what the E304
                    // check compares on the next call.
                    costRecord.set("modifytime", new Date(executeTimestamp));
                    costRecord.set("costupdatetime", new Date(executeTimestamp));
                    toSave.add(costRecord);
                }

            } catch (Exception ex) {
                // An exception for one cost record reports all of its entries as E204 and leaves
                // the record, and the detail rows collected for it, out of the save. The other
                // records go on. Possible causes include a missing currency key, a non-BigDecimal
                // amount or a failing sub-element lookup.
                log.error("更新核算成本记录失败, costRecordId=" + costRecordId, ex);
                detailUpdateParams.subList(detailStart, detailUpdateParams.size()).clear();
                // 某个成本记录失败不影响其他记录，但需记录失败结果
                for (EntryUpdateInfo info : updateInfos) {
                    // Entries of this record already counted as success earlier in the loop are
                    // removed from the success group, so they are reported only under E204.
                    GroupedExecuteResult successResult = resultMap.get("SUCCESS_OK");
                    if (successResult != null) {
                        successResult.billIds.remove(info.bizbillid);
                        successResult.entryIds.remove(info.entryId);
                    }
                    addResult(resultMap, "FAILED", "E204",
                            ResManager.loadKDString("数据库更新失败", "IsmUpdate_E204", "fi-cal-mservice"),
                            ResManager.loadKDString("请稍后重试，如持续失败请联系管理员", "IsmUpdate_E204_S", "fi-cal-mservice"),
                            asSet(info.bizbillid), asSet(info.entryId), null);
                }
            }
        }

        if (!toSave.isEmpty()) {
            boolean saved = false;
            try {
                // All records are saved in one call, so a save failure affects every record in
                // toSave at once.
                SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
                saved = true;
                // 批量更新核算成本记录明细表的实际成本字段
                if (!detailUpdateParams.isEmpty()) {
                    // The four placeholders match the order of the arrays built in
                    // collectDetailUpdateParams: actual cost, unit actual cost, entry id, cost
                    // sub-element id.
                    String updateDetailSql = "update t_cal_costrecord_detail set factualcost = ?, funitactualcost = ? where fentryid = ? and fcostsubelementid = ?";
                    DB.executeBatch(dbRoute, updateDetailSql, detailUpdateParams);
                }

                BalanceOpInvoker balInvoker = new BalanceOpInvoker();
                // The balance reverse op receives every cost record id of the batch, including
                // records that were not put into toSave.
                balInvoker.invokeBalReverseOp(costRecordUpdateMap.keySet(),
                        BalanceSourceEnum.OTHER);
            } catch (Exception ex) {
                log.error("批量保存核算成本记录失败", ex);
                if (saved) {
                    // The records are saved, so a failing detail-table batch or balance reverse op
                    // goes on to doUpdate, which rolls all three back and answers 500.
                    throw ex;
                }
                for (DynamicObject failedRecord : toSave) {
                    Long failedCostRecordId = failedRecord.getLong("id");
                    List<EntryUpdateInfo> failedInfos = costRecordUpdateMap.get(failedCostRecordId);
                    if (null != failedInfos) {
                        for (EntryUpdateInfo info : failedInfos) {
                            // This key matches what addResult builds for a null error code
                            // ("SUCCESS" + "_" + "OK"). Entries of records that failed to save are
                            // removed from the success group and reported as E204. The exception
                            // is caught here, so doUpdate still answers 200 and sends the callback.
                            String successKey = "SUCCESS_OK";
                            GroupedExecuteResult successResult = resultMap.get(successKey);
                            if (successResult != null) {
                                successResult.billIds.remove(info.bizbillid);
                                successResult.entryIds.remove(info.entryId);
                            }
                            addResult(resultMap, "FAILED", "E204",
                                    ResManager.loadKDString("数据库更新失败", "IsmUpdate_E204", "fi-cal-mservice"),
                                    ResManager.loadKDString("请稍后重试，如持续失败请联系管理员", "IsmUpdate_E204_S", "fi-cal-mservice"),
                                    asSet(info.bizbillid), asSet(info.entryId), null);
                        }
                    }
                }
            }
        }
    }

    /**
     * 更新采购入库/调拨入库的材料成本并重算实际成本
     *
     */
    private void updatePurchaseInEntry(DynamicObject entry,
                                       Map<String, Object> amountFields,
                                       BigDecimal qty, boolean supportTaxAmt) {
        // Material cost source: a non-zero intercostamt wins; otherwise curamountandtax when the
        // account supports tax amounts, else curamount; a missing amount gives zero. Example:
        // intercostamt 0, supportTaxAmt true and curamountandtax 113 give materialcost 113.
        BigDecimal materialCost = BigDecimal.ZERO;
        BigDecimal intercostamt = (BigDecimal) amountFields.get("intercostamt");
        if (null != intercostamt && intercostamt.compareTo(BigDecimal.ZERO) != 0) {
            materialCost = intercostamt;
        } else if (supportTaxAmt) {
            BigDecimal localtaxamount = (BigDecimal) amountFields.get("curamountandtax");
            materialCost = null != localtaxamount ? localtaxamount : BigDecimal.ZERO;
        } else {
            BigDecimal localamount = (BigDecimal) amountFields.get("curamount");
            materialCost = null != localamount ? localamount : BigDecimal.ZERO;
        }
        entry.set("materialcost", materialCost);

        // Unit material cost is material cost over quantity at scale 10, e.g. 113 / 3 =
        // 37.6666666667. With zero quantity the old unitmaterialcost stays.
        if (null != qty && qty.compareTo(BigDecimal.ZERO) != 0) {
            BigDecimal unitMaterialCost = materialCost.divide(
                    qty, PRICE_PRECISION, RoundingMode.HALF_UP);
            entry.set("unitmaterialcost", unitMaterialCost);
        }

        // Actual cost must be re-summed after the material cost change so actualcost and
        // unitactualcost stay consistent with their parts.
        recalculateActualCost(entry);
    }

    /**
     * 基于源单据字段到核算字段的映射关系，更新可回写字段
     *
     * <p>说明：仅更新白名单内、且金额字段数据已被装载到 amountFields 的字段；
     * 未命中映射的内容会被忽略，设置失败时记录告警日志。</p>
     *
     * @param entry 成本记录分录
     * @param amountFields 源单据分录字段及金额映射（源单据字段名 -> 值）
     * @param srcField2CalFieldMap 源单据字段名 -> 核算字段名映射
     * @param reservedCalFields 不通过映射覆盖的核算字段名集合
     */
    private void applyFieldMappingUpdate(DynamicObject entry,
                                         Map<String, Object> amountFields,
                                         Map<String, String> srcField2CalFieldMap, Set<String> reservedCalFields) {
        // With no rule mapping the method does nothing, so entries of bills without a matched rule
        // keep every non-computed field unchanged.
        if (null == entry || null == amountFields || amountFields.isEmpty()
                || null == srcField2CalFieldMap || srcField2CalFieldMap.isEmpty()) {
            return;
        }

        for (Map.Entry<String, Object> amountField : amountFields.entrySet()) {
            String srcField = amountField.getKey();
            Object value = amountField.getValue();
            // Null values are skipped, so a mapping can never clear a field.
            if (null == value) {
                continue;
            }
            // currency 为币种ID，不回写
            if ("currency".equals(srcField)) {
                continue;
            }
            // The incoming amount keys are matched against the last path segment of the rule's
            // source field, as built by buildSrcField2CalFieldMap.
            String calField = srcField2CalFieldMap.get(srcField);
            if (null == calField || calField.isEmpty()) {
                continue;
            }

            // 方法内部专用映射字段不覆盖
            if (reservedCalFields != null && reservedCalFields.contains(calField)) {
                continue;
            }

            // 白名单过滤：只允许同步成本记录分录上实际存在的成本相关字段
            if (!ALLOWED_COST_RECORD_FIELDS.contains(calField)) {
                continue;
            }

            try {
                // 跨实体字段映射：核算单据分录的税额字段需要映射到成本记录分录的不同字段名
                if ("taxamount".equals(calField)) {
                    entry.set("taxamt", value);
                } else if ("localtaxamount".equals(calField)) {
                    entry.set("loctaxamt", value);
                } else {
                    entry.set(calField, value);
                }
            } catch (Exception ex) {
                log.warn("apply field mapping skip, calField={}, error={}", calField, ex.getMessage());
            }
        }
    }

    /**
     * 构建源单据字段 -> 核算字段映射（key 为重算参数 amountFields 的字段，如 curamount、tax）
     *
     * <p>CalBizFieldMap 的 key 为核算字段名，value 为源单据字段全路径，如 materialentry.curamount，
     * 本方法取其最后一段（点号后）作为源单据字段名。</p>
     *
     * @param rule 匹配到的单据规则，可为 null
     * @return 源单据字段名 -> 核算字段名映射
     */
    private Map<String, String> buildSrcField2CalFieldMap(CalBillRule rule) {
        // A null rule or empty field map gives an immutable empty map, which makes
        // applyFieldMappingUpdate a no-op.
        if (null == rule) {
            return Collections.emptyMap();
        }
        Map<String, String> calBiz = rule.getCalBizFieldMap();
        if (null == calBiz || calBiz.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, String> result = new HashMap<>(calBiz.size());
        for (Map.Entry<String, String> mapping : calBiz.entrySet()) {
            String calField = mapping.getKey();
            String srcFieldFullPath = mapping.getValue();
            // Blank source paths, including a single space, are ignored.
            if (null == srcFieldFullPath || srcFieldFullPath.isEmpty() || " ".equals(srcFieldFullPath)) {
                continue;
            }
            // Keeps only the text after the last dot, so "materialentry.curamount" becomes
            // "curamount", and a path without a dot is used whole.
            int idx = srcFieldFullPath.lastIndexOf('.');
            String srcKey = idx >= 0 ? srcFieldFullPath.substring(idx + 1) : srcFieldFullPath;
            // If two calculated fields come from the same source segment, the first one in the
            // map's iteration order is kept and the other is dropped.
            result.putIfAbsent(srcKey, calField);
        }
        return result;
    }

    /**
     * 更新销售出库/调拨出库成本字段
     *
     */
    @SuppressWarnings({"unused"})
    @Deprecated
    private void updateSaleOutEntry(DynamicObject entry,
                                    Map<String, Object> amountFields,
                                    BigDecimal qty) {
        BigDecimal materialCost = BigDecimal.ZERO;
        BigDecimal amount = (BigDecimal) amountFields.get("curamount");
        if (null != qty && qty.compareTo(BigDecimal.ZERO) != 0) {
            BigDecimal unitactualcost = amount.divide(
                    qty, PRICE_PRECISION, RoundingMode.HALF_UP);
            entry.set("unitactualcost", unitactualcost);
            entry.set("actualcost", amount);
        }
    }

    /**
     * 跨币种金额转换
     *
     * <p>当取价币种与成本账簿本位币不同时，优先按两者间的汇率单步转换；
     * 无汇率且两者均非美元时，经美元分两步转换（取价币种 → 美元 → 成本本位币）。
     *
     * @param amountFields 原始金额字段
     * @param info 分录更新信息
     * @return 转换后的金额字段映射，无可用汇率时返回 null
     */
    private Map<String, Object> convertAmountFieldsIfNeeded(
            Map<String, Object> amountFields, EntryUpdateInfo info,
            Map<Long, Long> accountExratetableMap,
            Map<Long, String> accountCurrencyNameMap,
            Map<String, GroupedExecuteResult> resultMap) {

        // Requires a currency key in the amounts; its value is parsed from its string form, so
        // both numbers and numeric strings are accepted.
        Long srcCurrency = Long.valueOf(amountFields.get("currency").toString());
        Long targetCurrency = info.localcurrency;

        // 币种相同或目标币为空时，直接返回
        if (null == srcCurrency || srcCurrency == 0
                || null == targetCurrency || targetCurrency == 0 || targetCurrency.equals(srcCurrency)) {
            return amountFields;
        }

        // 查询汇率
        BigDecimal exchangeRate = getExchangeRate(srcCurrency, targetCurrency, info, accountExratetableMap);
        if (exchangeRate != null) {
            return convertAllAmountFields(amountFields, exchangeRate,
                    srcCurrency, targetCurrency, info,
                    accountExratetableMap, accountCurrencyNameMap, resultMap);
        }

        // 无直接汇率：分两步走（取价币种 → 美元 → 成本本位币）
        if (srcCurrency != 6 && targetCurrency != 6) {
            // 两个币种均非美元，分别查询两步的汇率及直接/间接方式
            Date date = getExrateDate(info);
            Long exratetable = getExratetable(info, accountExratetableMap);

            // 第一步：取价币种 → 美元
            boolean isIndirect4SrcUSD = BaseDataServiceHelper
                    .getRateConversionConfig(srcCurrency, 6L, date);
            BigDecimal exchangeRate4SrcUSD = BaseDataServiceHelper
                    .getExchangeRateByQuoteType(srcCurrency, 6L, exratetable, date, isIndirect4SrcUSD);

            // 第二步：美元 → 成本本位币
            boolean isIndirect4USDTarget = BaseDataServiceHelper
                    .getRateConversionConfig(6L, targetCurrency, date);
            BigDecimal exchangeRate4USDTarget = BaseDataServiceHelper
                    .getExchangeRateByQuoteType(6L, targetCurrency, exratetable, date, isIndirect4USDTarget);

            // Failure of the first leg is reported under E204 with a message naming the source
            // currency twice and the account's currency once.
            if (null == exchangeRate4SrcUSD) {
                // 取价币种与美元无汇率关系
                DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(srcCurrency, "bd_currency");
                String msg = String.format(ResManager.loadKDString(
                                        "取价币“%1$s”与成本账簿本位币“%2$s”没有汇率关系，"
                                                + "并且取价币“%3$s”与“美元”没有汇率关系，"
                                                + "请先维护汇率表再重新执行。",
                                        "IsmCostRecordUpdateHandler_ExRate2", "fi-cal-mservice"),
                        currency != null ? currency.getString("name") : String.valueOf(srcCurrency),
                        accountCurrencyNameMap.getOrDefault(info.costaccountid, ""),
                        currency != null ? currency.getString("name") : String.valueOf(srcCurrency));
                addResult(resultMap, "FAILED", "E204", msg,
                        ResManager.loadKDString("请先维护汇率表再重新执行。",
                                "IsmCostRecordUpdateHandler_ExRate0", "fi-cal-mservice"),
                        asSet(info.bizbillid), asSet(info.entryId), null);
                return null;
            } else if (null == exchangeRate4USDTarget) {
                DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(srcCurrency, "bd_currency");
                String msg = String.format(ResManager.loadKDString(
                                "取价币“%1$s”与成本账簿本位币“%2$s”没有汇率关系，"
                                        + "并且“美元”与成本账簿本位币“%3$s”没有汇率关系，"
                                        + "请先维护汇率表再重新执行。",
                                "IsmCostRecordUpdateHandler_ExRate3", "fi-cal-mservice"),
                        currency != null ? currency.getString("name") : String.valueOf(srcCurrency),
                        accountCurrencyNameMap.getOrDefault(info.costaccountid, ""),
                        accountCurrencyNameMap.getOrDefault(info.costaccountid, ""));
                addResult(resultMap, "FAILED", "E204", msg,
                        ResManager.loadKDString("请先维护汇率表再重新执行。",
                                "IsmCostRecordUpdateHandler_ExRate0", "fi-cal-mservice"),
                        asSet(info.bizbillid), asSet(info.entryId), null);
                return null;
            }

            // 分两步转换金额，每步按各自的直接/间接方式计算
            String convertMode4SrcUSD = isIndirect4SrcUSD ? "2" : "1";
            String convertMode4USDTarget = isIndirect4USDTarget ? "2" : "1";
            Map<String, Object> converted = new HashMap<>(amountFields.size());
            // Non-zero BigDecimal amounts go through both legs, each rounded to scale 10; zeros
            // and non-BigDecimal values are copied unchanged. Example: 100 at direct rate 0.14
            // gives 14.0000000000, then at indirect rate 0.5 gives 28.0000000000.
            for (Map.Entry<String, Object> amountField : amountFields.entrySet()) {
                String key = amountField.getKey();
                Object value = amountField.getValue();
                if ("currency".equals(key)) {
                    // The currency entry keeps the source currency id even after conversion;
                    // applyFieldMappingUpdate never writes it.
                    converted.put(key, Long.valueOf(value.toString()));
                } else if (value instanceof BigDecimal
                        && ((BigDecimal) value).compareTo(BigDecimal.ZERO) != 0) {
                    BigDecimal inUSD = getTargetAmount(exchangeRate4SrcUSD, convertMode4SrcUSD,
                            (BigDecimal) value, PRICE_PRECISION);
                    BigDecimal inTarget = getTargetAmount(exchangeRate4USDTarget, convertMode4USDTarget,
                            inUSD, PRICE_PRECISION);
                    converted.put(key, inTarget);
                } else {
                    converted.put(key, value);
                }
            }
            return converted;
        }

        // 任一方为美元但无直接汇率，按失败处理
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(
                srcCurrency, "bd_currency");
        String msg = String.format(ResManager.loadKDString(
                        "取价币“%1$s”与成本账簿本位币“%2$s”没有汇率关系，请先维护汇率表再重新执行。",
                        "IsmCostRecordUpdateHandler_ExRate1", "fi-cal-mservice"),
                currency != null ? currency.getString("name") : String.valueOf(srcCurrency),
                accountCurrencyNameMap.getOrDefault(info.costaccountid, ""));
        addResult(resultMap, "FAILED", "E204", msg,
                ResManager.loadKDString("请先维护汇率表再重新执行。",
                        "IsmCostRecordUpdateHandler_ExRate0", "fi-cal-mservice"),
                asSet(info.bizbillid), asSet(info.entryId), null);
        return null;
    }

    /**
     * 对所有金额字段执行汇率转换（直接套 getTargetAmount 公式）
     */
    private Map<String, Object> convertAllAmountFields(
            Map<String, Object> amountFields,
            BigDecimal exchangeRate, Long srcCurrency, Long targetCurrency,
            EntryUpdateInfo info, Map<Long, Long> accountExratetableMap,
            Map<Long, String> accountCurrencyNameMap,
            Map<String, GroupedExecuteResult> resultMap) {
        // One quote mode for the pair on the entry's rate date; the rate itself was already
        // fetched by getExchangeRate.
        Date date = getExrateDate(info);
        boolean isIndirect = BaseDataServiceHelper
                .getRateConversionConfig(srcCurrency, targetCurrency, date);
        String convertMode = isIndirect ? "2" : "1";

        Map<String, Object> converted = new HashMap<>(amountFields.size());
        // Same per-value rule as the two-step path: only non-zero BigDecimal values are converted,
        // and the currency id is kept as a Long.
        for (Map.Entry<String, Object> amountField : amountFields.entrySet()) {
            String key = amountField.getKey();
            Object value = amountField.getValue();
            if ("currency".equals(key)) {
                converted.put(key, Long.valueOf(value.toString()));
            } else if (value instanceof BigDecimal
                    && ((BigDecimal) value).compareTo(BigDecimal.ZERO) != 0) {
                converted.put(key, getTargetAmount(exchangeRate, convertMode,
                        (BigDecimal) value, PRICE_PRECISION));
            } else {
                converted.put(key, value);
            }
        }
        return converted;
    }

    /**
     * 查询汇率
     */
    private BigDecimal getExchangeRate(Long srcCurrency, Long targetCurrency,
                                       EntryUpdateInfo info,
                                       Map<Long, Long> accountExratetableMap) {
        // A source currency of 0 yields a rate of one without any lookup.
        if (srcCurrency == 0) {
            return BigDecimal.ONE;
        }
        Date date = getExrateDate(info);
        Long exratetable = getExratetable(info, accountExratetableMap);
        // The quote mode decides whether getExchangeRateByQuoteType returns a direct or an
        // indirect rate for the pair.
        boolean isIndirect = BaseDataServiceHelper
                .getRateConversionConfig(srcCurrency, targetCurrency, date);
        log.info("IsmCostRecordUpdateHandler getExchangeRate srcCurrency:{}, targetCurrency:{}, exratetable:{}, date:{}, isIndirect:{}",
                srcCurrency, targetCurrency, exratetable, date, isIndirect);
        return BaseDataServiceHelper.getExchangeRateByQuoteType(
                srcCurrency, targetCurrency, exratetable, date, isIndirect);
    }

    /**
     * 获取汇率日期（优先汇率日期，否则取记账日期）
     */
    private Date getExrateDate(EntryUpdateInfo info) {
        // The entry's exchange-rate date wins; otherwise its book date is used.
        return info.exratedate != null ? info.exratedate : info.bookdate;
    }

    /**
     * 获取汇率表（单据为空则取成本账簿默认值）
     */
    private Long getExratetable(EntryUpdateInfo info, Map<Long, Long> accountExratetableMap) {
        // The entry's own exchange-rate table is used when non-zero; otherwise the account's table
        // from queryCostAccountExrateInfo, or 0 if the account was not found.
        if (info.exratetable != null && info.exratetable != 0) {
            return info.exratetable;
        }
        return accountExratetableMap.getOrDefault(info.costaccountid, 0L);
    }

    /**
     * 根据汇率和汇率方式计算目标币种的金额
     * <p>
     * convertMode   "1"表示直接汇率，目标金额 = 源金额 * 汇率
     * 其他值表示间接汇率，目标金额 = 源金额 / 汇率
     *
     * @param amtPrecision 目标金额精度
     * @return 保留指定精度的目标币种金额，源金额或汇率为空或为 0 时返回 0
     */
    private BigDecimal getTargetAmount(BigDecimal exchangeRate, String convertMode,
                               BigDecimal sourceAmount, int amtPrecision) {
        BigDecimal targetAmount = BigDecimal.ZERO;
        // Zero or null input, or a zero or null rate, gives zero rather than a division error.
        if (null == sourceAmount || sourceAmount.compareTo(BigDecimal.ZERO) == 0) {
            return targetAmount;
        }
        if (null == exchangeRate || exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
            return targetAmount;
        }

        // Example with rate 7.1: 100 in mode "1" gives 710.0000000000, and 100 in any other mode
        // gives 100 / 7.1 = 14.0845070423.
        if ("1".equals(convertMode)) {
            // 直接汇率
            targetAmount = sourceAmount.multiply(exchangeRate).setScale(amtPrecision, RoundingMode.HALF_UP);
        } else {
            // 间接汇率
            targetAmount = sourceAmount.divide(exchangeRate, amtPrecision, RoundingMode.HALF_UP);
        }
        return targetAmount;
    }

    /**
     * 批量查询成本账簿的本位币和汇率表
     */
    private void queryCostAccountExrateInfo(Set<Long> costAccountIdSet,
                                            Map<Long, Long> accountExratetableMap,
                                            Map<Long, String> accountCurrencyNameMap) {
        // With no accounts no query is run and both maps stay empty.
        if (costAccountIdSet.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("id", "in", costAccountIdSet);
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(),
                "cal_bd_costaccount",
                "id,calpolicy.currency.name as currencyname,"
                        + "calpolicy.exratetable as exratetable",
                filter.toArray(), null)) {
            // Accounts missing from the result leave no map entry, so later lookups fall back to
            // "" for the name and 0 for the exchange-rate table.
            for (Row row : ds) {
                Long accountId = row.getLong("id");
                accountCurrencyNameMap.put(accountId, row.getString("currencyname"));
                accountExratetableMap.put(accountId, row.getLong("exratetable"));
            }
        }
    }

    /**
     * 重新计算实际成本汇总字段
     */
    private void recalculateActualCost(DynamicObject entry) {
        // Missing parts count as zero. Example: materialcost 113, processcost null and fee 7 give
        // actualcost 120.
        BigDecimal materialcost = entry.getBigDecimal("materialcost");
        BigDecimal processcost = entry.getBigDecimal("processcost");
        BigDecimal fee = entry.getBigDecimal("fee");

        materialcost = materialcost == null ? BigDecimal.ZERO : materialcost;
        processcost = processcost == null ? BigDecimal.ZERO : processcost;
        fee = fee == null ? BigDecimal.ZERO : fee;

        entry.set("actualcost", materialcost.add(processcost).add(fee));

        BigDecimal unitmaterialcost = entry.getBigDecimal("unitmaterialcost");
        BigDecimal unitprocesscost = entry.getBigDecimal("unitprocesscost");
        BigDecimal unitfee = entry.getBigDecimal("unitfee");

        unitmaterialcost = unitmaterialcost == null ? BigDecimal.ZERO : unitmaterialcost;
        unitprocesscost = unitprocesscost == null ? BigDecimal.ZERO : unitprocesscost;
        unitfee = unitfee == null ? BigDecimal.ZERO : unitfee;

        // The unit actual cost is the sum of the unit parts, not actualcost divided by quantity.
        entry.set("unitactualcost", unitmaterialcost.add(unitprocesscost).add(unitfee));
    }

    /**
     * 收集更新明细表所需的参数（更新在batchUpdateCostRecords中统一执行）
     *
     * @param entry 已更新的成本记录分录
     * @param calOrgId 核算组织ID
     * @param detailUpdateParams 明细表更新参数列表
     */
    private void collectDetailUpdateParams(DynamicObject entry, Long calOrgId,
                                           List<Object[]> detailUpdateParams) {
        // Called after the entry has been updated, so it reads the new actual cost values.
        Long entryId = entry.getLong("id");
        Long materialId = entry.getLong("material.id");
        BigDecimal actualcost = entry.getBigDecimal("actualcost");
        BigDecimal unitactualcost = entry.getBigDecimal("unitactualcost");

        // 获取成本子要素ID
        if (entryId != null && materialId != null && calOrgId != null && calOrgId != 0) {
            try {
                @SuppressWarnings("unchecked")
                Map<Long, Long[]> matEleMap = (Map<Long, Long[]>) DispatchServiceHelper.invokeBizService(
                        "macc", "cad", "SubElementAndMatService", "getSubElementByOrg",
                        new Object[]{calOrgId, new HashSet<>(Collections.singletonList(materialId)), TimeServiceHelper.now(), true});

                if (matEleMap != null && matEleMap.containsKey(materialId)) {
                    Long[] elements = matEleMap.get(materialId);
                    Long costSubElementId = elements[1];

                    // A null or zero sub-element id adds no row, so that entry's detail table is
                    // left unchanged.
                    if (costSubElementId != null && costSubElementId != 0) {
                        detailUpdateParams.add(new Object[]{
                                actualcost != null ? actualcost : BigDecimal.ZERO,
                                unitactualcost != null ? unitactualcost : BigDecimal.ZERO,
                                entryId,
                                costSubElementId});
                    }
                }
            } catch (Exception ex) {
                log.warn("获取物料与成本子要素对应关系失败, calOrgId=" + calOrgId + ", materialId=" + materialId, ex);
                // Rethrown so batchUpdateCostRecords' per-record catch drops this record's detail
                // rows and reports all of its entries as E204.
                throw ex;
            }
        }
    }

    /**
     * 执行回调，通知处理完成
     *
     * @param resultMap 执行结果映射
     * @param executeTimestamp 执行时间戳
     * @param taskLogId 任务日志ID
     */
    private void doCallback(Map<String, GroupedExecuteResult> resultMap,
                            Long executeTimestamp, Long taskLogId) {
        try {
            // 构建回调数据
            JSONObject callbackData = new JSONObject(true);
            // The payload echoes the execute timestamp and task log id so the receiver can match
            // it to its request.
            callbackData.put("executeTimestamp", executeTimestamp);
            callbackData.put("taskLogId", taskLogId);

            // executeResults: 数组格式
            JSONArray executeResults = new JSONArray();
            // One JSON object per result group; group order follows the HashMap's iteration order,
            // not insertion order.
            for (GroupedExecuteResult result : resultMap.values()) {
                JSONObject obj = new JSONObject(true);
                obj.put("status", result.status);
                obj.put("errorCode", result.errorCode);
                obj.put("errorMessage", result.errorMessage);
                obj.put("suggestion", result.suggestion);
                // Id sets are serialized as JSON arrays; an id stored as null stays null in the
                // array.
                obj.put("billIds", result.billIds);
                obj.put("entryIds", result.entryIds);
                obj.put("modifyTime", result.modifyTime);
                executeResults.add(obj);
            }
            callbackData.put("executeResults", executeResults);

            // 注册到分布式事务中，异步回调
            CommonParam param = new CommonParam();
            param.put("callbackData", callbackData);

            // The global session and its service registration are set up while doUpdate's
            // transaction is still open, with the payload passed through CommonParam under the key
            // callbackData.
            ECGlobalSession.begin("ism_settlepriceconfirm",
                    DBRoute.of("scm"), Propagation.REQUIRES_NEW);
            ECGlobalSession.register("scmc", "ism",
                    "SettlePriceConfirmECService",
                    param, null,
                    (String) null);
            ECGlobalSession.setBusinessType("SettlePriceConfirmECCaller");
            // The task log id is tagged on the session as business info in the form
            // ism_tasklog#id.
            ECGlobalSession.setBusinessInfo(
                    Collections.singletonList("ism_tasklog#" + taskLogId));
            // Marks the registered call as asynchronous; this method does not wait for it.
            ECGlobalSession.setAsync(true);

            log.info("ISM成本更新执行完成，回调数据: " + callbackData.toJSONString());

        } catch (Exception ex) {
            log.error("ISM成本更新回调通知失败", ex);
            // Rethrown so doUpdate rolls everything back and answers 500 instead of reporting
            // success without a callback.
            throw ex;
        }
    }

    /**
     * 获取成本账簿当前期间ID
     *
     * @param costAccountId 成本账簿ID
     * @return 当前期间ID
     */
    private Long getCurrentPeriodId(Long costAccountId) {
        try {
            // A null current period returns null, which makes processEntryBatch skip the E106
            // check for that account.
            DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
            if (null == currentPeriod) {
                return null;
            }
            return currentPeriod.getLong("id");
        } catch (Exception ex) {
            log.warn("获取当前期间失败, costAccountId=" + costAccountId, ex);
            // Rethrown out of the computeIfAbsent in processEntryBatch; it is not caught per
            // entry, so it ends the whole request with a rollback and a 500 answer.
            throw ex;
        }
    }

    /**
     * 解析金额字段映射数据
     *
     * @param amountFieldsObj 金额字段映射对象
     * @return Map形式的金额字段映射
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> parseAmountFields(Object amountFieldsObj) {
        // Null input gives null; a non-Map input gives an empty map. processBillData treats both
        // as E301.
        if (null == amountFieldsObj) {
            return null;
        }

        Map<String, Object> result = new HashMap<>(16);

        if (amountFieldsObj instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) amountFieldsObj;
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                Object value = entry.getValue();
                // Null values are dropped here, so later steps never see a key whose value is
                // null.
                if (null != value) {
                    result.put(entry.getKey(), value);
                }
            }
        }

        return result;
    }

    /**
     * 从单据数据列表中收集所有分录ID
     */
    @SuppressWarnings("unchecked")
    private Set<Long> collectAllEntryIds(List<Map<String, Object>> billDataList) {
        // Collects entry ids from every bill, skipping bills without entryAmounts; duplicates
        // across bills collapse in the set.
        Set<Long> entryIds = new HashSet<>(32);
        for (Map<String, Object> billData : billDataList) {
            Map<Long, Object> entryAmounts = (Map<Long, Object>) billData.get("entryAmounts");
            if (null != entryAmounts) {
                entryIds.addAll(entryAmounts.keySet());
            }
        }
        return entryIds;
    }

    /**
     * 添加执行结果
     */
    private void addResult(Map<String, GroupedExecuteResult> resultMap, String status,
                           String errorCode, String errorMessage, String suggestion,
                           Set<Long> billIds, Set<Long> entryIds, String modifyTime) {
        // Group key is status plus code, for example "FAILED_E204" or, with a null code,
        // "SUCCESS_OK".
        String key = status + "_" + (errorCode == null ? "OK" : errorCode);
        // The message and suggestion are fixed by the first call for a key. Later E204 calls
        // carrying an exchange-rate message or the database message only add ids to the group
        // created first.
        GroupedExecuteResult result = resultMap.computeIfAbsent(key, k -> {
            GroupedExecuteResult r = new GroupedExecuteResult();
            r.status = status;
            r.errorCode = errorCode;
            r.errorMessage = errorMessage;
            r.suggestion = suggestion;
            r.billIds = new HashSet<>();
            r.entryIds = new HashSet<>();
            r.modifyTime = modifyTime;
            return r;
        });

        // Ids are copied into the group's own sets, so the caller's sets are never shared.
        if (null != billIds) {
            result.billIds.addAll(billIds);
        }
        if (null != entryIds) {
            result.entryIds.addAll(entryIds);
        }
        // modifyTime is replaced by the latest non-null value; only the SUCCESS calls pass one.
        if (null != modifyTime) {
            result.modifyTime = modifyTime;
        }
    }

    /**
     * 构建单元素的可变Set
     */
    private Set<Long> asSet(Long id) {
        // A null id is stored as a set element, so a missing bill id appears as null in the
        // callback.
        Set<Long> set = new HashSet<>(2);
        set.add(id);
        return set;
    }

    /**
     * 分组执行结果，对应回调数据 executeResults 中的一项
     *
     * 同一 status+errorCode 的 billIds/entryIds 合并为一组。
     */
    private static class GroupedExecuteResult {
        String status;
        String errorCode;
        String errorMessage;
        String suggestion;
        /**
         * Sets merge repeated ids, so a bill with several entries in the same group is listed
         * once.
         */
        Set<Long> billIds;
        Set<Long> entryIds;
        String modifyTime;
    }
}
