/*
 * Turns a set of standard-cost difference parameter maps into cal_stdcostdiffbill documents, saves
 * them, submits and audits them, and returns the new bill id and number keyed by source bill id.
 * buildDiffBill groups the maps by their combined header and entry key and hands them to
 * buildDiffBillBatch in batches of up to 5000 keys, so maps that belong to one entry always reach
 * the same batch. Within a batch, maps with a new key get a new entry on the last bill for their
 * header key, and maps with a known key are merged into that entry. Merged maps also add a
 * sub-entry row. The instance fields hold the per-batch lookup maps, the preallocated entry ids
 * and their cursor, and each batch resets them first, so calls on one instance share this state.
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
import kd.bos.dataentity.serialization.SerializationUtils;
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
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.WriteLogHelper;
import kd.fi.cal.common.model.CostAdjustDetailParams;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;

/**
 * 标准成本差异单生成
 */
public class CalStandardCostDiffBillServiceHelper {

    private static final Log logger = LogFactory.getLog(CalStandardCostDiffBillServiceHelper.class);
    /**
     * Difference-type suffixes: each suffix x is read from input key "ddiff_x" and written to
     * entry field "diff_x" and sub-entry field "ddiff_x"; all 13 are summed into adjustment
     * amounts.
     */
    private static final String[] DIFFALLOC_CREATETYPE = new String[]{"g", "h", "k", "m", "p", "q", "r", "s", "t", "c", "w", "x", "y"};
    /**
     * 单据头字段唯一性对应单据
     */
    private Map<String , List<DynamicObject>> billHeaderKey2BillMap = new HashMap<>(16);
    /**
     * Combined header key plus entry key mapped to the entry row created for it in the current
     * batch; a later map with the same key is merged into this row instead of creating another.
     */
    private Map<String , DynamicObject> entryKey2EntryMap = new HashMap<>(16);
    /**
     * Entry ids preallocated for the current batch, one per input map; index points at the next
     * unused one.
     */
    private long[] entryIds = null;
    private int index = 0;
    /**
     * 单据头字段
     */
    private String [] headerFields = {"calorg","costaccount","billtype","biztype",
            "createtype","bizdate","bookdate","currency","cstype","billsrctype","isupdatecost",
            "custsupplier","adminorg","srcsys","period"};
    /**
     * 单据体字段
     */
    private String [] entryFields = {"material","storageorgunit","mversion","assist",
            "lot","baseunit","warehouse","location","invtype","invstatus",
            "ownertype","owner","project","invbillnum","inventryseq","invbillentryid",
            "invbilltype","invbillid","invbizentityobject","invbiztype","srcbillnum","srcentryseq",
            "srcbillid","srcbillentryid","srcbilltype","srcbizentityobject","tracknumber","configuredcode",
            "ecostcenter","noupdatecalfields","wbs","profitcenter","cprofitcenter"};
    /**
     * Copied onto each sub-entry row as field + "_id", so the map must carry the raw id values.
     */
    private String [] detailFields = {"costelement","costsubelement","sub_material","sub_currency"};
    /**
     * Consulted by getEntryMaxSize before it loads the maxnumberentries parameter for an
     * accounting org.
     */
    private Map<Long, Integer> calorg2MaxSizeMap = new HashMap<>(16);
    /**
     * Extension fields that sit on an entry of cal_stdcostdiffbill; filled at the start of each
     * batch, never cleared, and copied from the map onto every new entry.
     */
    private Set<String> exFields = new HashSet<>(16);

    /**
     * Returns null for null or empty input. Partitioning is by distinct key, not by map, so a
     * batch of 5000 keys may hold more than 5000 maps; for example 12000 distinct keys give three
     * batches of 5000, 5000 and 2000 keys.
     */
    protected Map<String, Map<String, Object>> buildDiffBill(Set<Map<String, Object>> params) throws KDBizException {
        logger.info("CalStandardCostDiffBillServiceHelper 成本传入参数：" + params);
        if ( params == null || params.isEmpty() ) {
            return null;
        }
        Map<String, Map<String, Object>> resultMap = new HashMap<>(16);

        // Keys here are built from the raw dates, before buildDiffBillBatch truncates them to the
        // start of the day.
        Map<String, List<Map<String, Object>>> allKeyParamsListMap = new HashMap<>(16);
        for ( Map<String, Object> map : params ) {
            String headerKey = getHeaderKey(map);
            String entryKey = getEntryKey(map);
            String allKey = headerKey + entryKey;
            List<Map<String, Object>> tmpParams = allKeyParamsListMap.computeIfAbsent(allKey, k -> new ArrayList<>(16));
            tmpParams.add(map);
        }

        // Only the keys are partitioned, so every map under one key stays in one batch and can be
        // merged into a single entry.
        List<List<String>> allKeyList = Lists.partition(new ArrayList<>(allKeyParamsListMap.keySet()), 5000);
        allKeyList.forEach(tmpList -> {
            Set<Map<String, Object>> curParams = new HashSet<>(16);
            for ( String tmpAllKey : tmpList ) {
                List<Map<String, Object>> tmpParams = allKeyParamsListMap.get(tmpAllKey);
                curParams.addAll(tmpParams);
            }
            Map<String, Map<String, Object>> tmpMap = buildDiffBillBatch(curParams);
            // Results are keyed by source bill id, so a later batch overwrites an earlier one with
            // the same source bill id.
            resultMap.putAll(tmpMap);
        });
        return resultMap;

    }

    /**
     * Builds, saves, submits and audits the bills for one batch and returns source bill id to {id,
     * billno}, or null when the input is empty or no bill was built. Submit and audit failures are
     * logged, not thrown.
     */
    protected Map<String, Map<String, Object>> buildDiffBillBatch(Set<Map<String, Object>> params) throws KDBizException {
        logger.info("CalStandardCostDiffBillServiceHelper 成本传入参数：" + params);
        if ( params == null || params.isEmpty() ) {
            return null;
        }

        // Only extension fields that exist on cal_stdcostdiffbill and belong to an entry, not to
        // the header, are kept.
        Set<String> exAllFields = CommonSettingHelper.getExFieldSet();
        //扩展字段区分字段
        MainEntityType costAdjustEntityType = MetadataServiceHelper.getDataEntityType("cal_stdcostdiffbill");
        for ( String exField : exAllFields ) {
            IDataEntityProperty costadjustField = costAdjustEntityType.findProperty(exField);
            if ( costadjustField == null ) {
                continue;
            }
            if ( costadjustField.getParent() instanceof EntryType ) {
                exFields.add(exField);
            }
        }
        // Cache of the costing-by-element flag per cost account, so ParamsHelper is asked only
        // once per account in the batch.
        Map<Long, Boolean> calByCostElementMap = new HashMap<>(16);
        Long[] materialDefaultElements = CostElementHelper.getDefaultMaterialElements();//获取要素和子要素 0：子要素ID，1：要素ID
        List<CostAdjustDetailParams> detailParamsList = new ArrayList<>(params.size());
        // One id per input map is enough even if no map is merged; ids left unused by merged maps
        // are simply skipped.
        entryIds = DBServiceHelper.genLongIds("cal_stdcostdiffbill", params.size());
        //每批单独生成单据，重置上一批的状态
        index = 0;
        billHeaderKey2BillMap.clear();
        entryKey2EntryMap.clear();

        // Used only when the dates arrive as strings; the parse pattern is "yyyy-MM-dd HH:mm:ss".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for ( Map<String, Object> map : params ) {
            WriteLogHelper.writeInfoLog(logger,"CalStandardCostDiffBillServiceHelper map：" + map);
            // bookdate is assumed to be the same type as bizdate. Both are truncated to the start
            // of the day, and a string that fails to parse ends the batch with a KDBizException.
            if ( map.get("bizdate") instanceof Date ) {
                map.put("bizdate", DateUtils.getDayStartTime((Date) map.get("bizdate")));
                map.put("bookdate", DateUtils.getDayStartTime((Date) map.get("bookdate")));
            } else {
                try {
                    map.put("bizdate", DateUtils.getDayStartTime(sdf.parse((String) map.get("bizdate"))));
                    map.put("bookdate", DateUtils.getDayStartTime(sdf.parse((String) map.get("bookdate"))));
                } catch ( ParseException e ) {
                    logger.error("CalStandardCostDiffBillServiceHelper buildDiffBill", e);
                    throw new KDBizException(e.getMessage());
                }
            }
            //分单据头字段控制成不同的分录，分录再控制一个单据上的个数
            //高级过滤（分录key） 单据头+分录头+物料唯一 重复
            String headerKey = getHeaderKey(map);
            String entryKey = getEntryKey(map);
            String allKey = headerKey + entryKey;
            //取子要素和要素id，非要素控制
            Object costElementId = map.get("costelement");
            Object costSubElementId = map.get("costsubelement");
            // The cost account must be a Long, or the cast fails.
            Long costAccountId = (Long) map.get("costaccount");
            if ( !calByCostElementMap.containsKey(costAccountId) ) {
                Boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(costAccountId);
                calByCostElementMap.put(costAccountId, calByCostElement);
            }
            boolean isCalByCostElement = calByCostElementMap.get(costAccountId);
            //非要素控制，取无子要素
            if ( !isCalByCostElement ) {
                costSubElementId = materialDefaultElements[0];
                costElementId = materialDefaultElements[1];
            }


            DynamicObject entry = entryKey2EntryMap.get(allKey);

            // A known key whose entry already has an id means this map is merged into that entry
            // rather than given a new one.
            if ( entry != null && entry.getLong("id") != 0L ) {
                // The detail parameters point at the existing entry's id, so the audit step can
                // match them to that entry.
                CostAdjustDetailParams parms =
                        new CostAdjustDetailParams(entry.getLong("id"),
                                costElementId, costSubElementId,
                                getBigDecimalVal(map, "adjustamt"),
                                getBigDecimalVal(map, "ddiff_g"),
                                getBigDecimalVal(map, "ddiff_h"),
                                getBigDecimalVal(map, "ddiff_k"),
                                getBigDecimalVal(map, "ddiff_p"),
                                getBigDecimalVal(map, "ddiff_q"),
                                getBigDecimalVal(map, "ddiff_r"),
                                getBigDecimalVal(map, "ddiff_m"),
                                getBigDecimalVal(map, "ddiff_s"),
                                getBigDecimalVal(map, "ddiff_t"),
                                getBigDecimalVal(map, "ddiff_c"),
                                getBigDecimalVal(map, "ddiff_x"),
                                getBigDecimalVal(map, "ddiff_w"),
                                getBigDecimalVal(map, "ddiff_y"));
                detailParamsList.add(parms);
                // The entry's adjustamt grows by the sum of this map's ddiff values, not by the
                // map's own adjustamt. For example, entry adjustamt 10 plus ddiff_g 3 and ddiff_h
                // 2 gives 15, with diff_g raised by 3 and diff_h by 2.
                BigDecimal currAdjustAmt = entry.getBigDecimal("adjustamt");
                BigDecimal entryAdjustAmt = currAdjustAmt == null ? BigDecimal.ZERO : currAdjustAmt;
                for ( String diffType : DIFFALLOC_CREATETYPE ) {
                    entry.set("diff_" + diffType, entry.getBigDecimal("diff_" + diffType).add(getBigDecimalVal(map, "ddiff_" + diffType)));
                    entryAdjustAmt = entryAdjustAmt.add(getBigDecimalVal(map, "ddiff_" + diffType));
                }
                entry.set("adjustamt", entryAdjustAmt);
                // Each merged map adds its own sub-entry row, so an entry holds one sub-row per
                // contributing map.
                addDetail(entry, map);
                continue;
            }

            // Maximum entries per bill for this accounting org; it decides when a header key needs
            // another bill.
            int entryMaxSize = getEntryMaxSize((Long) map.get("calorg"));
            List<DynamicObject> bills = billHeaderKey2BillMap.get(headerKey);
            // Consumes one preallocated id for the new entry.
            Long entryid = entryIds[index++];
            DynamicObject bill = null;
            // First map for a header key opens a bill. Later maps reuse the last bill for that key
            // until it is full. For example, with a maximum of 2, three maps with one header key
            // and different entry keys give bill A with two entries and bill B with one.
            if ( bills == null ) {
                bills = new ArrayList<>(16);
                billHeaderKey2BillMap.put(headerKey, bills);
                bill = createBillHeader(map);
                bills.add(bill);
            } else {
                bill = bills.get(bills.size() - 1);
                if ( bill.getDynamicObjectCollection("entryentity").size() >= entryMaxSize ) {
                    bill = createBillHeader(map);
                    bills.add(bill);
                }
            }
            entry = createBillEntry(bill, map, entryid);
            // Registering the entry lets later maps with the same key merge into it.
            entryKey2EntryMap.put(allKey, entry);

            CostAdjustDetailParams parms =
                    new CostAdjustDetailParams(entryid, costElementId, costSubElementId,
                            getBigDecimalVal(map, "adjustamt"),
                            getBigDecimalVal(map, "ddiff_g"),
                            getBigDecimalVal(map, "ddiff_h"),
                            getBigDecimalVal(map, "ddiff_k"),
                            getBigDecimalVal(map, "ddiff_p"),
                            getBigDecimalVal(map, "ddiff_q"),
                            getBigDecimalVal(map, "ddiff_r"),
                            getBigDecimalVal(map, "ddiff_m"),
                            getBigDecimalVal(map, "ddiff_s"),
                            getBigDecimalVal(map, "ddiff_t"),
                            getBigDecimalVal(map, "ddiff_c"),
                            getBigDecimalVal(map, "ddiff_x"),
                            getBigDecimalVal(map, "ddiff_w"),
                            getBigDecimalVal(map, "ddiff_y"));
            detailParamsList.add(parms);
            addDetail(entry, map);
        }

        // Flattens all bills of all header keys into one list for a single save.
        List<DynamicObject> bills = new ArrayList<>(16);
        for ( List<DynamicObject> billList : billHeaderKey2BillMap.values() ) {
            for(DynamicObject dynamicObject : billList){
                bills.add(dynamicObject);
            }
        }

        if ( !bills.isEmpty() ) {
            DynamicObject[] infos;
            // The save runs in a required transaction scope that the try block opens and closes;
            // submit and audit run after that scope.
            try (TXHandle h = TX.required()){
                infos = (DynamicObject[]) SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
            }

            // Bills are split by isupdatecost, and each group is submitted and audited as a
            // separate operation call.
            Set<Long> ids = new HashSet<>(16);
            Set<Long> noUpdateCostIds = new HashSet<>(16);
            for ( DynamicObject info : infos ) {
                boolean isUpdateCost = info.getBoolean("isupdatecost");
                if ( isUpdateCost ) {
                    ids.add(info.getLong("id"));
                }else {
                    noUpdateCostIds.add(info.getLong("id"));
                }
            }
            List<Set<Long>> listIds = new ArrayList<>(16);
            listIds.add(ids);
            listIds.add(noUpdateCostIds);
            OperateOption op = OperateOption.create();
            // These variables are passed to both the submit and the audit operation.
            op.setVariableValue("ishasright", "true");
            op.setVariableValue("ignoreValidation", "true");
            // A failed submit is only logged with all error and validation messages; processing
            // goes on to the audit.
            for (Set<Long> listId:listIds) {
                OperationResult result = OperationServiceHelper.executeOperate("submit",
                        "cal_stdcostdiffbill",
                        listId.toArray(),
                        op);

                if ( !result.isSuccess() ) {
                    List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
                    StringBuilder errorMsg = new StringBuilder();
                    if (!errors.isEmpty()) {for (IOperateInfo error : errors) {OperateInfo operror = (OperateInfo) error;errorMsg.append(operror.getMessage());}}
                    errorMsg.append("\n");
                    errorMsg.append(result.getMessage());
                    logger.error("---------------------标准成本差异单提交失败-------------\n" + errorMsg);
                }
            }

            //把所有单据的分录ID 和  子分录存储进来
            String detailParams = SerializationUtils.toJsonString(detailParamsList);

            op.setVariableValue("CostAdjustDetailParms", detailParams);
            // Audit failures are likewise only logged, and the result map is still built from the
            // saved bills.
            for (Set<Long> listId:listIds) {
                OperationResult result = OperationServiceHelper.executeOperate("audit",
                        "cal_stdcostdiffbill",
                        listId.toArray(),
                        op);

                if ( !result.isSuccess() ) {

                    List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
                    StringBuilder errorMsg = new StringBuilder();
                    if (!errors.isEmpty()) {for (IOperateInfo error : errors) {OperateInfo operror = (OperateInfo) error;errorMsg.append(operror.getMessage());}}
                    errorMsg.append("\n");
                    errorMsg.append(result.getMessage());
                    logger.error("---------------------标准成本差异单审核失败-------------\n" + errorMsg);
                }
            }

            // Every entry of a bill shares one srcbillid, because srcbillid is part of the header
            // key. Several bills can still share a srcbillid, differing by material or header
            // fields, and then the last bill iterated wins.
            Map<String, Map<String, Object>> resultMap = new HashMap<>(16);
            for ( DynamicObject info : infos ) {
                Long id = info.getLong("id");
                String billNo = info.getString("billno");
                Map<String, Object> map = new HashMap<>(4);
                map.put("id",id);
                map.put("billno",billNo);
                DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
                for(DynamicObject row : entrys){
                    Long srcbillid = row.getLong("srcbillid");
                    String key = (srcbillid + "");
                    resultMap.put(key , map);
                }
            }

            return resultMap;
        }
        // Reached only when the batch produced no bill.
        return null;
    }

    /**
     * Each parameter array must hold, in order, the amount to add, the entry id, the sub-element
     * id and the element id; matching detail rows get the amount added to fadjustamt.
     */
    private void updateCostElement(List<Object[]> paramList) {
        String updateSql = "update t_cal_costadjust_detail set fadjustamt = fadjustamt+? where fentryid = ? and fcostsubelementid = ? and fcostelementid = ?";
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateSql, paramList);
    }

    /**
     * 更新分录扩展差异金额
     */
    private void updateBillEntryAdjustAmt(List<Object[]> paramList) {
        // Collects the distinct entry ids, always taken from index 1 of each parameter array as a
        // Long, and recalculates them in one call; nothing is done for an empty list.
        Set<Long> entryIds = new HashSet<>(16);
        for ( Object[] params : paramList ) {
            entryIds.add((Long) params[1]);
        }
        if ( !entryIds.isEmpty() ) {
            CostElementHelper.calCostAdjustCost(entryIds.toArray(new Long[0]));
        }
    }

    /**
     * Copies the entry fields from the map, then sets the preallocated id and a 1-based seq.
     * invbilltype is overwritten with the header billtype, whatever the map held. adjustamt is the
     * sum of the ddiff values: ddiff_g 4 and ddiff_k 1 give 5, ignoring the map's own adjustamt.
     */
    private DynamicObject createBillEntry(DynamicObject bill, Map<String, Object> map, long entryId) {
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("entryentity");
        int size = entry.size();
        DynamicObject entryRow = entry.addNew();
        for ( String field : entryFields ) {
            entryRow.set(field, map.get(field));
        }
        entryRow.set("id", entryId);
        entryRow.set("seq", size + 1);
        entryRow.set("invbilltype", map.get("billtype"));
        //扩展字段赋值
        for ( String exField : exFields ) {
            entryRow.set(exField, map.get(exField));
        }
        BigDecimal entryAdjustAmt = BigDecimal.ZERO;
        //金额字段赋值
        for ( String diffType : DIFFALLOC_CREATETYPE ) {
            entryRow.set("diff_" + diffType, getBigDecimalVal(map, "ddiff_" + diffType));
            entryAdjustAmt = entryAdjustAmt.add(getBigDecimalVal(map, "ddiff_" + diffType));
        }
        entryRow.set("adjustamt", entryAdjustAmt);
        return entryRow;
    }

    /**
     * 创建标准成本调差单单据头信息并赋值
     */
    private DynamicObject createBillHeader(Map<String, Object> map) {
        // Sets status 'A', the fixed remark and the current user and time as creator and modifier.
        // Each call draws one new id from the t_cal_costadjustbill sequence to build the bill
        // number.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cal_stdcostdiffbill");
        for ( String field : headerFields ) {
            bill.set(field, map.get(field));
        }
        bill.set("billstatus", 'A');
        bill.set("remark", ResManager.loadKDString("成本领域生成转出单", "CalStandardCostDiffBillServiceHelper_1", "fi-cal-mservice"));
        String userId = RequestContext.get().getUserId();
        Date date = TimeServiceHelper.now();
        bill.set("creator", userId);
        bill.set("createtime", date);
        bill.set("modifier", userId);
        bill.set("modifytime", date);
        long costAdjustId = DBServiceHelper.genLongIds("t_cal_costadjustbill", 1)[0];
        String billno = "CBTZ" + costAdjustId;
        bill.set("billno", billno);
        return bill;
    }

    /**
     * Loads maxnumberentries from the application parameter for the org in the accounting view.
     * The value is cast to Integer, so the parameter must hold an integer.
     */
    private int getEntryMaxSize(Long calorg) {
        Integer size = calorg2MaxSizeMap.get(calorg);
        if ( size == null ) {
            AppParam appParam = new AppParam("/KIUHEXROK3D", calorg);
            appParam.setViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
            size = (Integer) SystemParamServiceHelper.loadAppParameterFromCache(appParam, "maxnumberentries");
        }
        return size;
    }

    /**
     * Joins the entry field values with '_', each followed by '_'; a null value appears as "null",
     * so maps lacking a field still get a stable key.
     */
    private String getEntryKey(Map<String, Object> map) {
        StringBuilder sBuilder = new StringBuilder();
        for ( String field : entryFields ) {
            sBuilder.append(map.get(field));
            sBuilder.append('_');
        }
        return sBuilder.toString();
    }

    /**
     * Besides the header fields, srcbizentityobject, srcbillid and material are appended, so one
     * bill never mixes source bills or materials.
     */
    private String getHeaderKey(Map<String, Object> map) {
        StringBuilder sBuilder = new StringBuilder();
        for ( String field : headerFields ) {
            sBuilder.append(map.get(field));
            sBuilder.append('_');
        }
        sBuilder.append(map.get("srcbizentityobject"));
        sBuilder.append("_");
        sBuilder.append(map.get("srcbillid"));
        sBuilder.append("_");
        sBuilder.append(map.get("material"));
        return sBuilder.toString();
    }

    /**
     * Reloads the given objects by primary key as cal_costadjust_subentity data.
     */
    private DynamicObject[] getLoadDynamicObject(DynamicObject[] infos) {
        Set<Object> infoIds = new HashSet<>(32);
        for ( DynamicObject object : infos ) {
            infoIds.add(object.getPkValue());
        }
        MainEntityType costAdjustEntityType = MetadataServiceHelper.getDataEntityType("cal_costadjust_subentity");

        return BusinessDataServiceHelper.load(infoIds.toArray(), costAdjustEntityType);
    }

    /**
     * Only BigDecimal and Double values are read; null and any other type, such as Integer or
     * Long, count as zero. A Double goes through BigDecimal.valueOf, so 0.1 becomes 0.1 rather
     * than its binary expansion.
     */
    private BigDecimal getBigDecimalVal(Map<String, Object> valuesMap, String key) {
        Object val = valuesMap.get(key);
        if ( val == null ) {
            return BigDecimal.ZERO;
        } else if ( val instanceof BigDecimal ) {
            return (BigDecimal) val;
        } else if ( val instanceof Double ) {
            return BigDecimal.valueOf((Double) val);
        } else {
            return BigDecimal.ZERO;
        }
    }

    /**
     * 设置标准成本调差单子分录信息
     */
    private void setDetailParamAmt(DynamicObject detail, Map<String, Object> valuesMap) {
        // sub_adjustamt is the sum of the sub-row's ddiff values, for example ddiff_g 2 and
        // ddiff_y -0.5 give 1.5.
        BigDecimal totalAdjAmt = BigDecimal.ZERO;
        for ( String diffType : DIFFALLOC_CREATETYPE ) {
            BigDecimal currAmt = getBigDecimalVal(valuesMap, "ddiff_" + diffType);
            detail.set("ddiff_" + diffType, currAmt);
            totalAdjAmt = totalAdjAmt.add(currAmt);
        }
        detail.set("sub_adjustamt", totalAdjAmt);
    }

    /**
     * 标准成本调差单子分录信息
     */
    private void addDetail(DynamicObject entry, Map<String, Object> valuesMap) {
        // A null entry is ignored, and no sub-row is added.
        if ( entry == null ) {
            return;
        }
        DynamicObjectCollection details = entry.getDynamicObjectCollection("subentryentity");
        int size = details.size();
        DynamicObject detailRow = details.addNew();
        for ( String field : detailFields ) {
            detailRow.set(field + "_id",valuesMap.get(field));
        }
        // seq is 1-based within the entry's sub-entry collection.
        detailRow.set("seq", size + 1);
        //为子分录金额赋值
        setDetailParamAmt(detailRow, valuesMap);
    }
}
