/*
 * Turns flat rows of cost-adjustment parameters into cost adjust bills of entity
 * cal_costadjust_subentity, saves them with per-element detail amounts, then submits and audits
 * them. buildCostAdjustBill groups the rows by header plus entry key and passes groups of up to
 * 5000 keys to buildCostAdjustBillBatch. That method gives each distinct key one entry row, packs
 * entries into bills by header key up to a per-org entry limit, and records one detail amount per
 * input row. The entry-key-to-id maps live on the instance and persist across batches, while the
 * header-to-bills map is cleared at the start of each batch. The result maps source-bill and
 * diff-type keys to the saved bill's id and number.
 */
package kd.fi.cal.mservice;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.DiffSubelementsHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.WriteLogHelper;
import kd.fi.cal.common.model.CostAdjustDetailParams;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;

/**
 * State lives in instance fields, so calls made on the same instance share entry ids: a row whose
 * keys match an entry built by an earlier batch joins that entry instead of creating a new one.
 */
public class CostAdjustBillServiceHelper {

    private static final Log logger = LogFactory.getLog(CostAdjustBillServiceHelper.class);

    /**
     * Maps a header key to the bills built for it in the current batch; the last bill in each list
     * is the one being filled. Cleared at the start of each batch.
     */
    private Map<String, List<DynamicObject>> billHeaderKey2BillMap = new HashMap<>(16);

    /**
     * Maps header key plus entry key to the id of its entry row; never cleared, so it spans every
     * batch run on this instance.
     */
    private Map<String, Long> entryKey2IdMap = new HashMap<>(16);

    /**
     * Entry id to its material and currency, kept with entryKey2IdMap, so a row attached to an
     * entry of an earlier batch still gets them on its detail row.
     */
    private Map<Long, Long> entryid2MaterialIdMap = new HashMap<>(16);

    private Map<Long, Long> entryid2CurrencyIdMap = new HashMap<>(16);

    /**
     * Ids drawn per batch for new entry rows, consumed in order through index.
     */
    private long[] entryIds = null;

    private int index = 0;

    /**
     * Header values copied onto each new bill; they also form the front of the header key.
     */
    private String[] headerFields = {"calorg", "costaccount", "billtype", "biztype", "createtype", "bizdate",
            "bookdate", "currency", "cstype", "billsrctype", "difftype", "isupdatecost", "srcsys"};

    /**
     * Entry values copied onto each new entry row and joined into the entry key.
     */
    private String[] entryFields = {"material", "storageorgunit", "mversion", "assist", "lot", "baseunit", "warehouse", "location"
            , "invtype", "invstatus", "ownertype", "owner", "project", "invbillnum", "inventryseq", "invbillentryid", "invbilltype"
            , "invbillid", "invbizentityobject", "invbiztype", "srcbillnum", "srcentryseq", "srcbillid", "srcbillentryid"
            , "srcbilltype", "srcbizentityobject", "tracknumber", "configuredcode", "ecostcenter", "noupdatecalfields", "wbs", "profitcenter", "cprofitcenter"};

    /**
     * Checked by getEntryMaxSize before the app parameter is loaded.
     */
    private Map<Long, Integer> calorg2MaxSizeMap = new HashMap<>(16);

    /**
     * Names of extension fields that sit on the entry, filled by buildCostAdjustBillBatch and
     * copied onto each new entry row.
     */
    private Set<String> exFields = new HashSet<>(16);


    /**
     * 按每5000条一组，拆分调用
     */
    protected Map<String, Map<String, Object>> buildCostAdjustBill(Set<Map<String, Object>> params) throws KDBizException {
        logger.info("CalStandardCostDiffBillServiceHelper 成本传入参数：" + params);
        // Null or empty input yields null, not an empty map.
        if (params == null || params.isEmpty()) {
            return null;
        }

        Map<String, Map<String, Object>> resultMap = new HashMap<>(16);
        Map<String, List<Map<String, Object>>> allKeyParamsListMap = new HashMap<>(16);
        for (Map<String, Object> map : params) {
            String headerKey = getHeaderKey(map);
            String entryKey = getEntryKey(map);
            String allKey = headerKey + entryKey;
            // Rows with identical header and entry values collect under one key, so the partition
            // below never splits them across batches.
            List<Map<String, Object>> tmpParams = allKeyParamsListMap.computeIfAbsent(allKey, k -> new ArrayList<>(16));
            tmpParams.add(map);
        }
        // Partitions count keys, not rows: 12000 distinct keys give batches of 5000, 5000 and 2000
        // keys, each carrying every row that shares those keys.
        List<List<String>> partitions = Lists.partition(new ArrayList<>(allKeyParamsListMap.keySet()), 5000);
        partitions.forEach(tmpList -> {
            Set<Map<String, Object>> curParams = new HashSet<>(16);
            for (String tmpAllKey : tmpList) {
                List<Map<String, Object>> tmpParams = allKeyParamsListMap.get(tmpAllKey);
                curParams.addAll(tmpParams);
            }
            Map<String, Map<String, Object>> tmpMap = buildCostAdjustBillBatch(curParams);
            // Batch results merge into one map; a key returned by a later batch replaces the
            // earlier value.
            resultMap.putAll(tmpMap);
        });
        return resultMap;
    }

    protected Map<String, Map<String, Object>> buildCostAdjustBillBatch(Set<Map<String, Object>> params) throws KDBizException {
        logger.info("CalStandardCostDiffBillServiceHelper 成本传入参数：" + params);
        if (params == null || params.isEmpty()) {
            return null;
        }

        // Names are added to the instance set exFields and never removed, so later batches keep
        // the fields found earlier.
        Set<String> exAllFields = CommonSettingHelper.getExFieldSet();
        //只保留分录上的扩展字段
        MainEntityType costAdjustEntityType = MetadataServiceHelper.getDataEntityType("cal_costadjust_subentity");
        for (String exField : exAllFields) {
            IDataEntityProperty costadjustField = costAdjustEntityType.findProperty(exField);
            // Only fields whose parent is an entry type are kept, since createBillEntry writes
            // them on entry rows.
            if (costadjustField != null && costadjustField.getParent() instanceof EntryType) {
                exFields.add(exField);
            }
        }

        Map<Long, Boolean> calByCostElementMap = new HashMap<>(16);
        Long[] materialDefaultElements = CostElementHelper.getDefaultMaterialElements();
        List<CostAdjustDetailParams> detailParamsList = new ArrayList<>(params.size());
        // One id is drawn per input row, enough for the case where every row is a new entry; rows
        // that join an existing entry use none, and index restarts at 0 in each batch.
        entryIds = DBServiceHelper.genLongIds("t_cal_costadjustentry", params.size());
        index = 0;
        // Bills are grouped fresh per batch, so a new entry never lands on a bill from an earlier
        // batch, while entryKey2IdMap is kept.
        billHeaderKey2BillMap.clear();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (Map<String, Object> map : params) {
            WriteLogHelper.writeInfoLog(logger,"CostAdjustBillServiceHelper_buildCostAdjustBill_map："+ map);
            // Dates arrive either as Date or as text in the pattern above; both are cut to day
            // start, and bookdate is read in the same form as bizdate.
            if (map.get("bizdate") instanceof Date) {
                map.put("bizdate", DateUtils.getDayStartTime((Date) map.get("bizdate")));
                map.put("bookdate", DateUtils.getDayStartTime((Date) map.get("bookdate")));
            } else {
                try {
                    map.put("bizdate", DateUtils.getDayStartTime(sdf.parse((String) map.get("bizdate"))));
                    map.put("bookdate", DateUtils.getDayStartTime(sdf.parse((String) map.get("bookdate"))));
                } catch (ParseException e) {
                    logger.error("CalStandardCostDiffBillServiceHelper buildDiffBill", e);
                    // A parse failure aborts the whole batch before anything is saved.
                    throw new KDBizException(e.getMessage());
                }
            }
            String headerKey = getHeaderKey(map);
            String entryKey = getEntryKey(map);
            // Same key as in buildCostAdjustBill, so the rows grouped there meet the same entry
            // here.
            String allKey = headerKey + entryKey;
            Object costElementId = map.get("costelement");
            Object costSubElementId = map.get("costsubelement");
            Long costAccountId = (Long) map.get("costaccount");
            // The flag is looked up once per cost account within this batch.
            if (!calByCostElementMap.containsKey(costAccountId)) {
                Boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(costAccountId);
                calByCostElementMap.put(costAccountId, calByCostElement);
            }
            boolean isCalByCostElement = calByCostElementMap.get(costAccountId);
            // When the account does not calculate by cost element, the row's own element ids are
            // ignored: slot 0 of the default array becomes the sub-element and slot 1 the element.
            if (!isCalByCostElement) {
                //不按核算要素核算时，取物料默认的核算要素
                costSubElementId = materialDefaultElements[0];
                costElementId = materialDefaultElements[1];
            }

            Long entryid = entryKey2IdMap.get(allKey);
            // The row matches an entry already built in this batch or an earlier one on this
            // instance, so only a detail amount is recorded and no entry row or id is spent.
            if (entryid != null) {
                //有相同的明细，直接建立关联关系
                if (map.get("adjustamt") instanceof BigDecimal) {
                    CostAdjustDetailParams parms = new CostAdjustDetailParams(entryid, costElementId, costSubElementId, (BigDecimal) map.get("adjustamt"));
                    detailParamsList.add(parms);
                } else {
                    CostAdjustDetailParams parms = new CostAdjustDetailParams(entryid, costElementId, costSubElementId, BigDecimal.valueOf((Double) map.get("adjustamt")));
                    detailParamsList.add(parms);
                }
                continue;
            }
            // The limit on entries per bill comes from an app parameter of the row's calorg.
            int entryMaxSize = getEntryMaxSize((Long) map.get("calorg"));
            List<DynamicObject> bills = billHeaderKey2BillMap.get(headerKey);

            // The id is taken before the bill is chosen, so each new entry consumes exactly one.
            entryid = entryIds[index++];
            DynamicObject bill = null;
            if (bills == null) {
                bills = new ArrayList<>(16);
                billHeaderKey2BillMap.put(headerKey, bills);
                bill = createBillHeader(map);
                bills.add(bill);
            } else {
                // Only the last bill of the header is filled, and once it holds entryMaxSize
                // entries a new header is started: with a limit of 2, three distinct entries under
                // one header give bills of 2 and 1 entries.
                bill = bills.get(bills.size() - 1);
                if (bill.getDynamicObjectCollection("entryentity").size() >= entryMaxSize) {
                    bill = createBillHeader(map);
                    bills.add(bill);
                }
            }
            createBillEntry(bill, map, entryid);
            // Registered once the entry is built, so later rows with this key, in this batch or in
            // later ones, attach to it.
            entryKey2IdMap.put(allKey, entryid);
            entryid2MaterialIdMap.put(entryid, (Long) map.get("material"));
            entryid2CurrencyIdMap.put(entryid, (Long) map.get("currency"));

            if (map.get("adjustamt") instanceof BigDecimal) {
                CostAdjustDetailParams parms = new CostAdjustDetailParams(entryid, costElementId, costSubElementId, (BigDecimal) map.get("adjustamt"));
                detailParamsList.add(parms);
            } else {
                CostAdjustDetailParams parms = new CostAdjustDetailParams(entryid, costElementId, costSubElementId, BigDecimal.valueOf((Double) map.get("adjustamt")));
                detailParamsList.add(parms);
            }
        }
        // The flattened list holds only the bills made in this batch.
        List<DynamicObject> bills = new ArrayList<>(16);
        for (List<DynamicObject> billList : billHeaderKey2BillMap.values()) {
            for (DynamicObject dynamicObject : billList) {
                bills.add(dynamicObject);
            }
        }
        // Also when every row joined an entry of an earlier call: no bill is new, but the rows'
        // amounts are still added to those entries' details.
        if (!detailParamsList.isEmpty()) {
            DynamicObject[] infos = null;

            // Save, detail amounts and entry totals run in one transaction; any Throwable marks it
            // for rollback and is rethrown.
            try (TXHandle h = TX.required()) {
                try {
                    infos = (DynamicObject[]) SaveServiceHelper.save(bills.toArray(new DynamicObject[] {}));
                    // Reloaded so that infos holds the bills as stored, which
                    // CostElementHelper.insertCostElements and the result map below read.
                    infos = getLoadDynamicObject(infos);
                    List<Object[]> paramList = new ArrayList<>(detailParamsList.size());
                    for (CostAdjustDetailParams param : detailParamsList) {
                        // The array order matches the placeholders of the SQL in
                        // updateCostElement: amount, entry id, sub-element, element.
                        paramList.add(new Object[] {param.getAdjustAmt(), param.getEntryid(), param.getCostSubElementId(), param.getCostElementId()});
                    }
                    if(DiffSubelementsHelper.isEnableDiffSubParam()){
                        // Material and currency come from the per-entry maps, which also cover
                        // entries created in earlier batches.
                        DiffSubelementsHelper.insertCostElements4CostAdjust(paramList,entryid2MaterialIdMap,entryid2CurrencyIdMap);
                    }else {
                        CostElementHelper.insertCostElements(infos);
                        // Amounts are added, not set, so two rows on one entry and element with 10
                        // and 5 raise that detail by 15.
                        updateCostElement(paramList);
                    }
                    // Each touched entry id is passed once, and the entry's adjust amount is
                    // recomputed from its details.
                    updateBillEntryAdjustAmt(paramList);
                } catch (Throwable e) {
                    h.markRollback();
                    throw e;
                }
            }

            // Ids come only from this batch's saved bills; entries of earlier batches that
            // received amounts are not submitted again.
            Set<Long> ids = new HashSet<>(16);
            for (DynamicObject info : infos) {
                ids.add(info.getLong("id"));
            }

            OperateOption op = OperateOption.create();
            // The same option object serves both the submit and the audit below.
            op.setVariableValue("ishasright", "true");
            op.setVariableValue("ignoreValidation", "true");
            op.setVariableValue("insertsubentry", "false");
            OperationResult result = OperationServiceHelper.executeOperate("submit", "cal_costadjust_subentity", ids.toArray(), op);
            // A failed submit is only logged; the method still audits and still returns results.
            if (!result.isSuccess()) {
                List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
                StringBuilder errorMsg = new StringBuilder();
                if (!errors.isEmpty()) {
                    for (IOperateInfo error : errors) {
                        OperateInfo operror = (OperateInfo) error;
                        errorMsg.append(operror.getMessage());
                    }
                }
                errorMsg.append("\n");
                errorMsg.append(result.getMessage());
                logger.error("---------------------标准成本差异单提交失败-------------\n" + errorMsg);
            }
            // Audit runs whatever the submit outcome was, and its failure is also only logged.
            result = OperationServiceHelper.executeOperate("audit", "cal_costadjust_subentity", ids.toArray(), op);
            if (!result.isSuccess()) {
                List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
                StringBuilder errorMsg = new StringBuilder();
                if (!errors.isEmpty()) {
                    for (IOperateInfo error : errors) {
                        OperateInfo operror = (OperateInfo) error;
                        errorMsg.append(operror.getMessage());
                    }
                }
                errorMsg.append("\n");
                errorMsg.append(result.getMessage());
                logger.error("---------------------标准成本差异单审核失败-------------\n" + errorMsg);
            }

            Map<String, Map<String, Object>> resultMap = new HashMap<>(16);
            for (DynamicObject info : infos) {
                Long id = info.getLong("id");
                String billNo = info.getString("billno");
                String difftype = info.getString("difftype");
                String createType = info.getString("createtype");
                // One map per bill is shared by the keys of all its entries.
                Map<String, Object> map = new HashMap<>(4);
                map.put("id", id);
                map.put("billno", billNo);
                DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
                for (DynamicObject row : entrys) {
                    Long srcbillid = row.getLong("srcbillid");
                    // The key is source bill id plus diff type, with create type appended for
                    // ACT_COST; entries with the same source bill write the same key, each time
                    // with this bill's map.
                    String key = srcbillid + "_" + difftype;
                    if (CostAdjustBillDiffTypeEnum.ACT_COST.getValue().equals(difftype)) {
                        key += "_" + createType;
                    }
                    resultMap.put(key, map);
                }
            }
            return resultMap;
        }
        // Reached only when no detail was recorded, which cannot happen for non-empty params since
        // every row adds one.
        return null;
    }

    private void updateCostElement(List<Object[]> paramList) {
        // Increments existing detail rows; a parameter set with no matching entry, sub-element and
        // element leaves the table unchanged.
        String updateSql = "update t_cal_costadjust_detail set fadjustamt = fadjustamt+? where fentryid = ? and fcostsubelementid = ? and fcostelementid = ?";
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateSql, paramList);
    }

    private void updateBillEntryAdjustAmt(List<Object[]> paramList) {
        Set<Long> entryIds = new HashSet<>(16);
        for (Object[] params : paramList) {
            // Index 1 holds the entry id, following the array order built in
            // buildCostAdjustBillBatch.
            entryIds.add((Long) params[1]);
        }
        // Skipped when there are no ids, so the helper is never called with an empty array.
        if(!entryIds.isEmpty()) {
            CostElementHelper.calCostAdjustCost(entryIds.toArray(new Long[]{}));
        }
    }

    private void createBillEntry(DynamicObject bill, Map<String, Object> map, long entryId) {
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("entryentity");
        int size = entry.size();
        DynamicObject entryRow = entry.addNew();
        for (String field : entryFields) {
            entryRow.set(field, map.get(field));
        }

        entryRow.set("id", entryId);
        // Sequence is 1-based: a bill's first entry gets 1.
        entryRow.set("seq", size + 1);
        // Set after the field loop, so it replaces the invbilltype copied from the row with the
        // row's billtype.
        entryRow.set("invbilltype", map.get("billtype"));

        // Extension fields are copied by the same name from the row map.
        for (String exField : exFields) {
            entryRow.set(exField, map.get(exField));
        }
    }

    private DynamicObject createBillHeader(Map<String, Object> map) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cal_costadjust_subentity");
        for (String field : headerFields) {
            bill.set(field, map.get(field));
        }
        // A missing difftype defaults to "A"; the field loop has already copied the null.
        if (map.get("difftype") == null) {
            bill.set("difftype", "A");
        }
        bill.set("billstatus", 'A');
        bill.set("remark", ResManager.loadKDString("成本领域生成转出单", "CalStandardCostDiffBillServiceHelper_1", "fi-cal-mservice"));

        // Creator and modifier are the current user, and both times share one timestamp.
        String userId = RequestContext.get().getUserId();
        Date date = TimeServiceHelper.now();
        bill.set("creator", userId);
        bill.set("createtime", date);
        bill.set("modifier", userId);
        bill.set("modifytime", date);

        // The bill number is "CBTZ" plus an id drawn from the t_cal_costadjustbill sequence; the
        // bill's own primary key is not set here.
        long costAdjustId = DBServiceHelper.genLongIds("t_cal_costadjustbill", 1)[0];
        String billno = "CBTZ" + costAdjustId;
        bill.set("billno", billno);
        return bill;
    }

    private int getEntryMaxSize(Long calorg) {
        Integer size = calorg2MaxSizeMap.get(calorg);
        // When calorg2MaxSizeMap has no value for the org, the value is loaded from the cached app
        // parameter for that org in the accounting view.
        if (size == null) {
            AppParam appParam = new AppParam("/KIUHEXROK3D", calorg);
            appParam.setViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
            size = (Integer) SystemParamServiceHelper.loadAppParameterFromCache(appParam, "maxnumberentries");
        }
        return size;
    }


    private String getEntryKey(Map<String, Object> map) {
        StringBuilder sBuilder = new StringBuilder();
        for (String field : entryFields) {
            // Values are joined in entryFields order with '_' after each, so a null shows as
            // "null" and rows that differ in any entry field get different keys.
            sBuilder.append(map.get(field));
            sBuilder.append('_');
        }
        return sBuilder.toString();
    }

    private String getHeaderKey(Map<String, Object> map) {
        StringBuilder sBuilder = new StringBuilder();
        for (String field : headerFields) {
            sBuilder.append(map.get(field));
            sBuilder.append('_');
        }
        // Beyond the header fields, the source entity, source bill id and material are appended,
        // so a bill never mixes source bills or materials.
        sBuilder.append(map.get("srcbizentityobject"));
        sBuilder.append("_");
        sBuilder.append(map.get("srcbillid"));
        sBuilder.append("_");
        sBuilder.append(map.get("material"));
        return sBuilder.toString();
    }

    /**
     * 保存后按主键重新加载单据
     */
    private DynamicObject[] getLoadDynamicObject(DynamicObject[] infos) {
        // A set, so repeated primary keys are loaded only once.
        Set<Object> infoIds = new HashSet<>(32);
        for (DynamicObject object : infos) {
            infoIds.add(object.getPkValue());
        }
        MainEntityType costAdjustEntityType = MetadataServiceHelper.getDataEntityType("cal_costadjust_subentity");
        return BusinessDataServiceHelper.load(infoIds.toArray(), costAdjustEntityType);
    }
}
