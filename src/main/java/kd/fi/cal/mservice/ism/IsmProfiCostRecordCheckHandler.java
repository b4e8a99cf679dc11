/*
 * Checks whether the cost records behind given business bill ids and entry ids may have their
 * profit-center price fetched again, and returns the verdict as a JSON string with code 400, 200
 * or 500. doCheck handles each input entry in turn. It loads the matching cost record entries and
 * marks which business entries are cross-profit-center trades. It then asks ProfitCenterService,
 * in one batch per input entry, which calculation orgs have profit center and profit-center
 * costing enabled. Each record is sorted into IGNORED, SUCCESS or FAILED, and checkCostRecordEntry
 * applies the failure rules in a fixed order, stopping at the first hit. addResult gathers the
 * outcomes into groups keyed by status and error code, shared by all input entries, and
 * buildCheckResultsJson turns these groups into data.checkResults.
 */
package kd.fi.cal.mservice.ism;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.profitcenter.CostRecCalParamHelper;
import kd.fi.cal.common.helper.profitcenter.ProfitCenterCommomHelper;

/**
 * Holds no per-call state besides the static log and the fixed set below; each doCheck call builds
 * its own response and result map, so repeated calls do not see each other's results.
 */
public class IsmProfiCostRecordCheckHandler {

    private static final Log log = LogFactory.getLog(IsmProfiCostRecordCheckHandler.class);

    /**
     * Pricing methods for which a record whose billstatus is "C" fails with E106;
     * getAccountTypeName has display names for exactly these three values.
     */
    private static final Set<String> NOT_ALLOWED_ACCOUNT_TYPES = new HashSet<>(Arrays.asList(
            AccountTypeEnum.FIN_FOUT.getValue(),
            AccountTypeEnum.MOVE_ADD_AVERAGE.getValue(),
            AccountTypeEnum.STANDARDCOST.getValue()
    ));

    /**
     * Each value of checkData is read for bill ids under "billid" and entry ids under "entryids";
     * a missing key counts as an empty set. Only a null or empty outer map gives code 400. Any
     * exception thrown inside, such as one from a null inner map, is turned into code 500 with the
     * exception message.
     */
    public String doCheck(Map<String, Map<String, Set<Long>>> checkData) {
        JSONObject response = new JSONObject(true);
        try {
            log.info("IsmProfiCostRecordCheckHandler.doCheck start, checkData={}", checkData);

            if (checkData == null || checkData.isEmpty()) {
                response.put("code", 400);
                response.put("message", ResManager.loadKDString("参数不能为空。", "IsmCostRecordCheckHandler_1", "fi-cal-mservice"));
                return response.toJSONString();
            }

            // Keys come from addResult as status_errorCode; the map is shared by every input
            // entry, so the same outcome from different entries lands in one group with merged
            // ids.
            Map<String, GroupedCheckResult> resultMap = new HashMap<>(16);

            for (Map.Entry<String, Map<String, Set<Long>>> entry : checkData.entrySet()) {
                Map<String, Set<Long>> dataMap = entry.getValue();
                // When both sets end up empty, queryCostRecords runs no query, and the entry adds
                // an empty-id SUCCESS group below.
                Set<Long> bizbillids = dataMap.getOrDefault("billid", new HashSet<>());
                Set<Long> bizbillentryids = dataMap.getOrDefault("entryids", new HashSet<>());

                // Keyed by the cost record entry id, not by the business entry id; when bill ids
                // and entry ids are both given, a record must match both.
                Map<Long, Map<String, Object>> entryId2CostRecordMap = queryCostRecords(bizbillids, bizbillentryids);
                log.info("doCheck queryCostRecords result size={}, bizbillids={}, bizbillentryids={}", entryId2CostRecordMap.size(), bizbillids, bizbillentryids);

                // No cost record of cost type C or A was found for these ids, so nothing blocks
                // the request and every requested bill and entry id is reported as SUCCESS.
                if (entryId2CostRecordMap == null || entryId2CostRecordMap.isEmpty()) {
                    addResult(resultMap, "SUCCESS", null, null, null, bizbillids, bizbillentryids);
                    continue;
                }

                // Header ids of every loaded record go to buildSupplierCustomerMaps, which fills
                // the two maps that checkIsOutProfitCenter reads in both passes below.
                Set<Long> costRecordIdSet = new HashSet<>(16);
                for (Map<String, Object> recordMap : entryId2CostRecordMap.values()) {
                    costRecordIdSet.add((Long) recordMap.get("id"));
                }
                Map<Long, Boolean> bizbillIdSupplierMap = new HashMap<>(16);
                Map<Long, Boolean> bizbillIdCustomerMap = new HashMap<>(16);
                IsmProfitCostRecordHelper.buildSupplierCustomerMaps(costRecordIdSet, bizbillIdSupplierMap, bizbillIdCustomerMap);

                Set<Long> calOrgIds = new HashSet<>(16);
                Set<Long> crossProfitCenterBizEntryId = new HashSet<>(16);
                // First pass over all records collects the calculation orgs for one batched status
                // query. It also marks the business entry ids that checkIsOutProfitCenter reports
                // as cross-profit-center. The set is keyed by business entry id, so one cross
                // record lets every record of that entry pass the E107 test later.
                for (Map<String, Object> recordMap : entryId2CostRecordMap.values()) {
                    Long bizbillid = (Long) recordMap.get("bizbillid");
                    calOrgIds.add((Long) recordMap.get("calorg"));
                    Long profitcenter = (Long) recordMap.get("profitcenter");
                    Long cprofitcenter = (Long) recordMap.get("cprofitcenter");
                    // Unboxing: a null isvirtualbill throws here, and the outer catch answers with
                    // code 500.
                    boolean isvirtualbill = (Boolean) recordMap.get("isvirtualbill");
                    String bizentityobject = (String) recordMap.get("bizentityobject");
                    boolean isCrossProfitCenter = ProfitCenterCommomHelper.checkIsOutProfitCenter(profitcenter, cprofitcenter, isvirtualbill, bizentityobject,
                            bizbillIdSupplierMap, bizbillIdCustomerMap, bizbillid);
                    if (isCrossProfitCenter) {
                        crossProfitCenterBizEntryId.add((Long) recordMap.get("bizbillentryid"));
                    }
                }

                Map<Long, Boolean> orgIdProfitCenterMap = new HashMap<>(16);
                Map<Long, Boolean> orgIdCalProfitCenterMap = new HashMap<>(16);
                // Both status maps are filled in place. On failure the response carries code 500 and
                // is returned as it is.
                batchQueryProfitCenterStatus(new ArrayList<>(calOrgIds), orgIdProfitCenterMap, orgIdCalProfitCenterMap, response);
                // At this point only the failure path of batchQueryProfitCenterStatus can have set
                // code, because the success code is written after the loop.
                if (response.containsKey("code")) {
                    return response.toJSONString();
                }
                log.info("doCheck profitCenterStatus: orgIdProfitCenterMap={}, orgIdCalProfitCenterMap={}",
                        orgIdProfitCenterMap, orgIdCalProfitCenterMap);

                // Second pass, one step per cost record entry, in this order: IGNORED E102 when
                // profit center is off, SUCCESS without further checks when profit-center costing
                // is off, then the failure rules of checkCostRecordEntry, and SUCCESS otherwise.
                for (Map.Entry<Long, Map<String, Object>> recordEntry : entryId2CostRecordMap.entrySet()) {
                    Map<String, Object> recordMap = recordEntry.getValue();
                    Long bizbillid = (Long) recordMap.get("bizbillid");
                    Long bizbillentryid = (Long) recordMap.get("bizbillentryid");
                    Long calorg = (Long) recordMap.get("calorg");

                    Boolean enableProfitCenter = orgIdProfitCenterMap.get(calorg);
                    // An org missing from the status map counts as not enabled. This includes the
                    // case where the status query returned null. Such records are reported as
                    // IGNORED E102.
                    if (enableProfitCenter == null || !enableProfitCenter) {
                        log.info("doCheck bizbillid={}, bizbillentryid={}, calorg={} 未启用利润中心，忽略", bizbillid, bizbillentryid, calorg);
                        addResult(resultMap, "IGNORED", "E102",
                                ResManager.loadKDString("未启用利润中心，忽略处理。", "IsmProfitPcCheck_E102", "fi-cal-mservice"),
                                ResManager.loadKDString("如需利润中心核算，请先启用利润中心。", "IsmProfitPcCheck_E102_S", "fi-cal-mservice"),
                                asSet(bizbillid), asSet(bizbillentryid));
                        continue;
                    }

                    // Profit center is on but profit-center costing is off, so the entry passes
                    // without any of the failure rules.
                    Boolean enableCalProfitCenter = orgIdCalProfitCenterMap.get(calorg);
                    if (enableCalProfitCenter == null || !enableCalProfitCenter) {
                        log.info("doCheck bizbillid={}, bizbillentryid={}, calorg={} 未启用利润中心存货核算，直接通过", bizbillid, bizbillentryid, calorg);
                        addResult(resultMap, "SUCCESS", null, null, null, asSet(bizbillid), asSet(bizbillentryid));
                        continue;
                    }

                    Long profitcenter = (Long) recordMap.get("profitcenter");
                    Long cprofitcenter = (Long) recordMap.get("cprofitcenter");
                    boolean isvirtualbill = (Boolean) recordMap.get("isvirtualbill");
                    String bizentityobject = (String) recordMap.get("bizentityobject");
                    // Recomputed for the log line and the branch below; both branches record
                    // SUCCESS and differ only in what is logged.
                    boolean isCrossProfitCenter = ProfitCenterCommomHelper.checkIsOutProfitCenter(profitcenter, cprofitcenter, isvirtualbill, bizentityobject,
                            bizbillIdSupplierMap, bizbillIdCustomerMap, bizbillid);

                    // enableCalProfitCenter is true here, because the null and false cases were
                    // handled above. The cross set comes from the first pass over all records.
                    String errorCode = checkCostRecordEntry(recordMap, bizbillid, bizbillentryid, resultMap, enableCalProfitCenter, crossProfitCenterBizEntryId);
                    if (StringUtils.isNotEmpty(errorCode)) {
                        log.info("doCheck bizbillid={}, bizbillentryid={} checkCostRecordEntry failed, errorCode={}", bizbillid, bizbillentryid, errorCode);
                        // checkCostRecordEntry已经调用了addResult，这里直接continue
                        continue;
                    }

                    log.info("doCheck bizbillid={}, bizbillentryid={}, profitcenter={}, cprofitcenter={}, isCrossProfitCenter={}",
                            bizbillid, bizbillentryid, profitcenter, cprofitcenter, isCrossProfitCenter);
                    if (!isCrossProfitCenter) {
                        addResult(resultMap, "SUCCESS", null, null, null, asSet(bizbillid), asSet(bizbillentryid));
                    } else {
                        log.info("doCheck bizbillid={}, bizbillentryid={} 全部校验通过", bizbillid, bizbillentryid);
                        addResult(resultMap, "SUCCESS", null, null, null, asSet(bizbillid), asSet(bizbillentryid));
                    }
                }
            }

            // Reached only when every input entry went through without the status query failing.
            // Code 200 means the check ran; per-record outcomes, including failures, are in
            // checkResults.
            response.put("code", 200);
            response.put("message", ResManager.loadKDString("校验完成。", "IsmCheck_Success", "fi-cal-mservice"));

            JSONObject data = new JSONObject(true);
            data.put("checkResults", buildCheckResultsJson(resultMap));
            response.put("data", data);

            log.info("IsmProfiCostRecordCheckHandler.doCheck end, response={}", response.toJSONString());

        } catch (Exception e) {
            // The response then holds no data key, so any groups collected before the exception
            // are dropped.
            log.error("利润中心ISM校验接口异常", e);
            response.put("code", 500);
            response.put("message", ResManager.loadKDString("系统异常：%1$s", "IsmCheck_Error", "fi-cal-mservice", e.getMessage()));
        }
        return response.toJSONString();
    }

    /**
     * 校验单条核算成本记录
     * 返回错误码时已记录失败结果，其余情况返回null
     **/
    private String checkCostRecordEntry(Map<String, Object> recordMap, Long bizbillid, Long bizEntryId,
                                         Map<String, GroupedCheckResult> resultMap,
                                         Boolean enableCalProfitCenter, Set<Long> crossProfitCenterBizEntryId) {
        // Rules run in a fixed order and the first hit wins: E104 voucher, E105 history period,
        // E106 pricing method, E107 not a profit-center trade, then E108 from price parameters and
        // cost type. Each failure is recorded through addResult before its code is returned. An
        // empty record map passes without any result being recorded.
        if (recordMap == null || recordMap.isEmpty()) {
            return null;
        }
        String billstatus = (String) recordMap.get("billstatus");
        Long costaccountid = (Long) recordMap.get("costaccount");
        // Unboxing: a null isvoucher throws, which doCheck turns into code 500.
        boolean isvoucher = (Boolean) recordMap.get("isvoucher");
        String costaccountname = (String) recordMap.get("costaccountname");
        String costaccountnum = (String) recordMap.get("costaccountnum");

        // E104 and E105 record the bill id with an empty entry set, unlike the later rules, which
        // also record the entry id.
        if (isvoucher) {
            String errormsg = String.format(ResManager.loadKDString("核算成本记录已生成凭证，不允许重取价格，成本账簿“%1$s：%2$s”。", "IsmProfitPcCheck_E104", "fi-cal-mservice"), costaccountnum, costaccountname);
            addResult(resultMap, "FAILED", "E104",
                    errormsg,
                    ResManager.loadKDString("财务人员需先删除凭证后重试。", "IsmProfitPcCheck_E104_S", "fi-cal-mservice"),
                    asSet(bizbillid), new HashSet<>());
            return "E104";
        }

        Date bookDate = (Date) recordMap.get("bookdate");
        Long period = (Long) recordMap.get("period");
        // Null when the cost account has no current period or the lookup threw; in that case the
        // E105 check is skipped.
        Long currentPeriodId = getCurrentPeriodId(costaccountid);
        if (currentPeriodId != null) {
            // Compares period ids as numbers. For example, a record in period 100 against current
            // period 105 fails with E105, while the same or a higher id passes on.
            if (period < currentPeriodId) {
                String errormsg = String.format(ResManager.loadKDString("业务单据记账日期“%1$s”小于当前会计期间开始日期“%2$s”，不允许更新历史期间成本，成本账簿“%3$s：%4$s”。",
                        "IsmProfitPcCheck_E105", "fi-cal-mservice"), bookDate, PeriodHelper.getCurrentPeriod(costaccountid).getDate("begindate"), costaccountname, costaccountnum);
                addResult(resultMap, "FAILED", "E105", errormsg,
                        ResManager.loadKDString("如需修改历史成本，需通过成本调整单或反结账处理。", "IsmProfitPcCheck_E105_S", "fi-cal-mservice"),
                        asSet(bizbillid), new HashSet<>());
                return "E105";
            }
        }

        String accounttype = (String) recordMap.get("accounttype");
        // Only records with billstatus "C" are tested against the three pricing methods; records
        // with other statuses go on to E107 whatever their pricing method.
        if ("C".equals(billstatus) && NOT_ALLOWED_ACCOUNT_TYPES.contains(accounttype)) {
            addResult(resultMap, "FAILED", "E106",
                    String.format(ResManager.loadKDString("计价方法为“%1$s”，不允许重取价格，成本账簿“%2$s：%3$s”。", "IsmProfitPcCheck_E106", "fi-cal-mservice"), getAccountTypeName(accounttype), costaccountname, costaccountnum),
                    ResManager.loadKDString("当前计价方法不允许重取利润中心价格，如需调整请通过成本调整单处理。", "IsmProfitPcCheck_E106_S", "fi-cal-mservice"),
                    asSet(bizbillid), bizEntryId != null ? asSet(bizEntryId) : new HashSet<>());
            return "E106";
        }

        Long profitcenter = (Long) recordMap.get("profitcenter");
        Long cprofitcenter = (Long) recordMap.get("cprofitcenter");
        // A profit center counts as set only when it is neither null nor 0.
        boolean hasProfitCenter = (profitcenter != null && profitcenter != 0);
        boolean hasCProfitCenter = (cprofitcenter != null && cprofitcenter != 0);
        Long bizbillentryid = (Long) recordMap.get("bizbillentryid");

        // E107 fires when both profit centers are set and equal, or both are unset, and no record
        // of this business entry was marked as cross. Example: profitcenter 5 and cprofitcenter 5,
        // not marked, gives E107. Profitcenter 5 with cprofitcenter 0, or 0 with 7, passes on.
        if (!(hasProfitCenter && hasCProfitCenter && !profitcenter.equals(cprofitcenter)) && !(hasProfitCenter && !hasCProfitCenter)
                && (hasProfitCenter || !hasCProfitCenter) && !crossProfitCenterBizEntryId.contains(bizbillentryid)) {
            String errormsg = String.format(ResManager.loadKDString("当前业务属于非利润中心交易业务，不允许重取价格，成本账簿“%1$s：%2$s”。", "IsmProfitPcCheck_E107", "fi-cal-mservice"),
                    costaccountname, costaccountnum);
            addResult(resultMap, "FAILED", "E107", errormsg,
                    ResManager.loadKDString("当前业务属于非利润中心交易业务，如需调整请通过成本调整单处理。", "IsmProfitPcCheck_E107_S", "fi-cal-mservice"),
                    asSet(bizbillid), bizEntryId != null ? asSet(bizEntryId) : new HashSet<>());
            return "E107";
        }

        // Without a usable parameter string the record passes: a null value, an empty string, or
        // one containing "##" all return null before any parsing.
        Object calparamObj = recordMap.get("calparamstr");
        if (calparamObj == null) {
            return null;
        }
        String calparamstr = (String) calparamObj;
        if (StringUtils.isEmpty(calparamstr) || calparamstr.contains("##")) {
            return null;
        }
        // A parse result that is null or empty also lets the record pass.
        List<Object> calparamstrList = CostRecCalParamHelper.fromStr2ParamValues(calparamstr);
        if (calparamstrList == null || calparamstrList.size() <= 0) {
            return null;
        }

        // Both flags are read from the parsed values against CostRecCalParamHelper.PARAM_KEYS.
        boolean isProfitPrice = CostRecCalParamHelper.isProfitPrice(CostRecCalParamHelper.PARAM_KEYS, calparamstrList);
        boolean isAcpSettleprice = CostRecCalParamHelper.isAcpSettleprice(CostRecCalParamHelper.PARAM_KEYS, calparamstrList);

        // When isProfitPrice holds and isAcpSettleprice does not, the record passes; every other
        // combination goes on to the cost type checks.
        if (isProfitPrice && !isAcpSettleprice) {
            return null;
        }
        // Cost type A fails with E108 only when profit-center costing is off, while cost type C
        // fails with E108 whenever it gets this far. Any other type passes, though
        // queryCostRecords loads only A and C.
        Object accountcosttypeObj = recordMap.get("accountcosttype");
        if (accountcosttypeObj != null && "A".equals(accountcosttypeObj)) {
            if (null == enableCalProfitCenter || !enableCalProfitCenter) {
                addResult(resultMap, "FAILED", "E108",
                        ResManager.loadKDString("仅利润中心交易取价且取价来源为非实际成本价时才支持此操作。", "IsmProfitPcCheck_E108", "fi-cal-mservice"),
                        ResManager.loadKDString("确认当前单据内部交易价格表的取价类型是利润中心交易取价，取价来源是非实际成本价。", "IsmProfitPcCheck_E108_S", "fi-cal-mservice"),
                        asSet(bizbillid), bizEntryId != null ? asSet(bizEntryId) : new HashSet<>());
                return "E108";
            }
        }
        if (accountcosttypeObj != null && "C".equals(accountcosttypeObj)) {
            addResult(resultMap, "FAILED", "E108",
                    ResManager.loadKDString("仅利润中心交易取价且取价来源为非实际成本价时才支持此操作。", "IsmProfitPcCheck_E108", "fi-cal-mservice"),
                    ResManager.loadKDString("确认当前单据内部交易价格表的取价类型是利润中心交易取价，取价来源是非实际成本价。", "IsmProfitPcCheck_E108_S", "fi-cal-mservice"),
                    asSet(bizbillid), bizEntryId != null ? asSet(bizEntryId) : new HashSet<>());
            return "E108";
        }
        return null;
    }

    /**
     * Returns an empty map without querying when both sets are empty. With both sets, the filter
     * requires a matching bill id and entry id; with only one set, only that condition applies.
     * Cost accounts are always limited to cost types C and A.
     */
    private Map<Long, Map<String, Object>> queryCostRecords(Set<Long> billIds, Set<Long> entryIds) {
        Map<Long, Map<String, Object>> entryId2CostRecordMap = new HashMap<>(16);
        if (billIds.isEmpty() && entryIds.isEmpty()) {
            return entryId2CostRecordMap;
        }
        QFilter filter;
        if (!billIds.isEmpty() && !entryIds.isEmpty()) {
            filter = new QFilter("bizbillid", "in", billIds).and("entry.bizbillentryid", "in", entryIds);
        } else if (!billIds.isEmpty()) {
            filter = new QFilter("bizbillid", "in", billIds);
        } else {
            filter = new QFilter("entry.bizbillentryid", "in", entryIds);
        }
        Set<String> accountcosttypeStrs = new HashSet<>(16);
        accountcosttypeStrs.add("C");
        accountcosttypeStrs.add("A");
        filter.and(new QFilter("costaccount.accountcosttype", "in", accountcosttypeStrs));

        String selectFields = "id,bizbillid,billno,billstatus,costaccount,costaccount.id as costaccountid,calorg,period,"
                + "entry.bizbillentryid as bizbillentryid,entry.id as entryid,entry.accounttype as accounttype,entry.profitcenter as profitcenter,"
                + "entry.cprofitcenter as cprofitcenter,isvoucher,issplit,isvirtualbill,bizentityobject,entry.calparamstr as calparamstr,"
                + "costaccount.name as costaccountname,costaccount.number as costaccountnum,period.begindate as periodbegindate,bookdate,"
                + "costaccount.accountcosttype as accountcosttype,datatype";

        // Try-with-resources closes the DataSet after the loop, also when reading a row throws.
        try (DataSet costRecordDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity", selectFields, filter.toArray(), null)) {
            // One row per cost record entry; a record header with several entries yields several
            // maps that share the same id and bizbillid.
            for (Row row : costRecordDs) {
                Long entryid = row.getLong("entryid");
                Map<String, Object> recordMap = new HashMap<>(16);
                recordMap.put("id", row.getLong("id"));
                recordMap.put("bizbillid", row.getLong("bizbillid"));
                recordMap.put("bizbillentryid", row.getLong("bizbillentryid"));
                recordMap.put("billstatus", row.getString("billstatus"));
                // The cost account id is taken from the costaccount.id alias and stored under
                // "costaccount", which checkCostRecordEntry reads for the period lookup.
                recordMap.put("costaccount", row.getLong("costaccountid"));
                recordMap.put("calorg", row.getLong("calorg"));
                recordMap.put("period", row.getLong("period"));
                recordMap.put("accounttype", row.getString("accounttype"));
                recordMap.put("profitcenter", row.getLong("profitcenter"));
                recordMap.put("cprofitcenter", row.getLong("cprofitcenter"));
                recordMap.put("isvoucher", row.getBoolean("isvoucher"));
                recordMap.put("issplit", row.getBoolean("issplit"));
                recordMap.put("isvirtualbill", row.getBoolean("isvirtualbill"));
                recordMap.put("bizentityobject", row.getString("bizentityobject"));
                recordMap.put("calparamstr", row.getString("calparamstr"));
                recordMap.put("costaccountname", row.getString("costaccountname"));
                recordMap.put("costaccountnum", row.getString("costaccountnum"));
                recordMap.put("periodbegindate", row.getDate("periodbegindate"));
                recordMap.put("bookdate", row.getDate("bookdate"));
                recordMap.put("accountcosttype", row.getString("accountcosttype"));
                recordMap.put("datatype", row.getString("datatype"));
                entryId2CostRecordMap.put(entryid, recordMap);
            }
        }
        return entryId2CostRecordMap;
    }

    /**
     * Both remote calls get the same org list, and the maps are filled only after both calls
     * return. If the second call throws, the first result is not copied either. A null result
     * leaves its map empty, so every org counts as not enabled. Exceptions are not rethrown; code
     * 500 and a message are written into the shared response instead.
     */
    @SuppressWarnings("unchecked")
    private void batchQueryProfitCenterStatus(List<Long> calOrgIds, Map<Long, Boolean> orgIdProfitCenterMap,
                                              Map<Long, Boolean> orgIdCalProfitCenterMap, JSONObject response) {
        try {
            Map<Long, Boolean> pcMap = (Map<Long, Boolean>) DispatchServiceHelper.invokeBizService(
                    "fi", "cal", "ProfitCenterService", "batchEnableProfitCenter", new Object[]{calOrgIds});
            Map<Long, Boolean> calPcMap = (Map<Long, Boolean>) DispatchServiceHelper.invokeBizService(
                    "fi", "cal", "ProfitCenterService", "batchEnableCalProfitCenter", new Object[]{calOrgIds});
            if (pcMap != null) {
                orgIdProfitCenterMap.putAll(pcMap);
            }
            if (calPcMap != null) {
                orgIdCalProfitCenterMap.putAll(calPcMap);
            }
        } catch (Exception e) {
            log.error("调用ProfitCenterService批量查询利润中心启用状态失败", e);
            response.put("code", 500);
            response.put("message", ResManager.loadKDString("系统异常：%1$s", "IsmCheck_Error", "fi-cal-mservice", e.getMessage()));
            response.toJSONString();
        }
    }

    /**
     * Never throws. When PeriodHelper finds no current period or throws, it logs a warning and
     * returns null, and checkCostRecordEntry then skips E105.
     */
    private Long getCurrentPeriodId(Long costAccountId) {
        try {
            DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
            if (currentPeriod == null) {
                return null;
            }
            return currentPeriod.getLong("id");
        } catch (Exception e) {
            log.warn("获取当前期间失败, costAccountId=" + costAccountId, e);
            return null;
        }
    }

    /**
     * Display name used in the E106 message; any value other than the three known methods is
     * returned unchanged as its raw code.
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
        return accounttype;
    }

    /**
     * Groups results by status and error code, e.g. FAILED_E105, or SUCCESS_OK when errorCode is
     * null. Message and suggestion come from the first call for a key; later calls only add ids,
     * so a second E105 with another book date keeps the first message. Duplicate ids merge, and
     * null sets add nothing.
     */
    private void addResult(Map<String, GroupedCheckResult> resultMap, String status, String errorCode,
                           String errorMessage, String suggestion, Set<Long> billIds, Set<Long> entryIds) {
        String key = status + "_" + (errorCode == null ? "OK" : errorCode);
        GroupedCheckResult result = resultMap.computeIfAbsent(key, k -> {
            GroupedCheckResult r = new GroupedCheckResult();
            r.status = status;
            r.errorCode = errorCode;
            r.errorMessage = errorMessage;
            r.suggestion = suggestion;
            r.billIds = new HashSet<>();
            r.entryIds = new HashSet<>();
            return r;
        });
        if (billIds != null) {
            result.billIds.addAll(billIds);
        }
        if (entryIds != null) {
            result.entryIds.addAll(entryIds);
        }
    }

    /**
     * Builds one JSON object per group, with keys kept in insertion order; the order of the groups
     * follows HashMap iteration and is not fixed.
     */
    private JSONArray buildCheckResultsJson(Map<String, GroupedCheckResult> resultMap) {
        JSONArray results = new JSONArray();
        for (GroupedCheckResult result : resultMap.values()) {
            JSONObject obj = new JSONObject(true);
            obj.put("status", result.status);
            obj.put("errorCode", result.errorCode);
            obj.put("errorMessage", result.errorMessage);
            obj.put("suggestion", result.suggestion);
            obj.put("billIds", result.billIds);
            obj.put("entryIds", result.entryIds);
            results.add(obj);
        }
        return results;
    }

    /**
     * Returns a new mutable set, which addResult copies into its group; a null id is kept as a
     * null element.
     */
    private Set<Long> asSet(Long id) {
        Set<Long> set = new HashSet<>(2);
        set.add(id);
        return set;
    }

    /**
     * One reported group. Its status and errorCode make up its key in resultMap, and its id sets
     * grow as more records fall into the same group.
     */
    private static class GroupedCheckResult {
        String status;
        String errorCode;
        String errorMessage;
        String suggestion;
        Set<Long> billIds;
        Set<Long> entryIds;
    }
}
