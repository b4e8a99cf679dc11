/*
 * Checks whether inter-organization transaction documents may have their prices fetched again,
 * using their cost records, and returns the outcome as a JSON string. doCheck is the entry point.
 * For each business object type it rejects unsupported types, runs checkCostRecords on the
 * remaining ones and collects amount-related source fields through getFieldSet. checkCostRecords
 * and addResult share one resultMap keyed by status and error code. After all types are processed,
 * buildCheckResultsJson turns that map into the checkResults array. Any exception raised inside
 * doCheck becomes a code 500 response instead of propagating to the caller.
 */
package kd.fi.cal.mservice.ism;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordBuilder;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 内部组织间交易单据集合重取价格校验接口业务处理类
 * <p>根据传入的业务单据类型和单据ID/分录ID，从核算成本记录中获取信息进行校验，并返回校验结果</p>
 */
public class IsmCostRecordCheckHandler {

    private static final Log log = LogFactory.getLog(IsmCostRecordCheckHandler.class);

    /**
     * 支持的业务单据类型
     */
    private static final Set<String> SUPPORTED_BIZ_OBJECTS = new HashSet<>(Arrays.asList(
            "im_purinbill",
            "im_saloutbill",
            "im_transoutbill",
            "im_transinbill"
    ));

    /**
     * 金额相关字段列表（用于生成字段映射关系）
     */
    private static final Set<String> AMT_FIELDS = new HashSet<>(Arrays.asList(
            "amount",
            "localamount",
            "tax",
            "localtax",
            "taxamount",
            "localtaxamount",
            "intercostamt",
            "fee",
            "processcost",
            "localsettleamount",
            "materialcost",
            "localcurrency",
            "currency"
    ));

    /**
     * 不允许重取价格的计价方法类型
     */
    private static final Set<String> NOT_ALLOWED_ACCOUNT_TYPES = new HashSet<>(Arrays.asList(
            AccountTypeEnum.FIN_FOUT.getValue(),
            AccountTypeEnum.MOVE_ADD_AVERAGE.getValue(),
            AccountTypeEnum.STANDARDCOST.getValue()
    ));

    /**
     * 执行校验
     *
     * @param checkData 校验数据，key为业务单据类型编码，value包含billid和entryids
     * @return JSON格式的校验结果
     */
    public String doCheck(Map<String, Map<String, Set<Long>>> checkData) {
        // Passing true keeps keys in insertion order, so code, message and data appear in that
        // order in the output string.
        JSONObject response = new JSONObject(true);

        try {
            // A null or empty request returns code 400 with no data object.
            if (checkData == null || checkData.isEmpty()) {
                response.put("code", 400);
                response.put("message", ResManager.loadKDString("参数不能为空。",
                        "IsmCostRecordCheckHandler_1", "fi-cal-mservice"));
                return response.toJSONString();
            }

            // One resultMap serves every business object type, so ids from different types with
            // the same status and error code end up in a single group.
            Map<String, GroupedCheckResult> resultMap = new HashMap<>(16);
            Map<String, Set<String>> fieldSets = new HashMap<>(8);

            for (Map.Entry<String, Map<String, Set<Long>>> entry : checkData.entrySet()) {
                String bizObject = entry.getKey();
                Map<String, Set<Long>> dataMap = entry.getValue();

                // 检查业务对象是否支持
                if (!SUPPORTED_BIZ_OBJECTS.contains(bizObject)) {
                    // An unsupported type queries no cost records; all of its bill ids are
                    // reported under E102 with an empty entry id set.
                    Set<Long> billIds = dataMap.getOrDefault("billid", new HashSet<>());
                    addResult(resultMap, "FAILED", "E102",
                            ResManager.loadKDString("业务对象类型不支持，本接口仅支持内部组织间交易单据。",
                                    "IsmCheck_E102", "fi-cal-mservice"),
                            ResManager.loadKDString("检查传入的业务对象类型是否正确。",
                                    "IsmCheck_E102_S", "fi-cal-mservice"),
                            billIds, new HashSet<>());
                    continue;
                }

                // 提取数据
                Set<Long> billIds = dataMap.getOrDefault("billid", new HashSet<>());
                // A missing "billid" or "entryids" key counts as empty. When both are empty,
                // checkCostRecords returns at once and that type's ids appear in no result group.
                Set<Long> entryIds = dataMap.getOrDefault("entryids", new HashSet<>());

                // 校验成本计算记录
                checkCostRecords(bizObject, billIds, entryIds, resultMap);

                // 获取字段映射关系
                Set<String> fieldSet = getFieldSet(bizObject);
                // Types whose rules yield no amount field mappings are left out of fieldMappings
                // entirely.
                if (!fieldSet.isEmpty()) {
                    fieldSets.put(bizObject, fieldSet);
                }
            }

            // 构建返回结果
            response.put("code", 200);
            response.put("message", ResManager.loadKDString("校验完成。",
                    "IsmCheck_Success", "fi-cal-mservice"));

            JSONObject data = new JSONObject(true);
            data.put("checkResults", buildCheckResultsJson(resultMap));
            // fieldSets serializes as an object keyed by business object type, each value being
            // the array of source field names.
            data.put("fieldMappings", fieldSets);
            response.put("data", data);

        } catch (Exception e) {
            // Any failure, including one rethrown by the helper lookups, discards results gathered
            // so far and yields code 500 with the exception message.
            log.error("ISM校验接口异常", e);
            response.put("code", 500);
            response.put("message", ResManager.loadKDString("系统异常：%1$s",
                    "IsmCheck_Error", "fi-cal-mservice", new Object[]{e.getMessage()}));
        }

        return response.toJSONString();
    }

    /**
     * 校验成本计算记录
     */
    private void checkCostRecords(String bizObject, Set<Long> billIds, Set<Long> entryIds,
                                  Map<String, GroupedCheckResult> resultMap) {
        // Each returned cost record row is checked in a fixed order: voucher generated (E105),
        // period earlier than the current one (E106), restricted valuation method (E104), then
        // confirmed payable or receivable (E109). The first failing check records its result and
        // skips the rest, so a row appears in only one group. Only rows passing all four checks
        // are added as SUCCESS.
        if (billIds.isEmpty() && entryIds.isEmpty()) {
            return;
        }

        // 构建查询条件
        QFilter filter;
        // When both sets are given, a row must match a bill id and an entry id, so entries are
        // only checked within the listed bills.
        if (!billIds.isEmpty() && !entryIds.isEmpty()) {
            filter = new QFilter("bizbillid", "in", billIds)
                    .and("entry.bizbillentryid", "in", entryIds);
        } else if (!billIds.isEmpty()) {
            filter = new QFilter("bizbillid", "in", billIds);
        } else {
            filter = new QFilter("entry.bizbillentryid", "in", entryIds);
        }
        // Only cost accounts whose accountcosttype is "A" are read; records under other cost
        // accounts produce no result at all.
        filter.and(new QFilter("costaccount.accountcosttype", "=", "A"));

        // 查询字段
        String selectFields = "id" + "," +
                "bizbillid" + "," +
                "billno" + "," +
                "billstatus" + "," +
                "costaccount" + "," +
                "costaccount.id as costaccountid" + "," +
                "costaccount.number as costaccountnum" + "," +
                "costaccount.name as costaccountname" + "," +
                "period" + "," +
                "period.begindate as periodbegindate" + "," +
                "entry.bizbillentryid as bizbillentryid" + "," +
                "bookdate" + "," +
                "entry.accounttype as accounttype" + "," +
                "isvoucher as isvoucher" + "," +
                "issplit issplit" + "," +
                "writeoffstatus as writeoffstatus" + "," +
                "writeofftype as writeofftype" + "," +
                "bizentityobject as bizentityobject";

        // Entry fields are selected, so a bill with several entries yields several rows. The same
        // bill id can therefore land in both a FAILED and the SUCCESS group.
        DataSet costRecordDs = QueryServiceHelper.queryDataSet(
                this.getClass().getName(), "cal_costrecord_subentity", selectFields,
                filter.toArray(), null);

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // Caches the current period id per cost account, so the period is looked up once per
            // account instead of once per row.
            Map<Long, Long> cacheAcct2CurPeriodId = new HashMap<>(16);
            for (Row row : costRecordDs) {
                Long bizbillentryid = row.getLong("bizbillentryid");
                Long bizbillid = row.getLong("bizbillid");
                String billno = row.getString("billno");
                String billstatus = row.getString("billstatus");
                Long costaccountid = row.getLong("costaccountid");
                // E105 reports only the bill id, with no entry id, because the voucher state
                // belongs to the whole record.
                boolean isvoucher = row.getBoolean("isvoucher");
                //1. 已生成凭证的成本记录不允许重取价格
                if (isvoucher) {
                    addResult(resultMap, "FAILED", "E105",
                            ResManager.loadKDString("核算成本记录已生成凭证，不允许重取价格，成本账簿“%1$s：%2$s”。",
                                    "IsmCheck_E105", "fi-cal-mservice", new Object[]{row.getString("costaccountnum"), row.getString("costaccountname")}),
                            ResManager.loadKDString("需财务人员需删除凭证后重试。",
                                    "IsmCheck_E105_S", "fi-cal-mservice"),
                            asSet(bizbillid), new HashSet<>());
                    continue;
                }

                Date bookDate = row.getDate("bookdate");
                Long period = row.getLong("period");
                //2. 不允许修改历史期间成本。（记账日期需≥当前期间开始日期。否则，不允许更新历史期间成本。）
                Long currentPeriodId = cacheAcct2CurPeriodId.get(costaccountid);
                if (currentPeriodId == null) {
                    //取成本账簿当前期间id
                    currentPeriodId = getCurrentPeriodId(costaccountid);
                    cacheAcct2CurPeriodId.put(costaccountid, currentPeriodId);
                }
                // Periods are compared by id. For example, a current period id of 1005 and a
                // record period of 1004 give E106. When the account has no current period, this
                // check is skipped.
                if (currentPeriodId != null && period < currentPeriodId) {
                    // The message shows the book date and the current period's begin date, which
                    // is fetched again through PeriodHelper.
                    addResult(resultMap, "FAILED", "E106",
                            String.format(ResManager.loadKDString("业务单据记账日期“%1$s”小于当前会计期间开始日期“%2$s”，不允许更新历史期间成本，成本账簿“%3$s：%4$s”。",
                                    "IsmCheck_E106", "fi-cal-mservice"),
                                    sdf.format(bookDate), sdf.format(PeriodHelper.getCurrentPeriod(costaccountid).getDate("begindate")), row.getString("costaccountnum"), row.getString("costaccountname")),
                            ResManager.loadKDString("如需修改历史成本，需通过成本调整单或反结账处理。",
                                    "IsmCheck_E106_S", "fi-cal-mservice"),
                            asSet(bizbillid), new HashSet<>());
                    continue;
                }
                //3. 不允许重取价格的计价方法
                String accounttype = row.getString("accounttype");
                // The valuation method rule applies only when billstatus is "C"; rows in any other
                // status pass this check even under a restricted method.
                if ("C".equals(billstatus) && NOT_ALLOWED_ACCOUNT_TYPES.contains(accounttype)) {
                    addResult(resultMap, "FAILED", "E104",
                            String.format(ResManager.loadKDString("计价方法为%1$s，不允许重取价格，成本账簿“%2$s：%3$s”。",
                                    "IsmCheck_E104", "fi-cal-mservice"),
                                    getAccountTypeName(accounttype), row.getString("costaccountnum"), row.getString("costaccountname")),
                            ResManager.loadKDString("当前计价方法不允许重取价格，如需调整请通过成本调整单处理。",
                                    "IsmCheck_E104_S", "fi-cal-mservice"),
                            asSet(bizbillid), asSet(bizbillentryid));
                    continue;
                }

                //结算单（采购应收应付单在签收后，生成了应收应付单，已经确认，要反核销应收应付单）
                boolean issplit = row.getBoolean("issplit");
                String writeofftype = row.getString("writeofftype");
                String writeoffstatus = row.getString("writeoffstatus");
                String bizentityobject = row.getString("bizentityobject");
                // E109 applies only to purchase-in records that are split, with writeoffstatus "A"
                // and writeofftype "B". Sales-out and transfer records never fail here.
                if ("im_purinbill".equals(bizentityobject) && issplit
                        && "A".equals(writeoffstatus) && "B".equals(writeofftype)) {
                    addResult(resultMap, "FAILED", "E109",
                            String.format(ResManager.loadKDString("当前数据已确认应收应付数据，不允许重取价格，成本账簿“%1$s：%2$s”。",
                                    "IsmCheck_E109", "fi-cal-mservice"), row.getString("costaccountnum"), row.getString("costaccountname")),
                            ResManager.loadKDString("如需修改单据价格，需通过反审核应收应付单或反核销处理。",
                                    "IsmCheck_E109_S", "fi-cal-mservice"),
                            asSet(bizbillid), asSet(bizbillentryid));
                    continue;
                }

                // 通过校验
                addResult(resultMap, "SUCCESS", null, null, null, asSet(bizbillid), asSet(bizbillentryid));
            }

        } finally {
            // Closing in finally releases the data set even when a check or a period lookup
            // throws.
            if (costRecordDs != null) {
                costRecordDs.close();
            }
        }

    }

    /**
     * 获取成本账簿的当前期间ID
     *
     * @param costAccountId 成本账簿ID
     * @return 当前期间ID，不存在当前期间时返回null
     */
    private Long getCurrentPeriodId(Long costAccountId) {
        // Returns the id of the cost account's current period, or null when PeriodHelper finds
        // none. Lookup errors are logged and rethrown, so they reach doCheck's 500 handler.
        try {
            DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
            if (currentPeriod == null) {
                return null;
            }
            return currentPeriod.getLong("id");
        } catch (Exception e) {
            log.warn("获取当前期间失败, costAccountId=" + costAccountId, e);
            throw e;
        }
    }

    /**
     * 获取计价方法类型名称
     *
     * @param accounttype 计价方法类型值
     * @return 计价方法类型名称
     */
    private String getAccountTypeName(String accounttype) {
        // Only the three restricted valuation methods get localized names. checkCostRecords calls
        // this only for values in NOT_ALLOWED_ACCOUNT_TYPES, so the raw-value fallback is not
        // reached from there.
        if (AccountTypeEnum.FIN_FOUT.getValue().equals(accounttype)) {
            return ResManager.loadKDString("实时先进先出", "IsmCheck_AT_FIFO",
                    "fi-cal-mservice");
        } else if (AccountTypeEnum.MOVE_ADD_AVERAGE.getValue().equals(accounttype)) {
            return ResManager.loadKDString("实时移动加权平均", "IsmCheck_AT_MOVE",
                    "fi-cal-mservice");
        } else if (AccountTypeEnum.STANDARDCOST.getValue().equals(accounttype)) {
            return ResManager.loadKDString("标准成本", "IsmCheck_AT_STD",
                    "fi-cal-mservice");
        }
        return accounttype;
    }

    /**
     * 获取字段映射关系
     */
    private Set<String> getFieldSet(String bizObject) {
        // Loads enabled calculation bill rules whose source bill number equals the business object
        // type. From their field map entries it gathers source fields whose target calculation
        // field is in AMT_FIELDS.
        Set<String> setFields = new HashSet<>(16);
        try {
            QFilter filter = new QFilter("sourcebill.number", "=", bizObject);
            filter.and(new QFilter("enable", "=", "1"));

            DynamicObject[] rules = BusinessDataServiceHelper.load("cal_calbillrule",
                    "id,fieldmap,fieldmap.sourcefield,fieldmap.calfield,fieldmap.sourcefieldname,fieldmap.calfieldname",
                    filter.toArray());

            Set<String> addedKeys = new HashSet<>(16);
            for (DynamicObject rule : rules) {
                DynamicObjectCollection fieldmapEntries = rule.getDynamicObjectCollection("fieldmap");
                if (fieldmapEntries != null) {
                    for (DynamicObject fieldmapEntry : fieldmapEntries) {
                        String sourceField = fieldmapEntry.getString("sourcefield");
                        String calField = fieldmapEntry.getString("calfield");

                        if (sourceField != null && !sourceField.isEmpty() &&
                                calField != null && !calField.isEmpty()) {
                            String key = sourceField + "->" + calField;
                            // Example: a pair "amount"->"amount" adds "amount"; a pair whose
                            // calfield is "qty" is skipped; a pair already seen in another rule is
                            // skipped. Entries with a null or empty field on either side are
                            // ignored before this.
                            if (addedKeys.contains(key) || !AMT_FIELDS.contains(calField)) {
                                continue;
                            }
                            addedKeys.add(key);
                            setFields.add(sourceField);
                        }
                    }
                }
            }
            return setFields;
        } catch (Exception e) {
            log.warn("获取字段映射关系失败, bizObject=" + bizObject, e);
            // Rethrowing sends rule loading failures to doCheck, which then returns code 500.
            throw e;
        }
    }

    /**
     * 添加校验结果
     */
    private void addResult(Map<String, GroupedCheckResult> resultMap, String status, String errorCode,
                           String errorMessage, String suggestion, Set<Long> billIds, Set<Long> entryIds) {
        // The key is, for example, "FAILED_E106" or "SUCCESS_OK". The first call for a key fixes
        // the message and suggestion. Later calls only merge ids, so the message names the cost
        // account of the first row that failed with that code.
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
        // Null id sets are skipped; empty sets add nothing, so a group can carry bill ids with no
        // entry ids.
        if (billIds != null) {
            result.billIds.addAll(billIds);
        }
        if (entryIds != null) {
            result.entryIds.addAll(entryIds);
        }
    }

    /**
     * 构建校验结果JSON
     */
    private JSONArray buildCheckResultsJson(Map<String, GroupedCheckResult> resultMap) {
        JSONArray results = new JSONArray();
        // resultMap is a HashMap, so the order of groups in the output array is not fixed.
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
     * Builds a mutable one-element set; callers hand it to addResult, which copies its elements
     * into the group's own set.
     */
    private Set<Long> asSet(Long id) {
        Set<Long> set = new HashSet<>(2);
        set.add(id);
        return set;
    }

    /**
     * Returns those input bill ids that a group relation marks with type "1". One source is the
     * group record table named by AcctGroupModelHelper. The other is BizGroupRecordBuilder's data
     * set, which is read only when formId2BizBillIdMap is non-empty. Null or empty bizbillIds
     * returns an empty set without querying.
     */
    private Set<Long> queryGroupRelationTargetIds(Set<Long> bizbillIds, Map<String, Set<Long>> formId2BizBillIdMap) {
        Set<Long> targetIds = new HashSet<>(16);

        if (bizbillIds != null && !bizbillIds.isEmpty()) {
            // 通过账簿级/业务级成组关系表查询
            try {
                String groupRecKey = AcctGroupModelHelper.getGroupRecKey();
                QFilter groupFilter = new QFilter("entryentity.bizbillid", "in", bizbillIds);
                // Only type "1" group entries count; rows of any other type never add an id.
                groupFilter.and("entryentity.type", "=", "1");
                String selectField = "entryentity.bizbillid" + " as " + "bizbillid";

                DataSet groupDs = QueryServiceHelper.queryDataSet(
                        this.getClass().getName(), groupRecKey, selectField, groupFilter.toArray(), null);
                try {
                    for (Row row : groupDs) {
                        targetIds.add(row.getLong("bizbillid"));
                    }
                } finally {
                    if (groupDs != null) {
                        groupDs.close();
                    }
                }
            } catch (Exception e) {
                log.warn("查询账簿级/业务级成组关系目标单失败", e);
                throw e;
            }

            if (formId2BizBillIdMap != null && !formId2BizBillIdMap.isEmpty()) {
                try {
                    BizGroupRecordBuilder builder = new BizGroupRecordBuilder();
                    DataSet bizGroupDs = builder.getAllGroupRecordDataSetByBizBillIds(formId2BizBillIdMap);
                    try {
                        if (bizGroupDs != null) {
                            for (Row row : bizGroupDs) {
                                String type = row.getString("type");
                                if ("1".equals(type)) {
                                    Long bizbillid = row.getLong("bizbillid");
                                    // Builder rows may cover bills outside the request, so only
                                    // ids already in bizbillIds are kept.
                                    if (bizbillIds.contains(bizbillid)) {
                                        targetIds.add(bizbillid);
                                    }
                                }
                            }
                        }
                    } finally {
                        if (bizGroupDs != null) {
                            bizGroupDs.close();
                        }
                    }
                } catch (Exception e) {
                    log.warn("通过BizGroupRecordBuilder查询库存成组关系目标单失败", e);
                    // Both lookups log and rethrow instead of returning partial ids.
                    throw e;
                }
            }
        }

        return targetIds;
    }

    /**
     * 按状态和错误码分组的校验结果
     */
    private static class GroupedCheckResult {
        /**
         * status is "SUCCESS" or "FAILED", and errorCode is null only for the SUCCESS group.
         */
        String status;
        String errorCode;
        String errorMessage;
        String suggestion;
        /**
         * Both sets merge the ids from every addResult call that shares this group's key.
         */
        Set<Long> billIds;
        Set<Long> entryIds;
    }
}
