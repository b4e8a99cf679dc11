/*
 * Takes settlement prices sent for business bill entries, writes them into the matching cost
 * record entries, and reports every outcome back through an asynchronous EC callback. doUpdate
 * checks the input and calls doExecuteUpdate, which opens one new transaction, passes each bill to
 * processBillData and calls doCallback at the end. For each bill, processEntryBatch loads the cost
 * record rows in one query and looks up the profit center flags. It runs validateCostRecordEntry
 * on each row and hands the rows that pass to batchUpdateCostRecords, which converts prices to
 * local currency and saves them. Every outcome goes through addResult into one map shared by the
 * whole run, grouped by status and error code, and the callback sends that map.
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
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.constant.Propagation;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.profitcenter.CostRecCalParamHelper;
import kd.fi.cal.common.helper.profitcenter.ProfitCenterCommomHelper;

/**
 * <h1>利润中心交易核算记录更新处理器</h1>
 *
 * <p>根据传入的分录结算价格，更新对应的核算成本记录分录。</p>
 *
 * <p><b>处理流程：</b></p>
 * <ol>
 *   <li>解析传入的执行数据</li>
 *   <li>批量查询核算成本记录分录</li>
 *   <li>逐条校验利润中心启用状态、凭证、期间、计价方式、利润中心交易业务</li>
 *   <li>满足条件的分录，使用传入的金额更新核算成本记录</li>
 *   <li>将处理结果通过回调接口通知发布端</li>
 * </ol>
 *
 * <p><b>校验规则：</b></p>
 * <ul>
 *   <li>E102 - 核算组织未启用利润中心时忽略</li>
 *   <li>E104 - 核算成本记录已生成凭证</li>
 *   <li>E105 - 成本记录期间早于当前期间</li>
 *   <li>E106 - 计价方式为 实时先进先出 / 实时移动平均 / 标准成本</li>
 *   <li>E107 - 非利润中心交易业务</li>
 *   <li>E108 - 非利润中心交易取价，或取价来源为实际成本价</li>
 * </ul>
 */
public class IsmProfiCostRecordUpdateHandler {

    /** 默认材料要素ID */
    private Long matEleId = CostElementHelper.getDefMatEleId4MatWf();

    /** 日志句柄 */
    private static final Log log = LogFactory.getLog(IsmProfiCostRecordUpdateHandler.class);

    /**
     * 不允许重取利润中心价格的计价方式集合（核算云内部枚举值）
     *
     * <ul>
     *   <li>{@link AccountTypeEnum#FIN_FOUT} — 实时先进先出</li>
     *   <li>{@link AccountTypeEnum#MOVE_ADD_AVERAGE} — 实时移动平均</li>
     *   <li>{@link AccountTypeEnum#STANDARDCOST} — 标准成本</li>
     * </ul>
     */
    private static final Set<String> NOT_ALLOWED_ACCOUNT_TYPES = new HashSet<>(Arrays.asList(
            AccountTypeEnum.FIN_FOUT.getValue(),
            AccountTypeEnum.MOVE_ADD_AVERAGE.getValue(),
            AccountTypeEnum.STANDARDCOST.getValue()
    ));

    // ==================== 内部数据结构 ====================

    /** 分组执行结果，用于合并同类结果最终回调 */
    private static class GroupedExecuteResult {
        /**
         * SUCCESS, FAILED or IGNORED, as passed to addResult; together with errorCode it forms the
         * group key.
         */
        String status;
        String errorCode;
        String errorMessage;
        String suggestion;
        /**
         * Bill and entry ids of every result merged into this group; they are sets, so repeated
         * ids collapse into one.
         */
        Set<Long> billIds;
        Set<Long> entryIds;
    }

    /** 成本记录原始数据（从数据库查询行提取） */
    private static class CostRecordRowData {
        /**
         * Cost record header id; several rows can share it, one for each of the header's entries.
         */
        Long id;
        Long bizbillid;
        /**
         * Business bill entry id, which links the row to its key in the incoming settlePrice map.
         */
        Long bizbillentryid;
        Long costaccountid;
        Long calorg;
        Long period;
        /**
         * Own and counterpart profit center; validation counts null or 0 as having no profit
         * center.
         */
        Long profitcenter;
        Long cprofitcenter;
        Long localcurrency;
        Long baseunit;
        Long exratetable;
        String billstatus;
        String accounttype;
        String bizentityobject;
        String calparamstr;
        String costaccountname;
        String costaccountnum;
        String calbilltype;
        String datatype;
        String accountcosttype;
        Date modifytime;
        Date exratedate;
        Date bookdate;
        Date periodbegindate;
        /**
         * A true isvoucher fails the entry with E104 before any other check runs.
         */
        boolean isvoucher;
        boolean issplit;
        boolean isvirtualbill;
        BigDecimal qty;
    }

    /** 分录更新目标（确定更新哪些字段） */
    private static class EntryUpdateInfo {
        /**
         * Business bill entry id, used only to report results.
         */
        Long bizEntryId;
        Long bizbillid;
        Map<String, Object> amountFields;
        BigDecimal qty;
        /**
         * Cost record entry id, used to find the entry inside the loaded header.
         */
        Long entryId;
        /**
         * isintersettle controls the settlement price write; ismaterialcost controls the material
         * and actual cost write.
         */
        boolean isintersettle;
        boolean ismaterialcost;
        Long costAccountId;
        Long localcurrency;
        Long baseunit;
        Date exratedate;
        Date bookdate;
        Long exratetable;
        String calparamstr;
        String costaccountname;
        String costaccountnum;
        Date periodbegindate;
        String calbilltype;
        String datatype;
        String bizentityobject;
        String accountcosttype;

        /**
         * Copies its arguments as given. Several neighbouring parameters share a type (Long, Date,
         * String), so callers must pass them in exactly this order.
         */
        EntryUpdateInfo(Long bizEntryId, Map<String, Object> amountFields, Long bizbillid,
                        BigDecimal qty, Long entryId, boolean isintersettle, boolean ismaterialcost,
                        Long costAccountId, Long localcurrency, Long baseunit, Date exratedate,Date bookdate,
                        Long exratetable, String calparamstr, String costaccountname, String costaccountnum,
                        Date periodbegindate, String calbilltype, String datatype, String bizentityobject, String accountcosttype) {
            this.bizEntryId = bizEntryId;
            this.amountFields = amountFields;
            this.bizbillid = bizbillid;
            this.qty = qty;
            this.entryId = entryId;
            this.isintersettle = isintersettle;
            this.ismaterialcost = ismaterialcost;
            this.costAccountId = costAccountId;
            this.localcurrency = localcurrency;
            this.baseunit = baseunit;
            this.exratedate = exratedate;
            this.bookdate = bookdate;
            this.exratetable = exratetable;
            this.calparamstr = calparamstr;
            this.costaccountname = costaccountname;
            this.costaccountnum = costaccountnum;
            this.periodbegindate = periodbegindate;
            this.calbilltype = calbilltype;
            this.datatype = datatype;
            this.bizentityobject = bizentityobject;
            this.accountcosttype = accountcosttype;
        }
    }

    // ==================== 入口方法 ====================

    /**
     * <p>利润中心交易核算记录更新处理入口</p>
     *
     * <p><b>执行步骤：</b></p>
     * <ol>
     *   <li>参数校验</li>
     *   <li>执行更新</li>
     * </ol>
     *
     * @param logId        任务日志ID
     * @param timestamp    提交执行时间戳
     * @param executeData  回传的执行数据
     * @return 执行结果JSON，code=200表示已受理，详细结果通过回调接口通知
     */
    public String doUpdate(Long logId,
                           Long timestamp,
                           Map<String, List<Map<String, Object>>> executeData) {

        // Built with ordered keys, so the JSON reply lists code before message.
        JSONObject response = new JSONObject(true);
        try {
            log.info("IsmProfiCostRecordUpdateHandler.doUpdate start, logId={}, timestamp={}",
                    logId, timestamp);

            // 1. 参数校验
            if (timestamp == null || executeData == null || executeData.isEmpty()) {
                // A null timestamp, or a null or empty executeData, returns 400 without opening a
                // transaction or sending a callback; a null logId is let through.
                response.put("code", 400);
                response.put("message", ResManager.loadKDString("参数不能为空", "IsmUpdate_ParamNull", "fi-cal-mservice"));
                return response.toJSONString();
            }

            // 2. 执行更新
            doExecuteUpdate(logId, timestamp, executeData);

            // 3. 受理响应
            response.put("code", 200);
            // Code 200 only means the request was accepted. The outcome reaches the publisher
            // only through the callback.
            response.put("message", ResManager.loadKDString(
                    "请求已受理，执行结果将通过回调接口通知", "IsmUpdate_Accepted", "fi-cal-mservice"));

        } catch (Exception e) {
            // Code 500 means the run failed as a whole and nothing of it was kept.
            log.error("利润中心成本更新接口异常, logId=" + logId, e);
            // The reply carries only the exception text; the full stack trace goes to the log
            // above.
            response.put("code", 500);
            response.put("message", ResManager.loadKDString(
                    "系统异常：%1$s", "IsmUpdate_Error", "fi-cal-mservice", e.getMessage()));
        }

        // Reached on both the 200 and the 500 path; the 400 path has already returned.
        return response.toJSONString();
    }

    // ==================== 核心执行逻辑 ====================

    /**
     * <p>执行利润中心成本记录更新（核心方法）</p>
     *
     * <p>使用 {@link TX#requiresNew()} 开启新事务，逐单据处理后回调通知执行结果。</p>
     *
     * @param taskLogId         任务日志ID
     * @param executeTimestamp  提交执行时间戳（用于最终回调）
     * @param executeData        回传执行数据
     */
    private void doExecuteUpdate(Long taskLogId,
                                  Long executeTimestamp,
                                  Map<String, List<Map<String, Object>>> executeData) {

        // 按状态+错误码分组结果：key = status_errorCode
        Map<String, GroupedExecuteResult> resultMap = new HashMap<>(16);

        // All bills and the callback registration run inside one new transaction, which is closed
        // when this block ends, and rolled back on exception.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // 遍历所有业务单，逐笔处理
                for (Map.Entry<String, List<Map<String, Object>>> bizEntry : executeData.entrySet()) {
                    // The keys of executeData are not used; only the bill lists under them are
                    // processed, in the map's iteration order.
                    List<Map<String, Object>> billDataList = bizEntry.getValue();
                    for (Map<String, Object> billData : billDataList) {
                        // Each bill adds its outcomes to the shared resultMap; an exception thrown
                        // here stops the loop and aborts the whole run.
                        processBillData(billData, executeTimestamp, resultMap);
                    }
                }

                // Runs only after every bill is processed, so the callback carries one combined
                // result for the request.
                doCallback(resultMap, executeTimestamp, taskLogId);
            } catch (Exception e) {
                // markRollback makes the handle undo every save of this run when
                // try-with-resources closes it.
                tx.markRollback();
                throw e;
            }

        } catch (Exception e) {
            // An exception undoes the bills already saved, sends no callback and goes on to
            // doUpdate, which answers 500.
            log.error("利润中心成本更新执行异常", e);
            throw e;
        }
    }

    /**
     * <p>处理单笔业务单据的数据</p>
     *
     * <p><b>核心流程：</b></p>
     * <ol>
     *   <li>解析单据ID和分录金额数据</li>
     *   <li>金额数据为空的分录记录失败原因</li>
     *   <li>其余分录批量校验并更新</li>
     * </ol>
     *
     * @param billData          单据数据
     * @param executeTimestamp  执行时间戳
     * @param resultMap         分组处理结果Map
     */
    @SuppressWarnings("unchecked")
    private void processBillData(Map<String, Object> billData,
                                  Long executeTimestamp,
                                  Map<String, GroupedExecuteResult> resultMap) {

        // 1. 提取单据字段
        Long billId = billData.get("billId") instanceof Number
                ? ((Number) billData.get("billId")).longValue() : null;
        // Unchecked cast: the keys are taken as business bill entry ids and the values as the
        // amount maps for those entries.
        Map<Long, Object> entryAmountsMap = (Map<Long, Object>) billData.get("settlePrice");

        // A bill with no settlePrice entries adds no result, so its entries never appear in the
        // callback.
        if (entryAmountsMap == null || entryAmountsMap.isEmpty()) {
            return;
        }

        // 2. 构建分录更新数据映射：bizbillentryid -> amountFields
        Map<Long, Map<String, Object>> entryAmountFieldsMap = new HashMap<>(entryAmountsMap.size());
        // Each key of settlePrice is one business bill entry, and its value holds the amounts for
        // that entry.
        for (Map.Entry<Long, Object> entryAmountEntry : entryAmountsMap.entrySet()) {
            Long bizentryId = entryAmountEntry.getKey();
            // parseAmountFields drops null values and turns any value that is not a map into an
            // empty map, so both cases end up here as E301.
            Map<String, Object> amountFields = parseAmountFields(entryAmountEntry.getValue());
            if (amountFields == null || amountFields.isEmpty()) {
                // billId is null when the input had no numeric billId; the E301 group then gets
                // only the entry id.
                addResult(resultMap, "FAILED", "E301",
                        ResManager.loadKDString("传入所有分录金额数据为空。",  "IsmUpdate_E301_Empty","fi-cal-mservice"),
                        ResManager.loadKDString("核实分录金额数据是否正确。",  "IsmUpdate_E301_S","fi-cal-mservice"),
                        billId != null ? asSet(billId) : new HashSet<>(),
                        asSet(bizentryId),null);
            }else {
                // Keyed by business entry id; entries that failed E301 are left out.
                entryAmountFieldsMap.put(bizentryId,amountFields);
            }
        }
        // Returns when every entry failed E301, so no cost record query is made for this bill.
        if (entryAmountFieldsMap.isEmpty()) {
            return;
        }

        // 3. 批量处理单据下的所有分录（减少DB查询）
        processEntryBatch(entryAmountFieldsMap, executeTimestamp, resultMap);
    }

    /**
     * <p>批量处理单据下的所有分录</p>
     *
     * <p>1. 批量查询成本记录分录<br>
     * 2. 批量查询核算组织利润中心启用状态<br>
     * 3. 内存中逐分录校验<br>
     * 4. 批量更新并保存核算成本记录<br>
     * </p>
     *
     * @param entryAmountFieldsMap 分录ID -> 金额数据映射
     * @param executeTimestamp     执行时间戳
     * @param resultMap            结果Map
     */
    private void processEntryBatch(Map<Long, Map<String, Object>> entryAmountFieldsMap,
                                   Long executeTimestamp,
                                   Map<String, GroupedExecuteResult> resultMap) {

        // These are business bill entry ids, the same keys used below to look up amounts.
        Set<Long> allEntryIds = entryAmountFieldsMap.keySet();
        // Only cost accounts whose accountcosttype is C or A are loaded; an entry booked only
        // under other account cost types finds no row and gets no result.
        Set<String> accountcosttypeStrs = new HashSet<>(16);
        accountcosttypeStrs.add("C");
        accountcosttypeStrs.add("A");
        // 1. 查询成本记录分录
        QFilter filter = new QFilter("entry.bizbillentryid", "in", allEntryIds);
        filter.and(new QFilter("costaccount.accountcosttype", "in", accountcosttypeStrs));

        // Every alias selected here is read back by name in the loop below, so renaming one means
        // renaming it there as well.
        String selectFields = "id,bizbillid,billstatus,modifytime,costaccount.id as costaccountid,calorg,period,"
                + "entry.id as entryid,entry.bizbillentryid as bizbillentryid,entry.accounttype as accounttype,"
                + "entry.profitcenter as profitcenter,entry.cprofitcenter as cprofitcenter,"
                + "entry.baseqty as qty,entry.calparamstr as calparamstr,isvoucher,issplit,isvirtualbill,bizentityobject,"
                + "localcurrency,entry.baseunit as baseunit,exratedate,bookdate,exratetable,"
                + "costaccount.name as costaccountname,costaccount.number as costaccountnum,period.begindate as periodbegindate,calbilltype,datatype,costaccount.accountcosttype as accountcosttype";

        // Keyed by cost record entry id, not by business entry id: one business entry can match
        // several cost record entries, and each one becomes its own row.
        Map<Long, CostRecordRowData> entryDataMap = new HashMap<>(allEntryIds.size());
        // Header ids of all rows found; they are the input for the supplier and customer maps.
        Set<Long> costRecordIdSet = new HashSet<>(16);
        try(DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_costrecord_subentity", selectFields, filter.toArray(), null)) {
            // One row for each cost record entry that matched the filter.
            for(Row row : ds){
                CostRecordRowData data = new CostRecordRowData();
                // id is the cost record header id; the update step groups entries by it.
                data.id = row.getLong("id");
                costRecordIdSet.add(row.getLong("id"));
                data.bizbillid = row.getLong("bizbillid");
                data.bizbillentryid = row.getLong("bizbillentryid");
                data.billstatus = row.getString("billstatus");
                data.modifytime = row.getDate("modifytime");
                data.costaccountid = row.getLong("costaccountid");
                data.calorg = row.getLong("calorg");
                data.period = row.getLong("period");
                data.isvoucher = row.getBoolean("isvoucher");
                data.issplit = row.getBoolean("issplit");
                data.accounttype = row.getString("accounttype");
                data.profitcenter = row.getLong("profitcenter");
                data.cprofitcenter = row.getLong("cprofitcenter");
                data.qty = row.getBigDecimal("qty");
                data.bizentityobject = row.getString("bizentityobject");
                data.isvirtualbill = row.getBoolean("isvirtualbill");
                data.calparamstr = row.getString("calparamstr");
                data.localcurrency = row.getLong("localcurrency");
                data.baseunit = row.getLong("baseunit");
                data.exratedate = row.getDate("exratedate");
                data.bookdate = row.getDate("bookdate");
                data.exratetable = row.getLong("exratetable");
                data.costaccountname = row.getString("costaccountname");
                data.costaccountnum = row.getString("costaccountnum");
                data.periodbegindate = row.getDate("periodbegindate");
                data.calbilltype = row.getString("calbilltype");
                data.datatype = row.getString("datatype");
                data.accountcosttype = row.getString("accountcosttype");
                // If an entryid repeats, the later row overwrites the earlier one.
                entryDataMap.put(row.getLong("entryid"), data);
            }
        }

        Map<Long, Boolean> bizbillIdSupplierMap = new HashMap<>(16);
        Map<Long, Boolean> bizbillIdCustomerMap = new HashMap<>(16);
        // Fills the two maps keyed by business bill id, which checkIsOutProfitCenter then reads
        // with each row's bizbillid.
        IsmProfitCostRecordHelper.buildSupplierCustomerMaps(
                costRecordIdSet, bizbillIdSupplierMap, bizbillIdCustomerMap);

        // 2. 批量查询核算组织利润中心启用状态
        Set<Long> calOrgIds = new HashSet<>(8);
        // Collected into a set so each org is sent to the profit center service only once.
        for (CostRecordRowData d : entryDataMap.values()) {
            calOrgIds.add(d.calorg);
        }

        Map<Long, Boolean> pcMap = new HashMap<>(8);
        Map<Long, Boolean> calPcMap = new HashMap<>(8);

        // A failure here throws KDBizException, which leaves this method and aborts the run. An
        // org missing from the returned maps counts as not enabled.
        batchQueryProfitCenterStatus(new ArrayList<>(calOrgIds), pcMap, calPcMap);

        // 3. 内存逐分录校验，放行的按成本记录分组
        Map<Long, List< EntryUpdateInfo>> costRecordUpdateMap = new HashMap<>(16);
        // Caches the current period id per cost account for this bill only; each bill builds a new
        // cache.
        Map<Long, Long> periodCache = new HashMap<>(4);

        // ===== 判断 这一单是否是跨利润中心  =====
        Set<Long> crossProfitCenterBizEntryId = new HashSet<>(16);
        // This first pass runs before validation because its result is keyed by business entry id.
        // If any cost record row of a business entry is cross profit center,
        // validateCostRecordEntry treats every row of that entry as a profit center trade.
        for (Map.Entry<Long, CostRecordRowData> recordEntry : entryDataMap.entrySet()) {
            CostRecordRowData data = recordEntry.getValue();
            Long profitcenter = data.profitcenter;
            Long cprofitcenter = data.cprofitcenter;
            boolean isvirtualbill = data.isvirtualbill;
            String bizentityobject = data.bizentityobject;
            Long bizbillid =  data.bizbillid;
            // The helper decides from the two profit centers, the virtual bill flag, the business
            // object and the supplier and customer maps for this bill.
            boolean isCrossProfitCenter = ProfitCenterCommomHelper.checkIsOutProfitCenter(profitcenter,
                    cprofitcenter, isvirtualbill, bizentityobject, bizbillIdSupplierMap,bizbillIdCustomerMap,bizbillid);
            if (isCrossProfitCenter){
                crossProfitCenterBizEntryId.add(data.bizbillentryid);
            }
        }


        // Second pass: decides for each cost record entry whether it is updated, and with which
        // flags.
        for (Map.Entry<Long, CostRecordRowData> recordEntry : entryDataMap.entrySet()) {
            Long entryId = recordEntry.getKey();
            CostRecordRowData data = recordEntry.getValue();
            //金额数据
            Map<String, Object> amountFields = entryAmountFieldsMap.get(data.bizbillentryid);
            // Looked up by business entry id, so rows that share a business entry all receive the
            // same incoming amounts; a row without amounts is skipped and gets no result.
            if (amountFields == null || amountFields.isEmpty()) {
                continue;
            }
            BigDecimal qty = data.qty;
            // A missing base quantity becomes zero. The local amount then comes out as zero and
            // the update step skips the entry without writing it.
            if (qty == null) {
                qty = BigDecimal.ZERO;
            }
            // E102：未启用利润中心
            Boolean enablePc = pcMap.get(data.calorg);
            // A missing flag counts as false, so an org the service gave no answer for is ignored
            // with E102.
            if (enablePc == null || !enablePc) {
                addResult(resultMap, "IGNORED", "E102",
                        ResManager.loadKDString("未启用利润中心，忽略处理。",  "IsmProfitPcCheck_E102","fi-cal-mservice"),
                        ResManager.loadKDString("如需利润中心核算，请先启用利润中心。",  "IsmProfitPcCheck_E102_S","fi-cal-mservice"),
                        asSet(data.bizbillid), asSet(data.bizbillentryid),null);
                continue;
            }
            // Read only after E102 has passed, so this branch covers orgs that have profit center
            // enabled.
            Boolean enableCalProfitCenter = calPcMap.get(data.calorg);
            // If profit center trade accounting is not enabled, the checks E104 to E108 are not
            // applied. SUCCESS is recorded by the update step, once the entry is written.
            if (enableCalProfitCenter == null || !enableCalProfitCenter) {
                // 未启用利润中心交易核算：不做校验，只更新结算价
                // With ismaterialcost false, only the settlement price, amount and calparamstr can
                // change for this entry. Material and actual cost are left as they are.
                EntryUpdateInfo info = new EntryUpdateInfo(data.bizbillentryid, amountFields,
                        data.bizbillid, qty, entryId, true, false,
                        data.costaccountid, data.localcurrency, data.baseunit, data.exratedate,data.bookdate,
                        data.exratetable, data.calparamstr,
                        data.costaccountname, data.costaccountnum, data.periodbegindate, data.calbilltype, data.datatype, data.bizentityobject, data.accountcosttype);
                // Grouped under the header id so that batchUpdateCostRecords loads each cost
                // record once, however many of its entries change.
                costRecordUpdateMap.computeIfAbsent(data.id, k -> new ArrayList<>()).add(info);
                continue;
            }
            // validateCostRecordEntry records its own failure result; the returned code is used
            // here only to skip the entry.
            String errorCode = validateCostRecordEntry(
                    data, periodCache, resultMap,enableCalProfitCenter, crossProfitCenterBizEntryId);
            if (errorCode != null) {
                continue;
            }
            // Both flags are true: the update writes the settlement price, and it also writes
            // material and actual cost when the incoming isdemand flag or the transfer-in case
            // holds.
            EntryUpdateInfo info = new EntryUpdateInfo(data.bizbillentryid, amountFields,
                    data.bizbillid, qty, entryId, true, true,
                    data.costaccountid, data.localcurrency, data.baseunit, data.exratedate,data.bookdate,
                    data.exratetable, data.calparamstr,
                    data.costaccountname, data.costaccountnum, data.periodbegindate, data.calbilltype, data.datatype, data.bizentityobject, data.accountcosttype);
            costRecordUpdateMap.computeIfAbsent(data.id, k -> new ArrayList<>()).add(info);
        }
        // 4. 批量更新成本记录
        if (!costRecordUpdateMap.isEmpty()) {
            // If nothing in this bill passed, no load or save call is made.
            batchUpdateCostRecords(costRecordUpdateMap, executeTimestamp, resultMap);
        }
    }

    /**
     * 内存校验单条分录
     * 不通过直接 addResult 并返回错误码，通过返回null
     */
    private String validateCostRecordEntry(CostRecordRowData data,
                                           Map<Long, Long> periodCache,
                                           Map<String, GroupedExecuteResult> resultMap,
                                           Boolean enableCalProfitCenter,
                                           Set<Long> crossProfitCenterBizEntryId) {
        // E104：已生成凭证
        if (data.isvoucher) {
            // The checks stop at the first failure, and E104 runs first, so an entry that already
            // has a voucher is reported as E104 even if later checks would also fail.
            String errormsg = String.format(ResManager.loadKDString("核算成本记录已生成凭证，不允许重取价格，成本账簿“%1$s：%2$s”。",
                            "IsmProfitPcCheck_E104","fi-cal-mservice"),
                    data.costaccountname,data.costaccountnum);
            addResult(resultMap, "FAILED", "E104",errormsg,
                    ResManager.loadKDString("财务人员需先删除凭证后重试。",  "IsmProfitPcCheck_E104_S","fi-cal-mservice"),
                    asSet(data.bizbillid), asSet(data.bizbillentryid),null);
            return "E104";
        }
        // E105：核算期间早于当前期间
        Long currentPeriodId = periodCache.computeIfAbsent(data.costaccountid, this::getCurrentPeriodId);
        // HashMap.computeIfAbsent stores nothing when getCurrentPeriodId returns null, so a failed
        // lookup is tried again for the next entry of the same account, and a null current period
        // skips E105. Period ids are compared numerically with <.
        if (currentPeriodId != null && data.period < currentPeriodId) {
            // The begin date in the message comes from a second getCurrentPeriod call, not from
            // the cached id.
            String errormsg = String.format(ResManager.loadKDString("业务单据记账日期“%1$s”小于当前会计期间开始日期“%2$s”，不允许更新历史期间成本，成本账簿“%3$s：%4$s”。",
                            "IsmProfitPcCheck_E105","fi-cal-mservice"),
                    data.bookdate,PeriodHelper.getCurrentPeriod(data.costaccountid).getDate("begindate"),data.costaccountname,data.costaccountnum);
            addResult(resultMap, "FAILED", "E105",errormsg,
                    ResManager.loadKDString("如需修改历史成本，需通过成本调整单或反结账处理。",  "IsmProfitPcCheck_E105_S","fi-cal-mservice"),
                    asSet(data.bizbillid), asSet(data.bizbillentryid),null);
            return "E105";
        }
        // E106：计价方式不允许重取（Move_Add_Average/FIN_FOUT/STANDARDCOST）
        if ("C".equals(data.billstatus) && NOT_ALLOWED_ACCOUNT_TYPES.contains(data.accounttype)) {
            addResult(resultMap, "FAILED", "E106",
                    String.format(ResManager.loadKDString("计价方式为“%1$s”，不允许重取价格，成本账簿“%2$s：%3$s”。",
                                    "IsmProfitPcCheck_E106","fi-cal-mservice"),
                            getAccountTypeName(data.accounttype),data.costaccountname,data.costaccountnum),
                    ResManager.loadKDString("当前计价方式不允许重取利润中心价格，如需调整请通过成本调整单处理。",  "IsmProfitPcCheck_E106_S","fi-cal-mservice"),
                    asSet(data.bizbillid), asSet(data.bizbillentryid),null);
            return "E106";
        }
        // 利润中心不一致、仅一方有利润中心或跨利润中心时，属于利润中心交易业务
        boolean hasPc = data.profitcenter != null && data.profitcenter !=0L;
        boolean hasCPc = data.cprofitcenter !=null&& data.cprofitcenter !=0L;
        // && binds tighter than ||, so the condition has four alternatives: both sides set and
        // different, only the own side set, only the counterpart side set, or the entry is in the
        // cross profit center set.
        if (hasPc && hasCPc && !data.profitcenter.equals(data.cprofitcenter) || hasPc && !hasCPc || !hasPc && hasCPc
                || crossProfitCenterBizEntryId.contains(data.bizbillentryid)) {
            String calparamstr = data.calparamstr;
            // calparamstr 为空或包含多个参数串时不校验
            if (calparamstr == null || calparamstr.isEmpty() || calparamstr.contains("##")) {
                // Such entries pass without the price type check and go on to be updated.
                return null;
            }
            // 解析单个参数串
            List<Object> paramValues = CostRecCalParamHelper.fromStr2ParamValues(calparamstr);
            // A string that parses into no values also passes.
            if (paramValues == null || paramValues.isEmpty()) {
                return null;
            }
            // Both helpers read the parsed values by position against PARAM_KEYS.
            boolean isProfitPrice = CostRecCalParamHelper.isProfitPrice(CostRecCalParamHelper.PARAM_KEYS, paramValues);
            boolean isAcpSettleprice = CostRecCalParamHelper.isAcpSettleprice(CostRecCalParamHelper.PARAM_KEYS, paramValues);
            // An entry passes when its price is a profit center price and the price source is not
            // the actual cost price; otherwise the account cost type below decides.
            if (isProfitPrice==false||isAcpSettleprice==true){
                // E108：非利润中心交易取价，或取价来源为实际成本价
                String accountcosttype = data.accountcosttype;
                if (StringUtils.isNotEmpty(accountcosttype) && "A".equals(accountcosttype) && (null==enableCalProfitCenter || !enableCalProfitCenter)) {
                    addResult(resultMap, "FAILED", "E108",
                            ResManager.loadKDString("仅利润中心交易取价且取价来源为非实际成本价时才支持此操作。",  "IsmProfitPcCheck_E108","fi-cal-mservice"),
                            ResManager.loadKDString("确认当前单据内部交易价格表的取价类型是利润中心交易取价，取价来源是非实际成本价。",  "IsmProfitPcCheck_E108_S","fi-cal-mservice"),
                            asSet(data.bizbillid), asSet(data.bizbillentryid),null);
                    return "E108";
                }else if (StringUtils.isNotEmpty(accountcosttype) && "C".equals(accountcosttype)) {
                    addResult(resultMap, "FAILED", "E108",
                            ResManager.loadKDString("仅利润中心交易取价且取价来源为非实际成本价时才支持此操作。",  "IsmProfitPcCheck_E108","fi-cal-mservice"),
                            ResManager.loadKDString("确认当前单据内部交易价格表的取价类型是利润中心交易取价，取价来源是非实际成本价。",  "IsmProfitPcCheck_E108_S","fi-cal-mservice"),
                            asSet(data.bizbillid), asSet(data.bizbillentryid),null);
                    return "E108";
                }
            }
        }else {
            // E107：非利润中心交易业务不允许重取价格
            String errormsg = String.format(ResManager.loadKDString("当前业务属于非利润中心交易业务，不允许重取价格，成本账簿“%1$s：%2$s”。",
                            "IsmProfitPcCheck_E107","fi-cal-mservice"),
                    data.costaccountname,data.costaccountnum);
            // E107 covers an entry whose two sides share one profit center or both have none, and
            // which is not in the cross profit center set.
            addResult(resultMap, "FAILED", "E107",errormsg,
                    ResManager.loadKDString("当前业务属于非利润中心交易业务，如需调整请通过成本调整单处理。",  "IsmProfitPcCheck_E107_S","fi-cal-mservice"),
                    asSet(data.bizbillid), asSet(data.bizbillentryid),null);
            return "E107";
        }
        // null tells the caller that the entry passed and may be updated.
        return null;
    }

    /**
     * 批量更新成本记录（批量加载，批量保存）
     */
    private void batchUpdateCostRecords(Map<Long, List<EntryUpdateInfo>> costRecordUpdateMap,
                                         Long executeTimestamp,
                                         Map<String, GroupedExecuteResult> resultMap) {
        Set<Long> costRecordIdSet = new HashSet<>(16);
        costRecordIdSet.addAll(costRecordUpdateMap.keySet());
        // Loads the full cost record objects, with their entry and sub-entry collections, so they
        // can be edited in memory and saved in one call.
        DynamicObject[] costRecords = BusinessDataServiceHelper.load(
                costRecordIdSet.toArray(),
                MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity"));
        // If nothing loads, every target entry is reported as E204 and nothing is saved.
        if (costRecords == null || costRecords.length == 0) {
            for (List< EntryUpdateInfo> infos : costRecordUpdateMap.values()) {
                for (EntryUpdateInfo info : infos) {
                    addResult(resultMap, "FAILED", "E204",
                            ResManager.loadKDString("数据库更新失败",
                                    "IsmUpdate_E204", "fi-cal-mservice"),
                            ResManager.loadKDString("请稍后重试，如持续失败请联系管理员",
                                    "IsmUpdate_E204_S", "fi-cal-mservice"), asSet(info.bizbillid), asSet(info.bizEntryId),null);
                }
            }
        }else {
            // 1. 批量查询 costAccountId 对应的精度、币别、汇率表、币别精度等数据，减少循环DB次数
            Set<Long> costAccountIdSet = new HashSet<>(16);
            // Collects the cost account of each loaded header so that one attribute query covers
            // them all.
            for (DynamicObject costRecord : costRecords) {
                costAccountIdSet.add(costRecord.getLong("costaccount_id"));
            }
            Map<Long, Integer> amtPrecisionMap = new HashMap<>(16);
            Map<Long, String> accountCurrencyNameMap = new HashMap<>(16);
            Map<Long, Long> accountExratetableMap = new HashMap<>(16);
            Map<Long, Integer> pricePrecisionMap = new HashMap<>(16);
            Map<Long, String> accountCosttypeMap = new HashMap<>(16);
            Map<Long, Long> accountBooktypeMap = new HashMap<>(16);
            // Fills the maps in one query keyed by cost account id; the precision, currency name
            // and rate table lookups below read from them.
            queryCostAccountAttributes(costAccountIdSet, amtPrecisionMap, accountCurrencyNameMap, accountExratetableMap, pricePrecisionMap, accountCosttypeMap, accountBooktypeMap);

            // Holds only headers where at least one entry changed, so headers left untouched are
            // not saved.
            List<DynamicObject> toSave = new ArrayList<>(costRecords.length);
            // Formatted once and passed with every SUCCESS result of this batch.
            String modifyTimeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(executeTimestamp));
            for (DynamicObject costRecord : costRecords) {
                Long costRecordId = costRecord.getLong("id");
                // A loaded header whose id has no update list is skipped.
                List<EntryUpdateInfo> updateInfos = costRecordUpdateMap.get(costRecordId);
                if (updateInfos == null || updateInfos.isEmpty()) {
                    continue;
                }
                // The try covers one header: an exception fails only that header's entries, and
                // the loop goes on with the next header.
                try {
                    DynamicObjectCollection entries = costRecord.getDynamicObjectCollection("entry");
                    // Indexes the entries by id so each update finds its entry directly instead of
                    // scanning the collection.
                    Map<Long, DynamicObject> entryIndex = new HashMap<>(entries.size());
                    for (DynamicObject e : entries) {
                        entryIndex.put(e.getLong("id"), e);
                    }
                    boolean updated = false;

                    for (EntryUpdateInfo info : updateInfos) {
                        DynamicObject entryObj = entryIndex.get(info.entryId);
                        // An entry id from the query that is no longer in the loaded header fails
                        // with E204.
                        if (entryObj == null) {
                            addResult(resultMap, "FAILED", "E204",
                                    ResManager.loadKDString("数据库更新失败",
                                            "IsmUpdate_E204", "fi-cal-mservice"),
                                    ResManager.loadKDString("请稍后重试，如持续失败请联系管理员",
                                            "IsmUpdate_E204_S", "fi-cal-mservice"), asSet(info.bizbillid), asSet(info.bizEntryId),null);
                            continue;
                        }

                        // 金额精度、单价精度
                        Integer amtPrecision = amtPrecisionMap.getOrDefault(info.costAccountId, 10);
                        Integer pricePrecision = pricePrecisionMap.getOrDefault(info.costAccountId, 10);
                        // 原币
                        Long srcCurrency = (Long) info.amountFields.get("currency");
                        // 单价
                        BigDecimal ismAddprice = (BigDecimal) info.amountFields.get("addPrice");
                        if (ismAddprice == null) {
                            ismAddprice=BigDecimal.ZERO;
                        }
                        // 含税单价
                        BigDecimal ismAddtaxandPrice = (BigDecimal) info.amountFields.get("addtaxandprice");
                        if (ismAddtaxandPrice == null) {
                            ismAddtaxandPrice=BigDecimal.ZERO;
                        }
                        // The tax-inclusive price is used unless it is zero while the net price is
                        // positive. Example: addPrice 10 with addtaxandprice 11.3 gives 11.3;
                        // addPrice 10 with addtaxandprice 0 gives 10; both 0 gives 0, and the
                        // entry is skipped later.
                        BigDecimal intersettleprice =  ismAddtaxandPrice;
                        if (ismAddprice.compareTo(BigDecimal.ZERO)>0&&ismAddtaxandPrice.compareTo(BigDecimal.ZERO)==0){
                            // 单价大于0，并且含税单价等于0，用单价
                            intersettleprice = ismAddprice;
                        }
                        if (intersettleprice == null) {
                            intersettleprice = BigDecimal.ZERO;
                        }
                        // Rounded half up to the account's price precision before any
                        // multiplication. Example: 11.345 at precision 2 becomes 11.35.
                        intersettleprice = intersettleprice.setScale(pricePrecision, RoundingMode.HALF_UP);
                        // 本币结算金额
                        Long targetCurrency = info.localcurrency;
                        // Stays zero when either currency is null or 0, and the entry is then
                        // skipped below.
                        BigDecimal localsettleamount = BigDecimal.ZERO;
                        // 当核算币与原币相同时，不用换算相应的值
                        if (srcCurrency != null && targetCurrency != null  && srcCurrency != 0 && targetCurrency != 0 && targetCurrency .equals(srcCurrency)) {
                            // Same currency: the amount is the rounded price times qty, rounded to
                            // amount precision. Example: 11.35 × 4 at precision 2 gives 45.40.
                            localsettleamount = intersettleprice.multiply(info.qty).setScale(amtPrecision, RoundingMode.HALF_UP);
                        }
                        // 当核算币与原币不同时，需要取汇率表，进行换算
                        if (srcCurrency != null && targetCurrency != null && srcCurrency != 0 && targetCurrency != 0 && !targetCurrency .equals(srcCurrency)) {
                            // exchangeAmt returns null only after it has recorded an E204 for this
                            // entry; the local amount then stays zero.
                            intersettleprice = exchangeAmt(intersettleprice, info, srcCurrency, targetCurrency, pricePrecision, accountExratetableMap, accountCurrencyNameMap, resultMap);
                            if (intersettleprice != null) {
                                // The converted price is rounded to price precision again before
                                // the amount is derived from it.
                                intersettleprice = intersettleprice.setScale(pricePrecision, RoundingMode.HALF_UP);
                                localsettleamount = intersettleprice.multiply(info.qty).setScale(amtPrecision, RoundingMode.HALF_UP);
                            }
                        }

                        // Such entries are left unchanged, and this step records no SUCCESS for
                        // them.
                        if (intersettleprice == null || intersettleprice.compareTo(BigDecimal.ZERO) == 0 || localsettleamount == null || localsettleamount.compareTo(BigDecimal.ZERO) == 0) {
                            continue;
                        }
                        // 结算价/结算金额
                        if (info.isintersettle) {
                            entryObj.set("intersettleprice", intersettleprice);
                            entryObj.set("localsettleamount", localsettleamount);
                            updateCalParamStr(entryObj, info);
                            updated = true;
                            // Grouped under the key SUCCESS_OK; adding the same entry again below
                            // only merges into the same sets.
                            addResult(resultMap, "SUCCESS",null,null,null,
                                    asSet(info.bizbillid), asSet(info.bizEntryId),modifyTimeStr);
                        }
                        // Read from the incoming amount map and unboxed, so the map must hold a
                        // Boolean under isdemand.
                        boolean isdemand = (boolean) info.amountFields.get("isdemand");
                        // 入库类型、调入单且数据类型为 A 的分录
                        boolean isCrossTransInbill =	 "IN".equals(info.calbilltype) &&
                                "im_transinbill".equals(info.bizentityobject) &&
                                "A".equals(info.datatype);
                        // ismaterialcost is false for orgs without profit center trade accounting,
                        // so their material and actual cost are not changed here.
                        if (info.ismaterialcost && (isdemand || isCrossTransInbill)) {
                            // 材料费  本位币累计材料费
                            entryObj.set("materialcost", localsettleamount);
                            // 单位直接材料成本
                            entryObj.set("unitmaterialcost", intersettleprice);
                            // 本位币累计实际成本
                            entryObj.set("actualcost", localsettleamount);
                            // 单位实际成本  本位币单位实际成本
                            entryObj.set("unitactualcost", intersettleprice);
                            // 多要素时，要素分录--材料的实际成本，取累计材料费进行体现
                            DynamicObjectCollection subentrycostelement = entryObj.getDynamicObjectCollection("subentrycostelement");
                            if (subentrycostelement != null) {
                                for (DynamicObject subEntry : subentrycostelement) {
                                    // Only the sub-entry for the default material element receives
                                    // the new cost; rows for other elements keep their values.
                                    Long costsubelementId = subEntry.getLong("costsubelement.id");
                                    if (matEleId != null && matEleId.equals(costsubelementId)) {
                                        subEntry.set("sub_actualcost", localsettleamount);
                                        subEntry.set("sub_unitactualcost", intersettleprice);
                                    }
                                }
                            }
                            // When both blocks run, this call repeats the earlier one; it always
                            // rebuilds from info.calparamstr, so the result is the same.
                            updateCalParamStr(entryObj, info);
                            updated = true;
                            addResult(resultMap, "SUCCESS",null,null,null,
                                    asSet(info.bizbillid), asSet(info.bizEntryId),modifyTimeStr);
                        }
                    }

                    // Both timestamps take the caller's execute time, not the server clock, so a
                    // rerun with the same timestamp writes the same times.
                    if (updated) {
                        costRecord.set("modifytime", new Date(executeTimestamp));
                        // 最后计算时间
                        costRecord.set("costupdatetime", new Date(executeTimestamp));
                        toSave.add(costRecord);
                    }
                } catch (Exception e) {
                    log.error("更新利润中心核算成本记录失败, id=" + costRecordId, e);
                    // One failure marks every target entry of this header as E204 and takes the
                    // entries that already recorded SUCCESS out of it.
                    for (EntryUpdateInfo info : updateInfos) {
                        // SUCCESS_OK is the key addResult builds for status SUCCESS with no error
                        // code.
                        GroupedExecuteResult successResult = resultMap.get("SUCCESS_OK");
                        if (successResult != null) {
                            successResult.billIds.remove(info.bizbillid);
                            successResult.entryIds.remove(info.bizEntryId);
                        }
                        addResult(resultMap, "FAILED", "E204",
                                ResManager.loadKDString("数据库更新失败",
                                        "IsmUpdate_E204", "fi-cal-mservice"),
                                ResManager.loadKDString("请稍后重试，如持续失败请联系管理员",
                                        "IsmUpdate_E204_S", "fi-cal-mservice"), asSet(info.bizbillid), asSet(info.bizEntryId),null);
                    }
                }
            }
            // One save covers every changed header of this bill; if it throws, every header in the
            // batch is treated as failed.
            if (!toSave.isEmpty()) {
                try {
                    SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
                    log.info("batchUpdateCostRecords saved {} records", toSave.size());
                } catch (Exception e) {
                    log.error("批量保存失败", e);
                    // Nothing of the batch counts as saved: its entries leave SUCCESS for E204.
                    for (DynamicObject failedRecord : toSave) {
                        // Looks up the update list again by header id; each header in toSave has
                        // one, because only headers with updates were added.
                        for (EntryUpdateInfo info : costRecordUpdateMap.get(failedRecord.getLong("id"))) {
                            GroupedExecuteResult successResult = resultMap.get("SUCCESS_OK");
                            if (successResult != null) {
                                successResult.billIds.remove(info.bizbillid);
                                successResult.entryIds.remove(info.bizEntryId);
                            }
                            addResult(resultMap, "FAILED", "E204",
                                    ResManager.loadKDString("数据库更新失败",
                                            "IsmUpdate_E204", "fi-cal-mservice"),
                                    ResManager.loadKDString("请稍后重试，如持续失败请联系管理员",
                                            "IsmUpdate_E204_S", "fi-cal-mservice"), asSet(info.bizbillid), asSet(info.bizEntryId),null);
                        }
                    }
                }
            }
        }
    }

    /**
     * 批量查询成本账簿相关属性数据，减少循环查 DB 次数
     * 返回：
     *  amtPrecisionMap key=costaccountId
     *  accountCurrencyNameMap key=costaccountId
     *  accountExratetableMap key=costaccountId
     *  pricePrecisionMap key=costaccountId
     *  accountCosttypeMap key=costaccountId
     *  accountBooktypeMap key=costaccountId
     */
    private void queryCostAccountAttributes(Set<Long> costAccountIdSet,
                                            Map<Long, Integer> amtPrecisionMap,
                                            Map<Long, String> accountCurrencyNameMap,
                                            Map<Long, Long> accountExratetableMap,
                                            Map<Long, Integer> pricePrecisionMap,
                                            Map<Long, String> accountCosttypeMap,
                                            Map<Long, Long> accountBooktypeMap) {
        // An empty set needs no query; the maps stay empty and callers fall back to their
        // defaults.
        if (costAccountIdSet.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("id", "in", costAccountIdSet);
        // Precision, currency name and rate table come from the currency and calculation policy
        // linked to each cost account.
        try (DataSet costaccountDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount",
                "id,accountcosttype,calpolicy.currency.amtprecision as amtprecision,calpolicy.currency.priceprecision as priceprecision,"
                        +"calpolicy.currency.name as currencyname,calpolicy.exratetable as exratetable,booktype,calorg",
                filter.toArray(), null)) {
            for (Row account : costaccountDataSet) {
                // A cost account id missing from the result gets no entry in any map.
                Long accountId = account.getLong("id");
                accountCosttypeMap.put(accountId, account.getString("accountcosttype"));
                amtPrecisionMap.put(accountId, account.getInteger("amtprecision"));
                accountCurrencyNameMap.put(accountId, account.getString("currencyname"));
                accountExratetableMap.put(accountId, account.getLong("exratetable"));
                pricePrecisionMap.put(accountId, account.getInteger("priceprecision"));
                accountBooktypeMap.put(accountId,account.getLong("booktype"));
            }
        }
    }
    /**
     *
     * @param srcBillCost 原币单价
     * @param info 更新信息
     * @param srcCurrency 原币
     * @param targetCurrency 本币
     * @param pricePrecision 单价精度
     * @param accountExratetableMap key=costaccount，value=汇率表
     * @param accountCurrencyNameMap key=costaccount，value=本位币名称
     * @param resultMap 更新结果
     * @return 换算后的本币单价，缺少汇率时返回 null
     */
    private  BigDecimal exchangeAmt(BigDecimal srcBillCost, EntryUpdateInfo info, Long srcCurrency,
                                   Long targetCurrency, Integer pricePrecision,
                                   Map<Long, Long> accountExratetableMap,
                                   Map<Long, String> accountCurrencyNameMap,
                                   Map<String, GroupedExecuteResult> resultMap) {
        Date exratedate =info.exratedate;
        Date date = null;
        // Rate date: exratedate when it is set, otherwise bookdate.
        if (null == exratedate) {
            //如果汇率日期为空，取记账日期
            date = info.bookdate;
        }else {
            date = exratedate;
        }
        // 取计价政策上的汇率表，成本记录上有汇率表时优先使用成本记录的
        Long exratetable = info.exratetable != null && info.exratetable != 0L ? info.exratetable : accountExratetableMap.get(info.costAccountId);
        // 汇率模式
        String convertMode = "1";
        // 取价币到本位币汇率
        BigDecimal exchangeRate = null;
        // 通过“美元”关联换算：汇率=取价币到美元汇率*美元到本位币汇率（直接/间接顺推）
        BigDecimal exchangeRate4SrcUSD = null;
        BigDecimal exchangeRate4USDTarget = null;
        String convertMode4SrcUSD = null;
        String convertMode4USDTarget = null;
        if (srcCurrency == 0) {
            exchangeRate = BigDecimal.ONE;
        }else {
            // getRateConversionConfig decides whether the pair is quoted indirectly on that date;
            // indirect mode 2 later divides by the rate instead of multiplying.
            boolean isIndirect = BaseDataServiceHelper.getRateConversionConfig(srcCurrency, targetCurrency, date);
            // 间接汇率
            if (isIndirect){
                convertMode = "2";
            }
            log.info("IsmProfiCostRecordUpdateHandler exchangeAmt srcCurrency:"+srcCurrency+",targetCurrency:"+targetCurrency+",exratetable:"+exratetable+",date:"+date+",isIndirect:"+isIndirect);
            // A null result means no rate was found for the pair in the chosen table on that date.
            exchangeRate = BaseDataServiceHelper.getExchangeRateByQuoteType(srcCurrency, targetCurrency,exratetable , date,isIndirect);
        }
        log.info("IsmProfiCostRecordUpdateHandler exchangeAmt exchangeRate:" + exchangeRate);
        // 取价币跟本位币没有找到匹配的汇率
        if (exchangeRate == null) {
            //如果源币种、目标币种有一个为美元，这里不用再尝试美元关联换算了，直接返回错误信息提示缺汇率。
            if (srcCurrency == 6L||targetCurrency == 6L){
                // When either side is currency 6L, the two-leg route would only repeat the failed
                // lookup, so E204 is recorded with the source currency's name and the account
                // currency's name.
                DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(srcCurrency, "bd_currency");
                String msg = String.format(
                        ResManager.loadKDString("取价币“%1$s”与成本账簿本位币“%2$s”没有汇率关系，请先维护汇率表再重新执行。",
                                "IsmProfiCostRecordUpdateHandler_1","fi-cal-mservice"),
                        currency.getString("name"),
                        accountCurrencyNameMap.get(info.costAccountId));
                addResult(resultMap, "FAILED", "E204", msg,
                        ResManager.loadKDString("请先维护汇率表再重新执行。", "IsmProfiCostRecordUpdateHandler_0", "fi-cal-mservice"),asSet(info.bizbillid), asSet(info.bizEntryId),null);
                return null;
            }
            // 通过USD取汇率。取价币->USD->本位币
            boolean isIndirect4SrcUSD = BaseDataServiceHelper.getRateConversionConfig(srcCurrency, 6L, date);
            // Fallback route: source currency to 6L, then 6L to target currency. Each leg has its
            // own direct or indirect mode. 4SrcUSD is the first leg and 4USDTarget is the
            // second.
            convertMode4SrcUSD = "1";
            if (isIndirect4SrcUSD){
                // 如果是间接汇率，则除法，直接汇率则反之
                convertMode4SrcUSD = "2";
            }
            // Both legs use the same exchange rate table and date as the direct lookup.
            exchangeRate4SrcUSD = BaseDataServiceHelper.getExchangeRateByQuoteType(srcCurrency, 6L,
                    Long.valueOf(exratetable.toString()), date, isIndirect4SrcUSD);
            // The mode of the second leg is decided on its own, so one leg may multiply while the
            // other divides.
            boolean isIndirect4USDTarget = BaseDataServiceHelper.getRateConversionConfig(6L, targetCurrency, date);
            convertMode4USDTarget = "1";
            // 间接汇率
            if (isIndirect4USDTarget){
                convertMode4USDTarget = "2";
            }
            exchangeRate4USDTarget = BaseDataServiceHelper.getExchangeRateByQuoteType(6L, targetCurrency,
                    Long.valueOf(exratetable.toString()), date, isIndirect4USDTarget);
            // Each missing leg has its own message; the first leg is checked first, so when both
            // are missing only its message is recorded.
            if (exchangeRate4SrcUSD == null) {
                DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(srcCurrency, "bd_currency");
                String msg = String.format(
                        ResManager.loadKDString("取价币“%1$s”与成本账簿本位币“%2$s”没有汇率关系，并且取价币“%3$s”与“美元”没有汇率关系，请先维护汇率表再重新执行。",
                                "IsmProfiCostRecordUpdateHandler_2","fi-cal-mservice"),
                        currency.getString("name"),
                        accountCurrencyNameMap.get(info.costAccountId),
                        currency.getString("name"));
                addResult(resultMap, "FAILED", "E204", msg,
                        ResManager.loadKDString("请先维护汇率表再重新执行。", "IsmProfiCostRecordUpdateHandler_0", "fi-cal-mservice"),asSet(info.bizbillid), asSet(info.bizEntryId),null);
                return null;

            }
            if (exchangeRate4USDTarget  == null) {
                DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(srcCurrency, "bd_currency");
                String msg = String.format(
                        ResManager.loadKDString("取价币“%1$s”与成本账簿本位币“%2$s”没有汇率关系，并且“美元”与成本账簿本位币“%3$s”没有汇率关系，请先维护汇率表再重新执行。",
                                "IsmProfiCostRecordUpdateHandler_3","fi-cal-mservice"),
                        currency.getString("name"),
                        accountCurrencyNameMap.get(info.costAccountId),
                        accountCurrencyNameMap.get(info.costAccountId));
                addResult(resultMap, "FAILED", "E204", msg,
                        ResManager.loadKDString("请先维护汇率表再重新执行。", "IsmProfiCostRecordUpdateHandler_0", "fi-cal-mservice"),asSet(info.bizbillid), asSet(info.bizEntryId),null);
                return null;

            }
        }
        // When exchangeRate is set, convertAmount uses it alone; otherwise it chains the two legs.
        // pricePrecision is the rounding scale for every step.
        srcBillCost = convertAmount(srcBillCost,exchangeRate,convertMode,pricePrecision,
                exchangeRate4USDTarget,convertMode4USDTarget,exchangeRate4SrcUSD,convertMode4SrcUSD);
        return srcBillCost;
    }

    /**
     * Uses the direct rate when there is one; otherwise it converts through the intermediate
     * currency and rounds after each leg. Example: 100 with a direct first leg of 0.14 and a
     * direct second leg of 7.2 at precision 4 gives 14.0000, then 100.8000.
     */
    private BigDecimal convertAmount(BigDecimal amount,BigDecimal exchangeRate,String convertMode,int amtPrecision,
                                     BigDecimal exchangeRate4USDTarget,
                                     String convertMode4USDTarget,
                                     BigDecimal exchangeRate4SrcUSD,
                                     String convertMode4SrcUSD){
        BigDecimal newAmount = amount;
        if (exchangeRate != null) {
            newAmount = getTargetAmount(exchangeRate,convertMode, amount, amtPrecision);
        } else {
            // 取价币到美元，美元到本位币
            newAmount = getTargetAmount(exchangeRate4USDTarget,convertMode4USDTarget, getTargetAmount(exchangeRate4SrcUSD,convertMode4SrcUSD, amount, amtPrecision), amtPrecision);
        }
        return newAmount;
    }

    /**
     * Mode 1 multiplies by the rate and any other mode divides, both rounded half up to the given
     * scale. Example: 100 at rate 7.1 with precision 4 gives 710.0000 in mode 1 and 14.0845 in
     * mode 2. A null or zero amount, or a null rate, yields zero.
     */
    private  BigDecimal getTargetAmount(BigDecimal exchangeRate,String convertMode,BigDecimal sourceAmount, int amtPrecision){
        BigDecimal targetAmount = BigDecimal.ZERO;
        if (sourceAmount == null || sourceAmount.compareTo(BigDecimal.ZERO) == 0) {
            return targetAmount;
        }
        if (exchangeRate != null) {
            // 1:直接汇率，2:间接汇率
            if ("1".equals(convertMode)) {
                targetAmount = sourceAmount.multiply(exchangeRate).setScale(amtPrecision, RoundingMode.HALF_UP);
            } else {
                targetAmount = sourceAmount.divide(exchangeRate, amtPrecision, RoundingMode.HALF_UP);
            }
        }
        return targetAmount;
    }

    /**
     * 批量查询核算组织利润中心启用状态
     * <p>调用 ProfitCenterService 的 batchEnableProfitCenter、batchEnableCalProfitCenter 批量方法，
     * 避免在循环中重复调用单条查询方法。</p>
     *
     * @param calOrgIds   核算组织ID列表
     * @param pcMap       输出：核算组织是否启用利润中心
     * @param calPcMap    输出：核算组织是否启用利润中心交易核算
     */
    @SuppressWarnings("unchecked")
    private void batchQueryProfitCenterStatus(List<Long> calOrgIds,
                                             Map<Long, Boolean> pcMap,
                                             Map<Long, Boolean> calPcMap) {
        try {
            // Both calls go through DispatchServiceHelper to ProfitCenterService, each sending the
            // full org list in a single call.
            Map<Long, Boolean> enablePcMap = (Map<Long, Boolean>) DispatchServiceHelper.invokeBizService("fi",
                    "cal", "ProfitCenterService", "batchEnableProfitCenter",
                    new Object[]{calOrgIds});
            Map<Long, Boolean> enableCalPcMap = (Map<Long, Boolean>) DispatchServiceHelper.invokeBizService("fi",
                    "cal", "ProfitCenterService", "batchEnableCalProfitCenter",
                    new Object[]{calOrgIds});
            // A null reply leaves the output map empty, and the caller then reads every org as not
            // enabled.
            if (enablePcMap != null) {
                pcMap.putAll(enablePcMap);
            }
            if (enableCalPcMap != null) {
                calPcMap.putAll(enableCalPcMap);
            }
        }catch (Exception e){
            String msg = ResManager.loadKDString("调用服务ProfitCenterService的方法batchEnableProfitCenter,batchEnableCalProfitCenter失败。", "IsmProfiCostRecordUpdateHandler_4", "fi-cal-mservice");
            // A failure of either call becomes this KDBizException, which aborts the whole run.
            throw  new KDBizException(msg);
        }
    }

    /**
     * 更新 calparamstr 中的 pricetype 和 settlepricesrc 字段
     *
     * <p>calparamstr 中多个参数串以 "##" 分隔，每个参数串的字段顺序如下：</p>
     * <pre>
     * idx0:  isvirtual
     * idx1:  intercompany
     * idx2:  pricetype
     * idx3:  settlepricesrc
     * idx4:  ratio
     * idx5:  fixedprice
     * idx6:  currency
     * idx7:  unit
     * idx8:  addPrice
     * idx9:  addtaxandprice
     * idx10: costpricesource
     * idx11: ismaterialcost
     * idx12: isintersettle
     * idx13: failheadid
     * idx14: failentryid
     * idx15: failtype
     * </pre>
     *
     * @param entryObj  成本记录分录对象
     * @param info      更新信息（包含传入的 pricetype、settlepricesrc 和 calparamstr 原始值）
     */
    private void updateCalParamStr(DynamicObject entryObj, EntryUpdateInfo info) {
        String calparamstr = info.calparamstr;
        // An entry without a parameter string keeps it empty; no new string is created.
        if (calparamstr == null || calparamstr.isEmpty()) {
            return;
        }
        // 获取要写入的 pricetype 和 settlepricesrc 值
        Object priceTypeObj = info.amountFields.get("pricetype");
        Object settlepricesrcObj = info.amountFields.get("settlepricesrc");
        // Only keys with non-null values reach this point, since parseAmountFields dropped the
        // null ones.
        if (priceTypeObj == null && settlepricesrcObj == null) {
            // 两者都不需要写入，直接返回
            return;
        }
        String newPriceType = priceTypeObj != null ? String.valueOf(priceTypeObj) : null;
        String newSettlepricesrc = settlepricesrcObj != null ? String.valueOf(settlepricesrcObj) : null;
        // 定位 pricetype、settlepricesrc 在参数串中的下标
        String[] paramKeys = CostRecCalParamHelper.PARAM_KEYS.split(",");
        int priceTypeIndex = -1;
        int settlepricesrcIndex = -1;
        // Finds the position of each key in PARAM_KEYS; a key that is not listed keeps -1, and its
        // value is not written.
        for (int i = 0; i < paramKeys.length; i++) {
            if ("pricetype".equals(paramKeys[i])) {
                priceTypeIndex = i;
            }
            if ("settlepricesrc".equals(paramKeys[i])) {
                settlepricesrcIndex = i;
            }
        }
        // calparamstr 可能包含多个 paramStr 用 ## 分隔，逐个处理
        if (calparamstr.contains("##")) {
            // 多个 paramStr，逐个处理
            String[] parts = calparamstr.split("##");
            StringBuilder sb = new StringBuilder();
            // Example: "a##b" becomes "a'##b'" once each part is parsed, patched and serialized
            // again; empty parts, such as the one in "a####b", are dropped.
            for (String part : parts) {
                if (part.isEmpty()) {
                    continue;
                }
                List<Object> paramValues = CostRecCalParamHelper.fromStr2ParamValues(part);
                if (paramValues != null) {
                    // The index must fall inside the parsed list, so a shorter parameter string
                    // keeps its length.
                    if (newPriceType != null && priceTypeIndex >= 0 && priceTypeIndex < paramValues.size()) {
                        paramValues.set(priceTypeIndex, newPriceType);
                    }
                    if (newSettlepricesrc != null && settlepricesrcIndex >= 0 && settlepricesrcIndex < paramValues.size()) {
                        paramValues.set(settlepricesrcIndex, newSettlepricesrc);
                    }
                }

                sb.append(CostRecCalParamHelper.serParamValues2Str(paramValues)).append("##");
            }
            // Writes only when at least one part was appended, and cuts off the trailing
            // separator.
            if (sb.length() > 2) {
                // 去掉末尾的 "##"
                entryObj.set("calparamstr", sb.substring(0, sb.length() - 2));
            }
            return;
        }else {
            // 单个 paramStr
            List<Object> paramValues = CostRecCalParamHelper.fromStr2ParamValues(calparamstr);
            if (paramValues == null) {
                // 格式不符合预期，不写入，避免数据损坏
                return;
            }
            if (newPriceType != null && priceTypeIndex >= 0 && priceTypeIndex < paramValues.size()) {
                paramValues.set(priceTypeIndex, newPriceType);
            }
            if (newSettlepricesrc != null && settlepricesrcIndex >= 0 && settlepricesrcIndex < paramValues.size()) {
                paramValues.set(settlepricesrcIndex, newSettlepricesrc);
            }
            // The serialized string replaces the entry's field; info.calparamstr itself is not
            // changed.
            entryObj.set("calparamstr", CostRecCalParamHelper.serParamValues2Str(paramValues));
        }
    }

    /**
     * 获取核算云内部AccountType名称
     */
    private String getAccountTypeName(String accounttype) {
        if (AccountTypeEnum.FIN_FOUT.getValue().equals(accounttype)) {
            return ResManager.loadKDString("实时先进先出", "IsmCheck_AT_FIFO", "fi-cal-mservice");
        }
        if (AccountTypeEnum.MOVE_ADD_AVERAGE.getValue().equals(accounttype)) {
            return ResManager.loadKDString("实时移动加权平均", "IsmCheck_AT_MOVE", "fi-cal-mservice");
        }
        if (AccountTypeEnum.STANDARDCOST.getValue().equals(accounttype)) {
            return ResManager.loadKDString("标准成本", "IsmCheck_AT_STD", "fi-cal-mservice");
        }
        // Codes other than the three listed types are returned as they are.
        return accounttype;
    }

    /**
     * 查询成本账簿当前期间ID
     *
     * @param costAccountId 成本账簿ID
     * @return 当前期间ID，查询失败时返回 null
     */
    private Long getCurrentPeriodId(Long costAccountId) {
        // A missing current period or any exception yields null, and validateCostRecordEntry then
        // skips E105.
        try {
            DynamicObject currentPeriod =
                    PeriodHelper.getCurrentPeriod(costAccountId);
            return currentPeriod != null ? currentPeriod.getLong("id") : null;
        } catch (Exception e) {
            return null;
        }
    }

    // ==================== 执行结果回调 ====================

    /**
     * <p>执行结果回调（通过 EC 接口通知发布端）</p>
     *
     * <p><b>回调时机：</b>更新操作全部完成后，异步调用发布端 EC 接口。</p>
     *
     * <p><b>回调EC服务：</b>{@code macc / pca / PcaPriceConfirmECService}</p>
     *
     * <p><b>执行结果JSON结构：</b></p>
     * <pre>
     * {
     *   "executeTimestamp": 1711872000000,
     *   "taskLogId": 123456,
     *   "executeResults": [
     *     { "status":"SUCCESS", "errorCode":null,"errorMessage":null,
     *       "suggestion":null,"billIds":[1,2],"entryIds":[10,20]},
     *     { "status":"FAILED",  "errorCode":"E104","errorMessage":"...",
     *       "suggestion":"...","billIds":[3],"entryIds":[30]}
     *   ]
     * }
     * </pre>
     *
     * @param resultMap         分组执行结果
     * @param executeTimestamp  执行时间戳
     * @param taskLogId         任务日志ID
     */
    private void doCallback(Map<String, GroupedExecuteResult> resultMap,
                            Long executeTimestamp, Long taskLogId) {
        try {
            // Ordered JSON keeps executeTimestamp, taskLogId and executeResults in this order.
            JSONObject callbackData = new JSONObject(true);
            callbackData.put("executeTimestamp", executeTimestamp);
            callbackData.put("taskLogId", taskLogId);

            JSONArray executeResults = new JSONArray();
            // One JSON object for each status and error code group. The map key itself is not
            // sent, and the order of groups follows HashMap iteration.
            for (GroupedExecuteResult result : resultMap.values()) {
                JSONObject obj = new JSONObject(true);
                obj.put("status", result.status);
                obj.put("errorCode", result.errorCode);
                obj.put("errorMessage", result.errorMessage);
                obj.put("suggestion", result.suggestion);
                // The id sets are put in as they are and serialized when the JSON is written.
                obj.put("billIds", result.billIds);
                obj.put("entryIds", result.entryIds);
                executeResults.add(obj);
            }
            callbackData.put("executeResults", executeResults);

            // 1. 构建CommonParam，封装回调数据
            CommonParam param = new CommonParam();
            // The publisher's EC service receives the whole result under the key callbackData.
            param.put("callbackData", callbackData);

            // 2. 开启EC全局会话
            ECGlobalSession.begin("pca_settlepriceconfirm", DBRoute.of("scm"), Propagation.REQUIRES_NEW);

            // 3. 注册EC调用
            ECGlobalSession.register("macc", "pca", "PcaPriceConfirmECService", param, null,(String) null);

            // 4. 设置业务类型和业务信息
            ECGlobalSession.setBusinessType("PcaPriceConfirmECCaller");
            // Tags the EC call with the task log id so it can be traced back to this run.
            ECGlobalSession.setBusinessInfo(Collections.singletonList("ism_tasklog#" + taskLogId));

            // 5. 异步提交
            ECGlobalSession.setAsync(true);

            // The session is set to async, so this line records that the callback was registered,
            // not that it was delivered.
            log.info("利润中心成本更新执行完成，回调数据: {}", callbackData.toJSONString());

        } catch (Exception e) {
            log.error("利润中心成本更新回调通知失败", e);
            // Rethrown to doExecuteUpdate, which rolls the run back. The request answers 500.
            throw e;
        }
    }

    // ==================== 辅助方法 ====================


    /**
     * 解析金额字段（过滤空值）
     *
     * @param obj 原始数据，期望为Map
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> parseAmountFields(Object obj) {
        // Returns null for null input and an empty map for input that is not a map; the caller
        // treats both as E301.
        if (obj == null) {
            return null;
        }
        Map<String, Object> result = new HashMap<>(8);
        if (obj instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) obj).entrySet()) {
                // Keys with null values are left out, so a later get returns null for them just as
                // it does for absent keys.
                if (e.getValue() != null) {
                    result.put(e.getKey(), e.getValue());
                }
            }
        }
        return result;
    }

    /**
     * 添加处理结果到结果Map
     *
     * <p>相同状态、相同错误码的结果进行合并。</p>
     */
    private void addResult(Map<String, GroupedExecuteResult> resultMap,
                            String status, String errorCode, String errorMessage, String suggestion,
                            Set<Long> billIds, Set<Long> entryIds, String modifyTime) {
        // Example: FAILED with E104 gives the key FAILED_E104; SUCCESS with no code gives
        // SUCCESS_OK.
        String key = status + "_" + (errorCode == null ? "OK" : errorCode);
        // The first result for a key sets the message and suggestion; later results with that key
        // only add ids, so two E204 failures with different currency messages are both reported
        // under the first message.
        GroupedExecuteResult r = resultMap.computeIfAbsent(key, k -> {
            GroupedExecuteResult g = new GroupedExecuteResult();
            g.status = status;
            g.errorCode = errorCode;
            g.errorMessage = errorMessage;
            g.suggestion = suggestion;
            g.billIds = new HashSet<>();
            g.entryIds = new HashSet<>();
            return g;
        });
        if (billIds != null) {
            r.billIds.addAll(billIds);
        }
        if (entryIds != null) {
            r.entryIds.addAll(entryIds);
        }
        return;
    }

    /** 将单元素包装为Set */
    private Set<Long> asSet(Long id) {
        // Returns a new mutable set on each call; a null id is stored as a null element.
        Set<Long> s = new HashSet<>(2);
        s.add(id);
        return s;
    }
}
