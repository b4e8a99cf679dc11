/*
 * Writes general-ledger voucher results back onto costing documents: cost records
 * (t_cal_calcostrecord), cost adjustment bills, group difference bills and standard cost
 * difference bills, and checks whether cost-record vouchers may be deleted. Every write-back takes
 * an operation code ("1" generate, "2" delete, anything else refresh the voucher number) with a
 * map of voucher id to document ids, and issues batched SQL updates, mostly each batch in a
 * transaction opened with TX.requiresNew. For cost records it also keeps three side structures in
 * step: link rows in cal_voucher, tracker rows in ai_daptracker, and the fisvoucher flag on the
 * ancestor record of split-created records. The instance field batchNum, read once when the object
 * is built, sets the chunk size for several of these loops.
 */
package kd.fi.cal.mservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.helper.DomainBalHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.DischargeTypeEnum;
import kd.fi.cal.common.helper.CalBizMetricsHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.DeleteVoucherValidHelper;
import kd.fi.cal.common.helper.PeriodVoucherValidHelper;
import kd.fi.cal.common.model.CalBatchDelCRVoucherInfo;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.mservice.api.VoucherWriteBackService;

/**
 * 凭证回写
 */
public class VoucherWriteBackServiceImpl implements VoucherWriteBackService {

    private static final Log logger = LogFactory.getLog(VoucherWriteBackServiceImpl.class);

    /**
     * Chunk-size threshold shared by updateDeleteVouchers and the delete branches of the
     * adjustment and standard-diff write-backs; each of those loops flushes once a chunk holds
     * more than batchNum entries, so with 1000 a chunk is written at 1001 rows.
     * doBatchCostRecordWriteBack reads its own copy per call instead.
     */
    private int batchNum = CalDbParamServiceHelper.getInteger(CalDbParamConstant.COMMON_SPLITBATCHNUM);

    /**
     * Single-voucher form of batchCostRecordWriteBack: the one voucher id is mapped to its cost
     * record ids and to its number, and the batch method does the work inside its own new
     * transaction.
     */
    @Override
    public void costRecordWriteBack(String VoucherOperationValue, Set<Long> ids, long voucherid, String voucherNumber){
        Map<Long, Set<Long>> voucherBillMap = new HashMap<>(8);
        voucherBillMap.put(voucherid, ids);
        Map<Long, String> voucherNumMap = new HashMap<>(8);
        voucherNumMap.put(voucherid, voucherNumber);
        batchCostRecordWriteBack(VoucherOperationValue, voucherBillMap, voucherNumMap);
    }

    /**
     * Same single-voucher wrapping as costRecordWriteBack, but voucherType is handed down as the
     * fallback type, which doBatchCostRecordWriteBack uses only on delete when no cal_voucher link
     * row gives a type.
     */
    public void repairCostRecordWriteBack(String VoucherOperationValue, Set<Long> ids, long voucherid, String voucherNumber, String voucherType){
        Map<Long, Set<Long>> voucherBillMap = new HashMap<>(8);
        voucherBillMap.put(voucherid, ids);
        Map<Long, String> voucherNumMap = new HashMap<>(8);
        voucherNumMap.put(voucherid, voucherNumber);

        // Separate transaction from the caller's; a failure marks it for rollback, is logged under
        // the batch method's tag and propagates, while the per-batch transactions opened deeper
        // down are independent of it.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                doBatchCostRecordWriteBack(VoucherOperationValue, voucherBillMap, voucherNumMap, voucherType);
            } catch (Throwable t) {
                tx.markRollback();
                logger.error("VoucherWriteBackServiceImpl-batchCostRecordWriteBack", t);
                throw t;
            }
        }

    }

    /**
     * 凭证及单据回写
     * @param VoucherOperationValue 操作类型 1-生成凭证 2-删除凭证 其他-更新凭证号
     * @param voucherBillMap 凭证和单据对应关系
     * @param voucherNumMap 凭证和凭证号对应关系
     */
    @Override
    public void batchCostRecordWriteBack(String VoucherOperationValue, Map<Long, Set<Long>> voucherBillMap, Map<Long, String> voucherNumMap){
        // Runs the write-back in a new transaction. Any error marks it for rollback, is logged and
        // is rethrown. Batches written inside doBatchCostRecordWriteBack use transactions of
        // their own.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                doBatchCostRecordWriteBack(VoucherOperationValue, voucherBillMap, voucherNumMap, null);
            } catch (Throwable t) {
                tx.markRollback();
                logger.error("VoucherWriteBackServiceImpl-batchCostRecordWriteBack", t);
                throw t;
            }
        }

    }

    /**
     * Shared cost record write-back for all three operations. It loads the surviving cost records,
     * splits the call by cost account (and voucher type) and resolves one voucher type for each
     * call. It then writes in batches, and finally
     * refreshes balances and records metrics. If none of the requested cost records exists, it
     * returns without writing, updating balances or recording metrics.
     */
    private void doBatchCostRecordWriteBack(String VoucherOperationValue, Map<Long, Set<Long>> voucherBillMap, Map<Long, String> voucherNumMap, String repairVoucherType){
        // Start time feeds both the closing log line and recordVoucherMetrics, so on recursive
        // calls each group measures its own elapsed time.
        long startTime = System.currentTimeMillis();

        //key：凭证, 成本记录集合 map
        Map<Long, Set<DynamicObject>> voucherCostRecordsMap = new HashMap<>(voucherBillMap.size());
        // Holds every requested id for the existence query; after the query it is cleared and
        // refilled with only the ids that still exist, and that reduced set is what the
        // single-count log and balance refresh use.
        Set<Long> allBillIds = new HashSet<>(voucherBillMap.size());
        for (Set<Long> set : voucherBillMap.values()){
           allBillIds.addAll(set);
        }

        Map<Long, DynamicObject> costRecordMap = new HashMap<>(32);
        Set<Long> delVouchers = new HashSet<>(voucherBillMap.size());
        // One query for all vouchers of the call; costaccount and bizentityobject drive the
        // grouping and the per-entity write-back, dischargetype is copied into new link rows.
        DynamicObjectCollection allCostRecords = QueryServiceHelper.query("cal_costrecord", "id,bizbillid,vouchertype,bizentityobject,calorg,costaccount,dischargetype", new QFilter[]{
                new QFilter("id", QCP.in, allBillIds)});
        if(allCostRecords.isEmpty()){
            logger.info("costRecordWriteBack-对应的成本记录已不存在");
            return;
        }
        for (DynamicObject info : allCostRecords){
            costRecordMap.put(info.getLong("id"), info);
        }
        // From here on allBillIds means surviving ids only; requested ids whose records are gone
        // stay in voucherBillMap and are still used for link deletion on delete.
        allBillIds.clear();
        for (Map.Entry<Long, Set<Long>> entry : voucherBillMap.entrySet()){
            Long voucherId = entry.getKey();
            Set<Long> billIds = entry.getValue();
            // A voucher whose ids all vanished gets an empty set, not a missing key, so later
            // lookups by voucher id never return null within this call.
            Set<DynamicObject> billSet = new HashSet<>(billIds.size());
            for (Long id : billIds){
                DynamicObject billInfo = costRecordMap.get(id);
                if(billInfo != null){
                    billSet.add(billInfo);
                    allBillIds.add(id);
                }
            }
            voucherCostRecordsMap.put(voucherId, billSet);
        }

        //查某凭证下是否已经存在对应的成本记录和凭证关联信息
        String calVoucherType = "";
        // voucherTypeMap keeps one type per voucher (the last link row read wins) and is the basis
        // of the per-type grouping for delete and number update.
        Map<Long, String> voucherTypeMap = new HashMap<>(16);
        Set<String> hasVoucherSet = new HashSet<>(16);
        QFilter q = new QFilter("voucherid", QCP.in,voucherBillMap.keySet());

        // hasVoucherSet keys are "voucherId_costRecordId". calVoucherType keeps the type of the
        // last row read of a voucher that still has cost records; it serves every voucher of the
        // call, as the call is split below until its vouchers share one type.
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_voucher", "voucherid,vouchertype,id,costrecordid", new QFilter[]{q}, null)){
            for (Row row : dataSet){

                voucherTypeMap.put(row.getLong("voucherid"), row.getString("vouchertype"));
                // Every voucherid returned here was part of the filter, so the lookup in
                // voucherCostRecordsMap always finds a set; only vouchers with surviving records
                // can set calVoucherType.
                if(!voucherCostRecordsMap.get(row.getLong("voucherid")).isEmpty()){
                    calVoucherType = row.getString("vouchertype");
                }
                // Same "voucherId_costRecordId" key shape as getCalVouchers and addDapTracks
                // build, so lookups match only on exact long-to-string forms.
                String key = String.valueOf(row.getLong("voucherid")) + "_" + String.valueOf(row.getLong("costrecordid"));
                hasVoucherSet.add(key);
            }
        }

        // Vouchers of several cost accounts, or on delete and number update of several types,
        // are written back one group at a time, so each call has one cost account and one type.
        // A voucher without links takes calVoucherType; one whose cost records are all gone goes
        // with the first group, which removes its links and whose type it does not change.
        Map<String, Map<Long, Set<Long>>> groupBillMap = new HashMap<>(4);
        Map<Long, Set<Long>> goneBillMap = new HashMap<>(4);
        for (Map.Entry<Long, Set<Long>> entry : voucherBillMap.entrySet()){
            Set<DynamicObject> records = voucherCostRecordsMap.get(entry.getKey());
            // Example: a voucher whose first record has cost account 100 and link type B gets
            // "100@B" on delete or number update and "100" on generate; a voucher with no link
            // rows uses calVoucherType. The cost account comes from an arbitrary record of the
            // set, as HashSet order is unspecified.
            String groupKey = records.isEmpty() ? null : records.iterator().next().getLong("costaccount")
                    + ("1".equals(VoucherOperationValue) ? "" : "@" + voucherTypeMap.getOrDefault(entry.getKey(), calVoucherType));
            (groupKey == null ? goneBillMap : groupBillMap.computeIfAbsent(groupKey, k -> new HashMap<>(8))).put(entry.getKey(), entry.getValue());
        }
        // Each group is handled by a recursive call that re-reads records and links for its own
        // vouchers, so inside it only one group forms and recursion stops; e.g. vouchers of
        // accounts 10 and 20 plus one with no surviving records give two calls, the record-less
        // one riding along with whichever group the map yields first.
        if(groupBillMap.size() > 1){
            groupBillMap.values().iterator().next().putAll(goneBillMap);
            for (Map<Long, Set<Long>> billMap : groupBillMap.values()){
                doBatchCostRecordWriteBack(VoucherOperationValue, billMap, voucherNumMap, repairVoucherType);
            }
            return;
        }

        // Number update loads the GL vouchers too, so the link rows' period can follow a voucher
        // moved to another period; only the literal codes "1" and "3" load them, so other
        // number-update codes skip the period refresh.
        Map<Long, DynamicObject> voucherMap = new HashMap<>(voucherBillMap.size());
        //生成凭证和更新凭证号时加载总账凭证
        if("1".equals(VoucherOperationValue) || "3".equals(VoucherOperationValue)){
            DynamicObject[] vouchers = BusinessDataServiceHelper.load("gl_voucher", "id,billno,org,booktype,bizdate,bookeddate,createtime,vouchertype,period.periodyear,period.periodnumber,period", new QFilter("id", QCP.in, voucherBillMap.keySet()).toArray());
            for (DynamicObject voucher : vouchers){
                voucherMap.put(voucher.getLong("id"), voucher);
            }
        }

        // Defaults are the A (formal voucher) columns; they stay in force for any voucher type
        // other than B to E, so an unexpected type writes into the A columns.
        String isvoucherCol = "fisfivoucher";
        String vouchernumCol = "ffivouchernum";
        String voucherIdCol = "ffivoucherid";
        String voucherType = "";

        // The cost account of the first record is used for every sales-outbound child update in
        // this call, whose vouchers are all of that account.
        DynamicObject firstCostRecord = allCostRecords.get(0);
        // Safe to take the first record: after grouping, every voucher of this call shares one
        // cost account.
        Long costAccountId = firstCostRecord.getLong("costaccount");

        //凭证生成类型标志
        if("1".equals(VoucherOperationValue)){
            // 根据AI凭证追踪记录中的操作判断凭证类型
            QFilter aidapQfilter = new QFilter("voucherid", QCP.in, voucherBillMap.keySet());
            // The type for generate is not stored on the GL voucher; it is inferred from the
            // tracker rows the voucher engine left for cost records under these vouchers.
            aidapQfilter.and("billtype", QCP.equals, "cal_costrecord_subentity");
            QFilter[] openQFilters = {aidapQfilter};
            try(DataSet dataSet1 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ai_daptracker", "opr", openQFilters, null, 1)){
                for (Row row1 : dataSet1 ){
                    String opr = row1.getString("opr");
                    // Any row with a non-empty opr yields a type (unknown operations fall back to
                    // A), so the loop effectively stops at the first such row; rows with empty opr
                    // are skipped.
                    if (StringUtils.isEmpty(opr)) {continue;}
                    if("generatevoucher".equals(opr)||"previewvoucher".equals(opr)){
                        voucherType = "A";
                    }else if("generatetempvoucher".equals(opr)||"temppreviewvoucher".equals(opr)){
                        voucherType = "B";
                    }else if("generatedischargevoucher".equals(opr)||"revpreviewvoucher".equals(opr)){
                        voucherType = "C";
                    }else if("generatecarryovervoucher".equals(opr)||"carpreviewvoucher".equals(opr)){
                        voucherType = "D";
                    }else if("generatefeevoucher".equals(opr)||"feepreviewvoucher".equals(opr)){
                        voucherType = "E";
                    }else {
                        voucherType = "A";
                    }

                    if(!StringUtils.isEmpty(voucherType)){break;}
                }
            }
            logger.info("costRecordWriteBack-生成凭证-凭证类型为" + voucherType);

            // Reached only when no tracker row carried an operation; generate then fails inside
            // the outer transaction, which is rolled back by the caller wrapper.
            if(StringUtils.isEmpty(voucherType)){
                throw new KDBizException(ResManager.loadKDString("凭证类型为空无法生成凭证。", "VoucherWriteBackServiceImpl_3", "fi-cal-mservice"));
            }
        }else{
            // For delete and number update the type comes from the existing links; after grouping
            // these all agree, so one value covers the call.
            voucherType = calVoucherType;
            // 删除时取不到凭证类型则使用传入的凭证类型
            if (StringUtils.isBlank(voucherType) && "2".equals(VoucherOperationValue)){
                voucherType = repairVoucherType;
            }
        }
        // Only non-generate calls can get here with a blank type, e.g. number update for a voucher
        // whose links were never created; they then use the A columns.
        if(StringUtils.isBlank(voucherType)){
            voucherType = "A";
            logger.info("costRecordWriteBack-凭证类型为空，默认凭证类型为"+voucherType);
        }

        //暂估B 放行C 结转D 费用E
        if("A".equals(voucherType)){
            isvoucherCol = "fisfivoucher";
            vouchernumCol = "ffivouchernum";
            voucherIdCol = "ffivoucherid";
        }else if("B".equals(voucherType)){
            isvoucherCol = "fistempvoucher";
            vouchernumCol = "ftempvouchernum";
            voucherIdCol = "ftempvoucherid";
        }else if("C".equals(voucherType)){
            isvoucherCol = "fisdischargevoucher";
            vouchernumCol = "fdischargevouchernum";
            voucherIdCol = "fdischargevoucherid";
        }else if("D".equals(voucherType)){
            isvoucherCol = "fiscostcarryover";
            vouchernumCol = "fcarryovervouchernum";
            voucherIdCol = "fcarryovervoucherid";
        }else if("E".equals(voucherType)){
            isvoucherCol = "fisfeevoucher";
            vouchernumCol = "ffeevouchernum";
            voucherIdCol = "ffeevoucherid";
        }

        //日志显示凭证操作类型
        String voucherOperation = "";
        // Label used only in log lines; codes other than 1 and 2 are logged as their raw value.
        if("1".equals(VoucherOperationValue)){
            voucherOperation = ResManager.loadKDString("生成凭证", "VoucherWriteBackServiceImpl_1", "fi-cal-mservice");
        }else if("2".equals(VoucherOperationValue)){
            voucherOperation = ResManager.loadKDString("删除凭证", "VoucherWriteBackServiceImpl_2", "fi-cal-mservice");
        }else{
            voucherOperation = VoucherOperationValue;
        }

        // paramList holds SQL parameter rows whose shape depends on the operation: four values for
        // generate, two for number update, none for delete.
        List<Object[]> paramList = new ArrayList<>(voucherBillMap.size());
        List<Object[]> periodParamList = new ArrayList<>(16);
        Set<DynamicObject> calVouchers = new HashSet<>(allBillIds.size());

        int costRecordSize = allBillIds.size();
        // Precondition: voucherNumMap is non-empty; its first entry is used only for logging and
        // an empty map would make next() throw.
        Map.Entry<Long, String> firstVoucher = voucherNumMap.entrySet().iterator().next();
        logger.info("costRecordWriteBack-开始" + voucherOperation + "反写，第一张凭证id为" + firstVoucher.getKey() + "，凭证号为" + firstVoucher.getValue() + "，单量为" + costRecordSize + "条");
        Set<Long> logVouIds = new HashSet<>(16);//记录实际处理的凭证id

        // Keyed by business entity type, these two maps collect cost record ids and business bill
        // ids so updateDeleteVouchers can treat sales outbound children separately.
        Map<String, Set<Long>> bizEntityBillMap = new HashMap<>(16);
        Map<String, Set<Long>> bizEntityBizBillMap = new HashMap<>(16);
        Set<Long> allUpdateBillIds = new HashSet<>(16);
        // This local value governs only the flush check in the loop below and defaults to 1000
        // when the parameter is unset; updateDeleteVouchers and the other loops use the field
        // instead.
        Integer batchNum = CalDbParamServiceHelper.getInteger(CalDbParamConstant.COMMON_SPLITBATCHNUM);
        if(batchNum == null){
            batchNum = 1000;
        }
        for (Map.Entry<Long, Set<Long>> entry : voucherBillMap.entrySet()){
            Long voucherId = entry.getKey();
            Set<DynamicObject> costRecords = voucherCostRecordsMap.get(voucherId);
            // A voucher with no surviving records still matters on delete: its requested ids are
            // added so delCalVouchers removes its link rows, while nothing is written to cost
            // records for it.
            if(null == costRecords || costRecords.isEmpty()){
                if("2".equals(VoucherOperationValue)){
                    delVouchers.add(voucherId);
                    allUpdateBillIds.addAll(entry.getValue());
                }
                continue;
            }
            Set<Long> billIds = entry.getValue();
            String voucherNumber = voucherNumMap.get(voucherId);
            logVouIds.add(voucherId);
            if("1".equals(VoucherOperationValue)){
                DynamicObject voucher = voucherMap.get(voucherId);
                for (Long billId : billIds){
                    // Parameter order matches the generate SQL: flag '1', voucher number, voucher
                    // id, record id. Requested ids whose record is gone still get a row; their
                    // update simply matches nothing.
                    paramList.add(new Object[]{'1', voucher.get("billno"), voucher.getPkValue(), billId});
                }
                // Links are built only for surviving records not already linked, using links read
                // for all vouchers of this call; vouchersource "A" marks links made by this path.
                calVouchers.addAll(getCalVouchers(costRecords, hasVoucherSet, voucher,"A", voucherType));
            }else if("2".equals(VoucherOperationValue)){
                delVouchers.add(voucherId);
            }else{
                // One number row per requested id; when the GL voucher has a period, a second row
                // per id moves its link to that period.
                for (Long billId : billIds){
                    paramList.add(new Object[]{voucherNumber, billId});
                    DynamicObject glvoucher = voucherMap.get(voucherId);
                    if(glvoucher!= null){
                        DynamicObject period = glvoucher.getDynamicObject("period");
                        if(period!= null){
                            Long periodId = period.getLong("id");
                            Integer year = period.getInt("periodyear");
                            // fperiod takes the period number, as when the link was made.
                            periodParamList.add(new Object[]{period.getInt("periodnumber"), periodId, year, voucherId, billId});
                        }
                    }
                }
            }

            //按业务实体归集成本记录id和业务单据id
            for (DynamicObject info : costRecords){
                // Entity type and business bill id are grouped here so that sales outbound
                // vouchers of type A can also flag their split-created child records.
                String bizEntity = info.getString("bizentityobject");
                Long billId = info.getLong("id");
                Set<Long> idSet = bizEntityBillMap.get(bizEntity);
                Set<Long> bizBillIdSet = bizEntityBizBillMap.get(bizEntity);
                if(idSet == null){
                    idSet = new HashSet<>(16);
                    bizEntityBillMap.put(bizEntity, idSet);
                }
                if(bizBillIdSet == null){
                    bizBillIdSet = new HashSet<>(16);
                    bizEntityBizBillMap.put(bizEntity, bizBillIdSet);
                }
                idSet.add(billId);
                bizBillIdSet.add(info.getLong("bizbillid"));
            }
            // After each voucher the batch is checked: with a threshold of 1000, once paramList or
            // delVouchers exceeds it the batch is written. The check runs per voucher, so a batch
            // can overshoot by one voucher's records.
            allUpdateBillIds.addAll(billIds);
            //达到批量数时分批回写
            if(paramList.size() > batchNum || delVouchers.size() > batchNum) {
                // Each batch commits in its own transaction; collections are cleared only after
                // updateDeleteVouchers returns, so an exception leaves them filled and stops the
                // loop.
                try (TXHandle tx = TX.requiresNew()) {
                    updateDeleteVouchers(VoucherOperationValue, allUpdateBillIds, delVouchers, isvoucherCol, vouchernumCol,
                            voucherIdCol, voucherType, costAccountId, bizEntityBillMap, bizEntityBizBillMap, paramList, calVouchers, periodParamList);
                    allUpdateBillIds.clear();
                    delVouchers.clear();
                    bizEntityBillMap.clear();
                    bizEntityBizBillMap.clear();
                    paramList.clear();
                    periodParamList.clear();
                    calVouchers.clear();
                }
            }
        }
        //回写剩余数据
        try (TXHandle tx = TX.requiresNew()) {
            // Final flush for whatever the loop left; it runs even when every collection is empty,
            // since updateDeleteVouchers checks each step for emptiness.
            updateDeleteVouchers(VoucherOperationValue, allUpdateBillIds, delVouchers, isvoucherCol, vouchernumCol,
                    voucherIdCol, voucherType, costAccountId, bizEntityBillMap, bizEntityBizBillMap, paramList, calVouchers, periodParamList);
        }

        logger.info("costRecordWriteBack-凭证类型为" + voucherType + "，凭证id为==>{}" + logVouIds);
        // Domain balances are refreshed for generate and delete only, over surviving record ids;
        // number update does not change balances.
        if("1".equals(VoucherOperationValue)){
            boolean needUpdateDomainBal = new DomainBalHelper().needUpdateDomainBal();
            if(needUpdateDomainBal){
                new BalanceOpInvoker().invokeCostRecordUpdateBalOp(allBillIds, null);
            }
        }else if("2".equals(VoucherOperationValue)){
            //删除凭证时，更新余额
            boolean needUpdateDomainBal = new DomainBalHelper().needUpdateDomainBal();
            if(needUpdateDomainBal){
                new BalanceOpInvoker().invokeCostRecordUpdateBalOp(allBillIds, null);
            }
        }

        // The metric's count is logVouIds, i.e. vouchers that had at least one surviving record,
        // not the number of cost records.
        if("1".equals(VoucherOperationValue) || "2".equals(VoucherOperationValue)) {
            recordVoucherMetrics(VoucherOperationValue, voucherType, logVouIds.size(), startTime, "cal_costrecord_voucher");
        }

        // Written only at the end of the call that did not split; a splitting call returns earlier
        // and each sub-call logs its own end.
        logger.info("costRecordWriteBack-结束" + voucherOperation + "反写，第一张凭证id为" + firstVoucher.getKey() + "，单量为" + costRecordSize + "条，耗时：" + (System.currentTimeMillis() - startTime) + "ms");
    }

    /**
     * Writes one accumulated batch. Generate sets the type's flag/number/id columns, saves new
     * link rows, flags split children of sales outbound bills and marks ancestors' fisvoucher;
     * delete removes link rows, clears the type's columns and resets fisvoucher where no voucher
     * remains; any other code writes the number and optionally the link period. Callers clear the
     * collections afterwards.
     */
    private void updateDeleteVouchers(String VoucherOperationValue, Set<Long> allBillIds, Set<Long> delVouchers, String isvoucherCol, String vouchernumCol, String voucherIdCol, String voucherType, Long costAccountId, Map<String, Set<Long>> bizEntityBillMap, Map<String, Set<Long>> bizEntityBizBillMap, List<Object[]> paramList, Set<DynamicObject> calVouchers, List<Object[]> periodParamList) {
        if("1".equals(VoucherOperationValue)){
            if (!paramList.isEmpty()) {
                //更新成本记录的凭证标识、凭证号和凭证id
                String updateSql = "update t_cal_calcostrecord set " + isvoucherCol + " = ?," + vouchernumCol + "= ?," + voucherIdCol + " = ? where fid = ?";
                // Column names come from the type mapping, so one statement shape serves all five
                // voucher types.
                DB.executeBatch(DBRoute.of("cal"), updateSql, paramList);
            }
            if(!calVouchers.isEmpty()){
                // Saving the new cal_voucher links here keeps them in the same per-batch
                // transaction as the column update.
                SaveServiceHelper.save(calVouchers.toArray(new DynamicObject[0]));
            }
            //标识上游成本记录isvoucher=1
            if(!allBillIds.isEmpty()){
                // Each entity's ids are sorted before chunking, giving a stable update order
                // across batches.
                for (Map.Entry<String, Set<Long>> e : bizEntityBillMap.entrySet()){
                    String bizEntity = e.getKey();
                    Set<Long> bizBillIdSet = bizEntityBizBillMap.get(bizEntity);
                    List<Long> bizBillList = new ArrayList<>(bizBillIdSet);
                    Collections.sort(bizBillList);
                    List<Long> bizBillListTemp = new ArrayList<>(batchNum);
                    for (Long bizBillId : bizBillList){
                        //销售出库单拆分生成的子成本记录同步凭证标识
                        if("im_saloutbill".equals(bizEntity) && "A".equals(voucherType)){
                            // Only sales outbound bills under an A voucher collect ids; for other
                            // entities this loop adds nothing and the following flush is skipped.
                            bizBillListTemp.add(bizBillId);
                            // Chunks are sent at more than batchNum ids, then the remainder below;
                            // children are matched by business bill id and the shared cost
                            // account.
                            if(bizBillListTemp.size() > batchNum) {
                                writeChildVoucher4Salout(costAccountId, bizBillListTemp,true, "isfivoucher");
                                bizBillListTemp.clear();
                            }
                        }
                    }
                    if(!bizBillListTemp.isEmpty()) {
                        writeChildVoucher4Salout(costAccountId, bizBillListTemp,true, "isfivoucher");
                        bizBillListTemp.clear();
                    }
                    // Sorted cost record ids for this entity are processed in chunks of more than
                    // batchNum rows, with a remainder pass after the loop.
                    Set<Long> idSet = e.getValue();
                    List<Long> idList = new ArrayList<>(idSet);
                    Collections.sort(idList);
                    List<Object[]> idListParamTemp = new ArrayList<>(batchNum);
                    List<Long> billIdList = new ArrayList<>(batchNum);
                    for (Long id : idList) {
                        // Used only for type B: sets fisdischargevoucher to "0" on records whose
                        // discharge type is "B", so a new temporary voucher clears that record's
                        // discharge-voucher flag.
                        Object[] objects = new Object[]{"0", "B", id};
                        idListParamTemp.add(objects);
                        billIdList.add(id);
                        if (idListParamTemp.size() > batchNum) {
                            if("B".equals(voucherType)){
                                DB.executeBatch(DBRoute.of("cal"), "update t_cal_calcostrecord set fisdischargevoucher = ? " +
                                        "where fdischargetype = ? and fid = ? ", idListParamTemp);
                                //更新子单据成本记录 is标识
                                writeChildVoucher4Temp(billIdList, true, "istempvoucher");
                            }
                            // Runs for every voucher type, so any voucher turns on fisvoucher for
                            // the record itself or, for split records, its ancestor.
                            writeBackIsVoucherSelect(billIdList);
                            //清理
                            idListParamTemp.clear();
                            billIdList.clear();
                        }
                    }
                    if (!idListParamTemp.isEmpty()) {
                        if("B".equals(voucherType)) {
                            DB.executeBatch(DBRoute.of("cal"), "update t_cal_calcostrecord set fisdischargevoucher = ? " +
                                    "where fdischargetype = ? and fid = ? ", idListParamTemp);
                            //更新子单据成本记录 is标识
                            writeChildVoucher4Temp(billIdList, true, "istempvoucher");
                        }

                        writeBackIsVoucherSelect(billIdList);
                    }
                }
            }
        }else if("2".equals(VoucherOperationValue)){
            // Deletes links matching both a voucher id of this batch and a record id of this
            // batch, so links of the same voucher to other records are kept.
            if(!delVouchers.isEmpty()){
                //删除凭证关联
                delCalVouchers(delVouchers,allBillIds);
            }
            //清除成本记录凭证信息，必要时标识上游成本记录isvoucher=0
            if(!allBillIds.isEmpty()){
                // Note allBillIds here also holds ids of vanished records; bizEntityBillMap only
                // holds surviving ones, so the column clearing below touches surviving records
                // only.
                for (Map.Entry<String, Set<Long>> e : bizEntityBillMap.entrySet()){
                    String bizEntity = e.getKey();
                    Set<Long> bizBillIdSet = bizEntityBizBillMap.get(bizEntity);
                    List<Long> bizBillList = new ArrayList<>(bizBillIdSet);
                    Collections.sort(bizBillList);
                    List<Long> bizBillListTemp = new ArrayList<>(batchNum);

                    for (Long bizBillId : bizBillList){
                        if("im_saloutbill".equals(bizEntity) && "A".equals(voucherType)){
                            bizBillListTemp.add(bizBillId);
                            if(bizBillListTemp.size() > batchNum) {
                                writeChildVoucher4Salout(costAccountId, bizBillListTemp,false, "isfivoucher");
                                bizBillListTemp.clear();
                            }
                        }
                    }
                    if(!bizBillListTemp.isEmpty()) {
                        writeChildVoucher4Salout(costAccountId, bizBillListTemp,false, "isfivoucher");
                        bizBillListTemp.clear();
                    }
                    Set<Long> idSet = e.getValue();
                    List<Long> idList = new ArrayList<>(idSet);
                    Collections.sort(idList);
                    List<Object[]> idListParamTemp1 = new ArrayList<>(batchNum);
                    List<Object[]> idListParamTemp2 = new ArrayList<>(batchNum);
                    List<Long> billIdList = new ArrayList<>(batchNum);

                    // Clearing writes flag "0", a single space as number and 0 as voucher id, the
                    // same empty form the other delete paths use.
                    String updateSql = "update t_cal_calcostrecord set " + isvoucherCol + " = ?,"
                            + vouchernumCol + " = ?," + voucherIdCol + " = ? where fid = ? ";
                    for (Long id : idList) {
                        Object[] objects1 = new Object[]{"0", " ", 0, id};
                        // For type B: sets fisdischargevoucher back to "1" on records of discharge
                        // type "B" whose discharge voucher number is not the blank " ", i.e.
                        // records that still carry a discharge voucher once their temporary
                        // voucher is gone.
                        Object[] objects2 = new Object[]{"1", "B", " ", id};
                        idListParamTemp1.add(objects1);
                        idListParamTemp2.add(objects2);
                        billIdList.add(id);
                        // Both parameter lists grow in step, so checking the first one's size
                        // covers both.
                        if (idListParamTemp1.size() > batchNum) {
                            DB.executeBatch(DBRoute.of("cal"), updateSql, idListParamTemp1);
                            if("B".equals(voucherType)){
                                DB.executeBatch(DBRoute.of("cal"), "update t_cal_calcostrecord set fisdischargevoucher = ? " +
                                                "where fdischargetype = ? and fdischargevouchernum != ? and fid = ? ",
                                        idListParamTemp2);
                                //更新子单据成本记录 is标识
                                writeChildVoucher4Temp(billIdList, false, "istempvoucher");
                            }

                            // Runs after the type's columns are cleared, because the uncheck reads
                            // the current flags to decide whether any voucher remains on the
                            // ancestor or its splits.
                            writeBackIsVoucherUncheck(billIdList);
                            //清理
                            idListParamTemp1.clear();
                            idListParamTemp2.clear();
                            billIdList.clear();
                        }
                    }
                    // Remainder pass mirrors the in-loop flush: clear columns, adjust type B
                    // discharge flags and children, then recompute fisvoucher.
                    if (!idListParamTemp1.isEmpty()) {
                        DB.executeBatch(DBRoute.of("cal"), updateSql, idListParamTemp1);
                        if("B".equals(voucherType)) {
                            DB.executeBatch(DBRoute.of("cal"), "update t_cal_calcostrecord set fisdischargevoucher = ? " +
                                            "where fdischargetype = ? and fdischargevouchernum != ? and fid = ? ",
                                    idListParamTemp2);
                            //更新子单据成本记录 is标识
                            writeChildVoucher4Temp(billIdList, false, "istempvoucher");
                        }
                        writeBackIsVoucherUncheck(billIdList);
                    }
                }
            }
        }else{
            //反写凭证号
            if(!paramList.isEmpty()){
                // Only the number column changes; the flag and voucher id already set at generate
                // stay as they are.
                String updateSql = "update t_cal_calcostrecord set " + vouchernumCol + " = ? where fid = ? ";
                DB.executeBatch(DBRoute.of("cal"), updateSql, paramList);
            }
            logger.info("updateDeleteVouchers periodParamList:" + periodParamList);
            if (!periodParamList.isEmpty()){
                //更新凭证关联的期间
                String updateSql = "update t_cal_voucher set fperiod = ?,fperiodid = ?,fyear = ? where fvoucherid = ? and fcostrecordid = ? ";
                // Parameters are period number, period id, year, voucher id and record id, so each
                // link row is matched by its voucher and record.
                DB.executeBatch(DBRoute.of("cal"), updateSql, periodParamList);
            }
        }
    }

    /**
     * 凭证及fi-ap回写
     */
    public void fiApWriteBack(String VoucherOperationValue, Set<Long> ids, long voucherid, String voucherNumber){
        // Wraps one voucher into the batch maps and hands them to a new FiApVoucherWriteBack; no
        // transaction is opened here.
        Map<Long, Set<Long>> voucherBillMap = new HashMap<>(8);
        voucherBillMap.put(voucherid, ids);
        Map<Long, String> voucherNumMap = new HashMap<>(8);
        voucherNumMap.put(voucherid, voucherNumber);
        new FiApVoucherWriteBack().batchFiApWriteBack(VoucherOperationValue, voucherBillMap, voucherNumMap);
    }

    /**
     * Same as fiApWriteBack, but the voucher-cost-record to purchase-inbound map is set on the
     * helper before the batch call runs.
     */
    public void fiApWriteBackSpCostRecIds(String VoucherOperationValue, Set<Long> ids, long voucherid, String voucherNumber, Map<Long, Long> vouCostRecIdPurInIdMap){
        Map<Long, Set<Long>> voucherBillMap = new HashMap<>(8);
        voucherBillMap.put(voucherid, ids);
        Map<Long, String> voucherNumMap = new HashMap<>(8);
        voucherNumMap.put(voucherid, voucherNumber);
        FiApVoucherWriteBack fiApVoucherWriteBack = new FiApVoucherWriteBack();
        fiApVoucherWriteBack.setVouCostRecIdPurInIdMap(vouCostRecIdPurInIdMap);
        fiApVoucherWriteBack.batchFiApWriteBack(VoucherOperationValue, voucherBillMap, voucherNumMap);
    }

    /**
     * Delegates unchanged to a new FiApVoucherWriteBack instance.
     */
    public void batchFiApWriteBack(String VoucherOperationValue, Map<Long, Set<Long>> voucherBillMap, Map<Long, String> voucherNumMap){
        new FiApVoucherWriteBack().batchFiApWriteBack(VoucherOperationValue, voucherBillMap, voucherNumMap);
    }

    /**
     * 核销凭证反写
     *
     * @param voucherOperationValue 操作类型
     * @param writeOffId 核销ID
     * @param voucherId 凭证ID
     * @param voucherNumber 凭证号
     */
    @Override
    public void writeOffWriteBack(String voucherOperationValue, Long writeOffId, long voucherId, String voucherNumber) {
        // Start time is used only for the closing log line; this path records no metrics.
        long startTime = System.currentTimeMillis();
        String voucherOperation = "";
        if("1".equals(voucherOperationValue)){
            voucherOperation = ResManager.loadKDString("生成凭证", "VoucherWriteBackServiceImpl_1", "fi-cal-mservice");
        }else if("2".equals(voucherOperationValue)){
            voucherOperation = ResManager.loadKDString("删除凭证", "VoucherWriteBackServiceImpl_2", "fi-cal-mservice");
        }

        // The whole write-off write-back, including cost adjustment bills, runs in one new
        // transaction; trackers get their own nested new transaction.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // A null id returns after the transaction has opened, so nothing is written.
                if(writeOffId == null){
                    return;
                }

                //根据核销ID查核销关系
                QFilter arQfilter = new QFilter("id", QCP.equals, writeOffId);
                DynamicObject arVerifyRecord = QueryServiceHelper.queryOne("ar_verifyrecord", "id,verifyrelation", new QFilter[]{arQfilter});
                if(arVerifyRecord == null){
                    logger.info("writeOffWriteBack-异常，核销id对应的核销记录不存在当前时间：" + System.currentTimeMillis());
                    return;
                }
                // Only three write-off relations lead to a write-back; every other relation
                // returns null and the method logs and returns.
                String voucherType = getVoucherTypeByVerifyRelation(arVerifyRecord.getString("verifyrelation"));
                if (voucherType == null) {
                    logger.info("writeOffWriteBack: writeOffId=" + writeOffId + "对应的核销关系不是 出库核销、入库核销、出库红冲类型，默认不反写凭证。当前时间：" + System.currentTimeMillis());
                    return;
                }

                //查找核销分录关联的成本记录
                Set<Long> recordIdSetTemp = new HashSet<>();
                // Cost records are found through their entry rows' write-off id; the DataSet may
                // return one row per entry, so the set removes duplicates before sorting.
                QFilter q = new QFilter("entry.writeoffid", QCP.equals, writeOffId);
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", "id", new QFilter[]{q}, "id")) {
                    for(Row row : dataSet){
                        recordIdSetTemp.add(row.getLong("id"));
                    }
                }
                List<Long> recordIdList = new ArrayList<>(recordIdSetTemp);
                Collections.sort(recordIdList);

                // With no linked cost records nothing is written, not even cost adjustment bills,
                // and no end log is written.
                if(!recordIdList.isEmpty()){
                    int costRecordSize = recordIdList.size();
                    logger.info("writeOffWriteBack-开始" + voucherOperation + "反写，凭证id为" + voucherId + ",单量为" + costRecordSize + "条：");
                    if(StringUtils.isBlank(voucherType)){
                        voucherType = "A";
                    }

                    // Same type-to-column mapping as the batch cost record path; after the
                    // relation mapping only A or D reach here.
                    String isvoucherCol = "fisfivoucher";
                    String vouchernumCol = "ffivouchernum";
                    String voucherIdCol = "ffivoucherid";

                    //判断回写凭证类型
                    if("A".equals(voucherType)){
                        isvoucherCol = "fisfivoucher";
                        vouchernumCol = "ffivouchernum";
                        voucherIdCol = "ffivoucherid";
                    }else if("B".equals(voucherType)){
                        isvoucherCol = "fistempvoucher";
                        vouchernumCol = "ftempvouchernum";
                        voucherIdCol = "ftempvoucherid";
                    }else if("C".equals(voucherType)){
                        isvoucherCol = "fisdischargevoucher";
                        vouchernumCol = "fdischargevouchernum";
                        voucherIdCol = "fdischargevoucherid";
                    }else if("D".equals(voucherType)){
                        isvoucherCol = "fiscostcarryover";
                        vouchernumCol = "fcarryovervouchernum";
                        voucherIdCol = "fcarryovervoucherid";
                    }else if("E".equals(voucherType)){
                        isvoucherCol = "fisfeevoucher";
                        vouchernumCol = "ffeevouchernum";
                        voucherIdCol = "ffeevoucherid";
                    }

                    // Stays null on delete and number update; the cost adjustment write-back below
                    // uses it only on generate.
                    DynamicObject voucher = null;
                    if("1".equals(voucherOperationValue)){
                        voucher = BusinessDataServiceHelper.loadSingle(voucherId, "gl_voucher",
                                "id,billno,org,booktype,bizdate,bookeddate,createtime,vouchertype,period.periodyear,period.periodnumber");

                        //更新凭证相关参数给到成本记录
                        String updateSQL = "update t_cal_calcostrecord set " + isvoucherCol + " = ? ,"
                                + vouchernumCol + " = ?," + voucherIdCol + " = ? where fid = ? ";
                        List<Object[]> params = new ArrayList<>(recordIdList.size());
                        for (Long id : recordIdList) {
                            // Unlike the batch path, every record found by write-off id is written
                            // in one executeBatch call without chunking.
                            params.add(new Object[]{"1", voucher.get("billno"), voucher.getPkValue(), id});
                        }
                        DB.executeBatch(DBRoute.of("cal"), updateSQL, params);

                        //更新凭证和成本记录关联
                        Set<String> hasVoucherSet = addCalVouchers(recordIdList, voucher, "C", voucherType);

                        //新增凭证追踪记录
                        try(TXHandle dapTx = TX.requiresNew()){
                            // The returned set lists links that already existed, so trackers are
                            // added only for records newly linked to this voucher.
                            addDapTracks("cal_costrecord_subentity", voucher, recordIdList, hasVoucherSet);
                        }

                        //更新上游成本记录 is标识
                        writeBackIsVoucherSelect(recordIdList);
                    }else if("2".equals(voucherOperationValue)){
                        //1、清除成本记录凭证信息
                        String updateSQL = "update t_cal_calcostrecord set " + isvoucherCol + " = ?," + vouchernumCol + " = ?,"
                                + voucherIdCol + " = ? where fid = ? ";
                        List<Object[]> params = new ArrayList<>(recordIdList.size());
                        for (Long id : recordIdList) {
                            params.add(new Object[]{"0", " ", 0, id});
                        }
                        // Delete clears this type's columns on all found records, then removes
                        // every link of the voucher, not only links to these records, and
                        // recomputes fisvoucher.
                        DB.executeBatch(DBRoute.of("cal"), updateSQL, params);
                        //2、删除本凭证关联
                        delCalVouchers(voucherId);
                        //3、更新上游成本记录 is标识
                        writeBackIsVoucherUncheck(recordIdList);

                    } else{
                        // Number update writes only the type's number column; links and periods
                        // are not touched on this path.
                        List<Object[]> params = new ArrayList<>(recordIdList.size());
                        for (Long id : recordIdList) {
                            params.add(new Object[]{voucherNumber, id});
                        }
                        DB.executeBatch(DBRoute.of("cal"), "update t_cal_calcostrecord set " + vouchernumCol + " = ? where fid = ? ",
                                params);
                    }

                    //回写关联的成本调整单
                    Set<Long> costAdjustSetTemp = new HashSet<>();
                    // Cost adjustment bills whose entry rows point at any of these cost records
                    // follow the same operation; isAddDap is true here, so generate also adds
                    // their trackers.
                    q = new QFilter("entryentity.invbillid", QCP.in, recordIdList);
                    try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjustbill", "id", new QFilter[]{q}, null)) {
                        for(Row row : dataSet){
                            costAdjustSetTemp.add(row.getLong("id"));
                        }
                    }
                    List<Long> costAdjustList = new ArrayList<>(costAdjustSetTemp);
                    Collections.sort(costAdjustList);
                    if(!costAdjustList.isEmpty()){
                        costAdjustWriteBack(voucherOperationValue, costAdjustList, voucher, voucherNumber, true);
                    }
                    logger.info("writeOffWriteBack-结束" + voucherOperation + "反写，凭证id为" + voucherId + "，单量为" + costRecordSize + "条，耗时：" + (System.currentTimeMillis() - startTime) + "ms");
                }
            } catch (Exception e) {
                // Only Exception is caught here; the rollback mark and rethrow keep cost records,
                // links and adjustment bills consistent.
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 根据核销关系获取对应的凭证类型
     * @param verifyRelation 核销关系
     * @return 凭证类型，不支持的核销关系返回null
     */
    private String getVoucherTypeByVerifyRelation(String verifyRelation) {
        // Example: "arsalreturn" gives "D", "salself" gives "A", an empty or other relation gives
        // null.
        String voucherType = null;
        if("arsalout".equals(verifyRelation) || "arsalreturn".equals(verifyRelation)){
            //出库核销 出库红冲核销
            voucherType = "D";
        }else if("salself".equals(verifyRelation)){
            voucherType = "A";
        }
        return voucherType;
    }

    /**
     * Single-voucher form of batchCostAdjustWriteBack; no transaction wraps the call, the batch
     * method opens one per chunk.
     */
    @Override
    public void costAdjustWriteBack(String VoucherOperationValue, Set<Long> ids, long voucherid, String voucherNumber) {
        Map<Long, Set<Long>> voucherBillMap = new HashMap<>(8);
        voucherBillMap.put(voucherid, ids);
        Map<Long, String> voucherNumMap = new HashMap<>(8);
        voucherNumMap.put(voucherid, voucherNumber);
        batchCostAdjustWriteBack(VoucherOperationValue, voucherBillMap, voucherNumMap);
    }

    /**
     * Used only by writeOffWriteBack, inside its transaction; all ids go in a single executeBatch,
     * and trackers are saved in a nested new transaction when isAddDap is true.
     */
    private void costAdjustWriteBack(String VoucherOperationValue, List<Long> costAdjustList, DynamicObject voucher, String voucherNumber, boolean isAddDap) {
        if("1".equals(VoucherOperationValue)){//生成凭证更新凭证字段+track
            List<Object[]> params = new ArrayList<>(costAdjustList.size());
            for (Long id : costAdjustList) {
                params.add(new Object[]{"1", voucher.get("billno"), voucher.getPkValue(), id});
            }
            DB.executeBatch(DBRoute.of("cal"), "update t_cal_costadjustbill set fisvoucher = ?,fvouchernum = ?,fvoucherid = ? where fid = ? ", params);
            if(isAddDap) {
                try (TXHandle tx = TX.requiresNew()) {
                    addDapTracks("cal_costadjust_subentity", voucher, costAdjustList, null);
                }
            }
        }else if("2".equals(VoucherOperationValue)){//删除凭证更新凭证字段
            List<Object[]> params = new ArrayList<>(costAdjustList.size());
            for (Long id : costAdjustList) {
                params.add(new Object[]{"0", " ", 0, id});
            }
            DB.executeBatch(DBRoute.of("cal"), "update t_cal_costadjustbill set fisvoucher = ?,fvouchernum = ?,fvoucherid = ? where fid = ? ", params);
        }else{//更新凭证号
            List<Object[]> params = new ArrayList<>(costAdjustList.size());
            for (Long id : costAdjustList) {
                params.add(new Object[]{voucherNumber, id});
            }
            DB.executeBatch(DBRoute.of("cal"), "update t_cal_costadjustbill set fvouchernum = ? where fid = ?", params);
        }
    }

    /**
     * Public entry for cost adjustment bills; it loads GL vouchers except on delete, then runs the
     * private batch with isAddDap false, so this path never creates tracker rows.
     */
    @Override
    public void batchCostAdjustWriteBack(String VoucherOperationValue, Map<Long, Set<Long>> voucherAdjustBillIdsMap, Map<Long, String> voucherNumMap) {
        Map<Long, DynamicObject> voucherMap = new HashMap<>(voucherAdjustBillIdsMap.size());
        if(!"2".equals(VoucherOperationValue)) {
            //删除凭证时无需加载总账凭证
            DynamicObject[] vouchers = BusinessDataServiceHelper.load("gl_voucher", "id,billno,org,booktype,bizdate,bookeddate,createtime,vouchertype,period.periodyear,period.periodnumber",
                    new QFilter("id", QCP.in, voucherAdjustBillIdsMap.keySet()).toArray());
            for (DynamicObject voucher : vouchers) {
                voucherMap.put(voucher.getLong("id"), voucher);
            }
        }
        batchCostAdjustWriteBack(VoucherOperationValue, voucherAdjustBillIdsMap, voucherMap, false, voucherNumMap);
    }
    /**
     * Builds parameter rows per voucher, then writes them in chunks, each chunk in a new
     * transaction. Delete ignores the voucher map and clears every listed bill; generate and
     * number update need the voucher loaded for each non-empty id set.
     */
    private void batchCostAdjustWriteBack(String VoucherOperationValue, Map<Long, Set<Long>> voucherAdjustBillIdsMap, Map<Long, DynamicObject> voucherMap, boolean isAddDap, Map<Long, String> voucherNumMap) {
        long startTime = System.currentTimeMillis();
        // Counts only vouchers with a non-empty id set; this count goes to the metrics.
        Set<Long> voucherIds = new HashSet<>(16);
        List<Object[]> paramList = new ArrayList<>(voucherAdjustBillIdsMap.size());
        Set<DynamicObject> dapTracks = new HashSet<>(voucherAdjustBillIdsMap.size());
        Set<Long> allAdjustIds = new HashSet<>(voucherAdjustBillIdsMap.size());
        for (Set<Long> set : voucherAdjustBillIdsMap.values()){
            allAdjustIds.addAll(set);
        }

        for (Map.Entry<Long, Set<Long>> entry : voucherAdjustBillIdsMap.entrySet()){
            Long voucherId = entry.getKey();
            Set<Long> costAdjustSet = entry.getValue();
            if(costAdjustSet.isEmpty()){
                continue;
            }
            voucherIds.add(voucherId);
            // May be null on delete, when no vouchers were loaded; the delete case skips before
            // using it.
            DynamicObject voucher = voucherMap.get(voucherId);
            if("1".equals(VoucherOperationValue)){//生成凭证更新凭证字段+track
                for (Long costAdjustId : costAdjustSet) {
                    paramList.add(new Object[]{"1", voucher.getString("billno"), voucher.getPkValue(), costAdjustId});
                }
                if(isAddDap) {
                    dapTracks.addAll(getDapTracks("cal_costadjust_subentity", voucher, costAdjustSet));
                }
            }else if("2".equals(VoucherOperationValue)){//删除凭证在循环后统一处理
                continue;
            }else{//更新凭证号
                String voucherNum = voucherNumMap.get(voucherId);
                if(StringUtils.isEmpty(voucherNum)){
                    // An empty or missing number falls back to the loaded voucher's billno, so
                    // this needs the GL voucher to exist.
                    voucherNum = voucher.getString("billno");
                }
                for (Long costAdjustId : costAdjustSet) {
                    paramList.add(new Object[]{voucherNum, costAdjustId});
                }
            }
        }
        if("1".equals(VoucherOperationValue)){//生成凭证更新凭证字段+track
            if(!paramList.isEmpty()){
                // 按凭证id排序后分批更新
                List<Object[]> sortedList = paramList.stream().sorted(Comparator.comparing(j -> Long.valueOf(j[2].toString()))).collect(Collectors.toList());
                List<List<Object[]>> splitList = CommonUtils.getSplitList(sortedList);
                for (List<Object[]> list : splitList){
                    try(TXHandle tx = TX.requiresNew()){
                        String updateSql = "update t_cal_costadjustbill set fisvoucher = ?,fvouchernum = ?,fvoucherid = ? where fid = ?";
                        DB.executeBatch(DBRoute.of("cal"), updateSql, list);
                    }
                }
            }
            if(!dapTracks.isEmpty()){
                // 分批保存追踪记录
                List<Set<DynamicObject>> splitList = CommonUtils.getSplitDynList(dapTracks);
                for (Set<DynamicObject> set : splitList){
                    try(TXHandle tx = TX.requiresNew()){
                        SaveServiceHelper.save(set.toArray(new DynamicObject[0]));
                    }
                }
            }
        }else if("2".equals(VoucherOperationValue)){//删除凭证更新凭证字段
            // Delete uses all bill ids from every voucher, sorted ascending, in chunks of more
            // than batchNum rows.
            if(!allAdjustIds.isEmpty()){
                List<Long> allAdjustIdsList = new ArrayList<>(allAdjustIds.size());
                allAdjustIdsList.addAll(allAdjustIds);
                Collections.sort(allAdjustIdsList);
                List<Object[]> allAdjustIdsListTemp = new ArrayList<>(batchNum);
                for (Long id : allAdjustIdsList) {
                    allAdjustIdsListTemp.add(new Object[]{"0", " ", 0, id});
                    if (allAdjustIdsListTemp.size() > batchNum) {
                        try (TXHandle tx = TX.requiresNew()){
                            DB.executeBatch(DBRoute.of("cal"), "update t_cal_costadjustbill set fisvoucher = ?,fvouchernum = ?,fvoucherid = ? where fid = ? ", allAdjustIdsListTemp);
                        }
                        allAdjustIdsListTemp.clear();
                    }
                }
                if(!allAdjustIdsListTemp.isEmpty()) {
                    try (TXHandle tx = TX.requiresNew()){
                        DB.executeBatch(DBRoute.of("cal"), "update t_cal_costadjustbill set fisvoucher = ?,fvouchernum = ?,fvoucherid = ? where fid = ? ", allAdjustIdsListTemp);
                    }
                }
            }
        }else{//更新凭证号
            if(!paramList.isEmpty()){
                // 按照fid先排序再更新
                List<Object[]> sortedList = paramList.stream().sorted(Comparator.comparing(j -> Long.valueOf(j[1].toString()))).collect(Collectors.toList());
                List<List<Object[]>> splitList = CommonUtils.getSplitList(sortedList);
                for (List<Object[]> list : splitList){
                    try(TXHandle tx = TX.requiresNew()){
                        String updateSql = "update t_cal_costadjustbill set fvouchernum = ? where fid = ?";
                        DB.executeBatch(DBRoute.of("cal"), updateSql, list);
                    }
                }
            }
        }
        if("1".equals(VoucherOperationValue) || "2".equals(VoucherOperationValue)) {
            // Type is always reported as "A" for adjustment bills, regardless of the GL voucher's
            // own type.
            recordVoucherMetrics(VoucherOperationValue, "A", voucherIds.size(), startTime, "cal_costadjust_voucher");
        }
    }

    /**
     * Same loading step as the cost adjustment entry, for group difference bills; isAddDap is
     * false, so no trackers are created.
     */
    @Override
    public void batchGroupDiffBillWriteBack(String VoucherOperationValue, Map<Long, Set<Long>> voucherAdjustBillIdsMap, Map<Long, String> voucherNumMap) {
        Map<Long, DynamicObject> voucherMap = new HashMap<>(voucherAdjustBillIdsMap.size());
        if(!"2".equals(VoucherOperationValue)) {
            //删除凭证时无需加载总账凭证
            DynamicObject[] vouchers = BusinessDataServiceHelper.load("gl_voucher", "id,billno,org,booktype,bizdate,bookeddate,createtime,vouchertype,period.periodyear,period.periodnumber",
                    new QFilter("id", QCP.in, voucherAdjustBillIdsMap.keySet()).toArray());
            for (DynamicObject voucher : vouchers) {
                voucherMap.put(voucher.getLong("id"), voucher);
            }
        }
        batchGroupDiffBillWriteBack(VoucherOperationValue, voucherAdjustBillIdsMap, voucherMap, false, voucherNumMap);
    }

    /**
     * Same flow as the adjustment batch, but against t_cal_diffgroupbill: the flag is a literal in
     * the SQL, the parameter lists are not sorted, and delete issues one IN-list statement per
     * chunk.
     */
    private void batchGroupDiffBillWriteBack(String VoucherOperationValue, Map<Long, Set<Long>> voucherGroupDiffBillIdsMap, Map<Long, DynamicObject> voucherMap, boolean isAddDap, Map<Long, String> voucherNumMap) {
        long startTime = System.currentTimeMillis();
        Set<Long> voucherIds = new HashSet<>(16);
        List<Object[]> paramList = new ArrayList<>(voucherGroupDiffBillIdsMap.size());
        Set<DynamicObject> dapTracks = new HashSet<>(voucherGroupDiffBillIdsMap.size());
        Set<Long> allGroupBillIds = new HashSet<>(voucherGroupDiffBillIdsMap.size());
        for (Set<Long> set : voucherGroupDiffBillIdsMap.values()){
            allGroupBillIds.addAll(set);
        }

        for (Map.Entry<Long, Set<Long>> entry : voucherGroupDiffBillIdsMap.entrySet()){
            Long voucherId = entry.getKey();
            Set<Long> groupDiffSet = entry.getValue();
            if(groupDiffSet.isEmpty()){
                continue;
            }
            voucherIds.add(voucherId);
            DynamicObject voucher = voucherMap.get(voucherId);
            if("1".equals(VoucherOperationValue)){//生成凭证更新凭证字段+track
                for (Long groupDiffId : groupDiffSet) {
                    // Only number, voucher id and bill id are bound; the flag '1' is fixed in the
                    // statement.
                    paramList.add(new Object[]{voucher.getString("billno"), voucher.getPkValue(), groupDiffId});
                }
                if(isAddDap) {
                    dapTracks.addAll(getDapTracks("cal_costdiffgroupbill", voucher, groupDiffSet));
                }
            }else if("2".equals(VoucherOperationValue)){//删除凭证在循环后统一处理
                continue;
            }else{//更新凭证号
                String voucherNum = voucherNumMap.get(voucherId);
                if(StringUtils.isEmpty(voucherNum)){
                    voucherNum = voucher.getString("billno");
                }
                for (Long groupDiffId : groupDiffSet) {
                    paramList.add(new Object[]{voucherNum, groupDiffId});
                }
            }
        }

        if("1".equals(VoucherOperationValue)){//生成凭证更新凭证字段+track
            if(!paramList.isEmpty()){
                List<List<Object[]>> splitList = CommonUtils.getSplitList(paramList);
                for (List<Object[]> list : splitList){
                    try(TXHandle tx = TX.requiresNew()){
                        String updateSql = "update t_cal_diffgroupbill set fisvoucher = '1',fvouchernum = ?,fvoucherid = ? where fid = ?";
                        DB.executeBatch(DBRoute.of("cal"), updateSql, list);
                    }
                }
            }
            if(!dapTracks.isEmpty()){
                List<Set<DynamicObject>> splitList = CommonUtils.getSplitDynList(dapTracks);
                for (Set<DynamicObject> set : splitList){
                    try(TXHandle tx = TX.requiresNew()){
                        SaveServiceHelper.save(set.toArray(new DynamicObject[0]));
                    }
                }
            }
        }else if("2".equals(VoucherOperationValue)){//删除凭证更新凭证字段
            if(!allGroupBillIds.isEmpty()){
                // Chunks come from CommonUtils.getSplitList; each chunk's ids are joined with
                // commas into the IN list of one statement.
                List<Set<Long>> splitList = CommonUtils.getSplitList(allGroupBillIds);
                for (Set<Long> set : splitList){
                    try(TXHandle tx = TX.requiresNew()){
                        DB.execute(DBRoute.of("cal"), "update t_cal_diffgroupbill set fisvoucher = '0',fvouchernum = ' ',fvoucherid = 0 where fid in (" + StringUtils.join(set.toArray(), ',') + ")");
                    }
                }
            }
        }else{//更新凭证号
            if(!paramList.isEmpty()){
                List<List<Object[]>> splitList = CommonUtils.getSplitList(paramList);
                for (List<Object[]> list : splitList){
                    try(TXHandle tx = TX.requiresNew()){
                        String updateSql = "update t_cal_diffgroupbill set fvouchernum = ? where fid = ?";
                        DB.executeBatch(DBRoute.of("cal"), updateSql, list);
                    }
                }
            }
        }
        if("1".equals(VoucherOperationValue) || "2".equals(VoucherOperationValue)) {
            // Recorded under its own form key so group difference vouchers are counted apart from
            // other document types.
            recordVoucherMetrics(VoucherOperationValue, "A", voucherIds.size(), startTime, "cal_costdiffgroup_voucher");
        }
    }

    /**
     * Checks one voucher before deletion: no link rows means no objection (null), a system-made
     * voucher is refused, and otherwise the type-specific helper check decides on the linked cost
     * records.
     */
    @Override
    public String validate4DelCRVoucher(String VoucherOperationValue, long voucherid) {
        QFilter q = new QFilter("voucherid", QCP.equals, voucherid);
        String voucherType = null;
        String voucherSource = null;

        Set<Long> costRecordIdSet = new HashSet<>();
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_voucher", "costrecordid,vouchertype,vouchersource", new QFilter[]{q}, null)){
            for(Row e : dataSet){
                // Type and source come from the first link row read; all links of the voucher are
                // assumed to share them.
                if(voucherType == null){
                    voucherType = e.getString("vouchertype");
                }
                if(voucherSource == null){
                    voucherSource = e.getString("vouchersource");
                }
                long costRecordId = e.getLong("costrecordid");
                costRecordIdSet.add(costRecordId);
            }
        }
        // A voucher with no cost record links is not this module's to guard, so null lets deletion
        // proceed.
        if(costRecordIdSet.isEmpty()){
            return null;
        }

        if("B".equals(voucherSource)){
            return ResManager.loadKDString("不能删除系统自动生成的凭证。", "VoucherWriteBackServiceImpl_0", "fi-cal-mservice");
        }
        // Records are loaded with the helper's own field list, so the helper finds every field it
        // reads.
        DynamicObjectCollection costRecords = QueryServiceHelper.query(
                "cal_costrecord",
                DeleteVoucherValidHelper.costRecordSelect(),
                new QFilter[]{new QFilter("id", QCP.in, costRecordIdSet)});

        Set<Long> costAccountIdSet = new HashSet<>();
        for (DynamicObject record : costRecords) {
            costAccountIdSet.add(record.getLong("costaccount"));
        }

        // Helpers are built from the cost accounts of all linked records; a voucher can span
        // several accounts here.
        DeleteVoucherValidHelper delHelper = new DeleteVoucherValidHelper(costAccountIdSet, null);
        PeriodVoucherValidHelper voucherHelper = new PeriodVoucherValidHelper(costAccountIdSet);

        if("A".equals(voucherType)){
            //生成凭证
            return delHelper.doValidate(costRecords, voucherid, false, voucherHelper);
        }else if("B".equals(voucherType)){
            //暂估凭证
            return delHelper.doTempValidate(costRecords, voucherid, voucherHelper, null);
        }else if("C".equals(voucherType)){
            //放行凭证
            return delHelper.doDischargeValidate(costRecords, voucherid, voucherHelper);
        }else if("D".equals(voucherType)){
            //成本结转
            return delHelper.doCarryOverValidate(costRecords, voucherid, voucherHelper);
        }else if("E".equals(voucherType)){
            //费用结转
            return delHelper.doFeeValidate(costRecords, voucherid, voucherHelper);
        }else {
            // An unknown or missing type raises no objection.
            return null;
        }
    }

    /**
     * Batch form of validate4DelCRVoucher; the result maps voucher id to error text and holds only
     * vouchers that failed a check.
     */
    @Override
    public Map<Long, String> validateBatch4DelCRVoucher(Set<Long> voucherids) {

        Map<Long, String> resultMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("voucherid",QCP.in,voucherids);

        Set<Long> allCostRecordId = new HashSet<>(16);
        Map<Long,String> vouchersourceMap = new HashMap<>(16);
        Map<Long,String> vouchertypeMap = new HashMap<>(16);
        Map<Long, Set<Long>> vouchercostRecordIdMap = new HashMap<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_voucher", "costrecordid,vouchersource,voucherid,vouchertype",new QFilter[]{qFilter}, null)) {
            for(Row row : dataSet){
                Long costRecordId = row.getLong("costrecordid");
                allCostRecordId.add(costRecordId);
                // Source and type are overwritten per row, so the last link row read decides them
                // for each voucher.
                Long voucherid = row.getLong("voucherid");
                vouchersourceMap.put(voucherid, row.getString("vouchersource"));
                vouchertypeMap.put(voucherid,row.getString("vouchertype"));
                if(vouchercostRecordIdMap.containsKey(voucherid)){
                    Set<Long> costRecordIds = vouchercostRecordIdMap.get(voucherid);
                    costRecordIds.add(costRecordId);
                }else {
                    Set<Long> costRecordIds = new HashSet<>(16);
                    costRecordIds.add(costRecordId);
                    vouchercostRecordIdMap.put(voucherid,costRecordIds);
                }
            }
        }

        // One query for all linked records of all vouchers; records deleted since linking are
        // simply absent below.
        DynamicObjectCollection costRecords = QueryServiceHelper.query(
                "cal_costrecord",
                DeleteVoucherValidHelper.costRecordSelect(),
                new QFilter[]{new QFilter("id", QCP.in, allCostRecordId)});



        Map<Long,DynamicObject> costRecordMap = new HashMap<>(16);
        Map<Long, Long> costAccountIdMap = new HashMap<>(16);
        // Maps each existing id to itself and serves as an existence check when building each
        // voucher's id set.
        Map<Long,Long> costRecordIdMap = new HashMap<>(16);
        for(DynamicObject costRecord : costRecords){
            Long costRecordId = costRecord.getLong("id");
            costRecordIdMap.put(costRecordId, costRecordId);
            costRecordMap.put(costRecordId,costRecord);
            Long costaccountid = costRecord.getLong("costaccount");
            costAccountIdMap.put(costRecordId, costaccountid);
        }

        Map<Long, CalBatchDelCRVoucherInfo> infoMap = new HashMap<>(16);
        for(Long voucherId:voucherids){
            CalBatchDelCRVoucherInfo info = new CalBatchDelCRVoucherInfo();
            Set<Long> beanCostRecordIds = new HashSet<>(16);
            Set<Long> beanCostAccountIds = new HashSet<>(16);
            DynamicObjectCollection beanCostRecords = new DynamicObjectCollection();
            info.setVoucherId(voucherId);
            info.setVoucherSource(vouchersourceMap.get(voucherId));
            info.setVoucherType(vouchertypeMap.get(voucherId));
            Set<Long> costrecordIds = vouchercostRecordIdMap.get(voucherId);
            // Vouchers without link rows get no info object, so they are neither checked nor
            // reported.
            if(null !=costrecordIds && costrecordIds.size()>0){
                for(Long id:costrecordIds){
                    if(costRecordIdMap.get(id) != null){
                        beanCostRecordIds.add(costRecordIdMap.get(id));
                    }
                    if(costAccountIdMap.get(id) != null){
                        beanCostAccountIds.add(costAccountIdMap.get(id));
                    }
                    if(costRecordMap.get(id) != null){
                        beanCostRecords.add(costRecordMap.get(id));
                    }
                }
                info.setCostRecordIdSet(beanCostRecordIds);
                info.setCostAccountIdSet(beanCostAccountIds);
                info.setCostRecords(beanCostRecords);
                infoMap.put(voucherId,info);
            }
        }

        // Periods of all vouchers are loaded once and passed only to the temporary-voucher check.
        QFilter voucherPeriodFilter = new QFilter("id",QCP.in,voucherids);
        Map<Long,DynamicObject> voucherPeriodMap = new HashMap<>(16);
        DynamicObject[] voucherPeriods = BusinessDataServiceHelper.load("gl_voucher","id,period.begindate,period.enddate,period.periodyear,period.periodnumber",new QFilter[] {voucherPeriodFilter});
        for(DynamicObject voucherPeriodInfo:voucherPeriods){
            Long id = voucherPeriodInfo.getLong("id");
            DynamicObject voucherPeriod = voucherPeriodInfo.getDynamicObject("period");
            voucherPeriodMap.put(id, voucherPeriod);
        }

        List<CalBatchDelCRVoucherInfo> infoList = new ArrayList<>(16);
        for(Map.Entry<Long, CalBatchDelCRVoucherInfo> mapEntry :infoMap.entrySet()){
            infoList.add(mapEntry.getValue());
        }

        for(CalBatchDelCRVoucherInfo delCRVoucherInfo:infoList){
            StringBuilder errorMsg = new StringBuilder();
            Set<Long> costRecordIdSets = delCRVoucherInfo.getCostRecordIdSet();
            // A voucher whose linked records have all been deleted is skipped and reported as
            // passing.
            if(null == costRecordIdSets || costRecordIdSets.isEmpty()){
                continue;
            }

            String voucherSource = delCRVoucherInfo.getVoucherSource();
            // Source "B" is refused outright without running the type check, as in the
            // single-voucher method.
            if("B".equals(voucherSource)){
                errorMsg.append(ResManager.loadKDString("不能删除系统自动生成的凭证。", "VoucherWriteBackServiceImpl_0", "fi-cal-mservice"));
                resultMap.put(delCRVoucherInfo.getVoucherId(), errorMsg.toString());
                continue;
            }
            Set<Long> costAccountIdSets = delCRVoucherInfo.getCostAccountIdSet();

            DeleteVoucherValidHelper delHelper = new DeleteVoucherValidHelper(costAccountIdSets, null);
            PeriodVoucherValidHelper voucherHelper = new PeriodVoucherValidHelper(costAccountIdSets);

            String vouchertypeStr = delCRVoucherInfo.getVoucherType();
            DynamicObjectCollection costRecordCollection = delCRVoucherInfo.getCostRecords();
            Long voucherId = delCRVoucherInfo.getVoucherId();
            if("A".equals(vouchertypeStr)){
                //生成凭证
                String errorVouchertypea = delHelper.doValidate(costRecordCollection, voucherId, false, voucherHelper);
                if(!StringUtils.isBlank(errorVouchertypea)){
                    errorMsg.append(errorVouchertypea);
                }
            }else if("B".equals(vouchertypeStr)){
                //暂估凭证
                String errorVouchertypeb = delHelper.doTempValidate(costRecordCollection, voucherId, voucherHelper, voucherPeriodMap);
                if(!StringUtils.isBlank(errorVouchertypeb)){
                    errorMsg.append(errorVouchertypeb);
                }
            }else if("C".equals(vouchertypeStr)){
                //放行凭证
                String errorVouchertypec =  delHelper.doDischargeValidate(costRecordCollection, voucherId, voucherHelper);
                if(!StringUtils.isBlank(errorVouchertypec)){
                    errorMsg.append(errorVouchertypec);
                }
            }else if("D".equals(vouchertypeStr)){
                //成本结转
                String errorVouchertyped = delHelper.doCarryOverValidate(costRecordCollection, voucherId, voucherHelper);
                if(!StringUtils.isBlank(errorVouchertyped)){
                    errorMsg.append(errorVouchertyped);
                }
            }else if("E".equals(vouchertypeStr)){
                //费用结转
                String errorVouchertypee =  delHelper.doFeeValidate(costRecordCollection, voucherId, voucherHelper);
                if(!StringUtils.isBlank(errorVouchertypee)){
                    errorMsg.append(errorVouchertypee);
                }
            }else {
                // Unknown types skip the check and produce no entry.
                continue;
            }
            if(errorMsg.length()>0){
                resultMap.put(voucherId, errorMsg.toString());
            }
        }
        return resultMap;
    }

    /**
     * 保存凭证追踪记录，跳过已存在凭证关联的记录
     */
    private void addDapTracks(String billType, DynamicObject voucher, List idList, Set<String> hasVoucherSet){
        // Records already linked to the voucher are skipped by key, e.g. "900_55" for voucher 900
        // and record 55; a null set means every id gets a tracker.
        List<DynamicObject> trackersToSave = new ArrayList<>(idList.size());
        for (Object id : idList){
            String key = String.valueOf(voucher.getPkValue()) + "_" + String.valueOf(id);
            if(hasVoucherSet != null && hasVoucherSet.contains(key)){
                continue;
            }
            DynamicObject daptracker = BusinessDataServiceHelper.newDynamicObject("ai_daptracker");
            daptracker.set("billtype", billType);
            daptracker.set("sourcebillid", id);
            daptracker.set("createdate", new Date());
            daptracker.set("voucherid", voucher.getPkValue());
            daptracker.set("org", voucher.get("org"));
            daptracker.set("booktype", voucher.get("booktype"));
            trackersToSave.add(daptracker);
        }
        if(trackersToSave.isEmpty()){
            return;
        }
        // All trackers are saved in one call under the entity type of the first, which is safe
        // because all are ai_daptracker objects.
        SaveServiceHelper.save(trackersToSave.get(0).getDataEntityType(), trackersToSave.toArray());
    }

    /**
     * Builds one unsaved tracker per id with no duplicate check; callers save the returned set in
     * chunks.
     */
    private Set<DynamicObject> getDapTracks(String billType, DynamicObject voucher, Set set){
        Set<DynamicObject> trackersToSave = new HashSet<>(set.size());
        for (Object id : set){
            DynamicObject daptracker = BusinessDataServiceHelper.newDynamicObject("ai_daptracker");
            daptracker.set("billtype", billType);
            daptracker.set("sourcebillid", id);
            daptracker.set("createdate", new Date());
            daptracker.set("voucherid", voucher.getPkValue());
            daptracker.set("org", voucher.get("org"));
            daptracker.set("booktype", voucher.get("booktype"));
            trackersToSave.add(daptracker);
        }
        return trackersToSave;
    }

    /**
     * 保存成本记录和凭证的关联，返回已存在关联的"凭证id_成本记录id"集合
     */
    private Set<String> addCalVouchers(List<Long> ids, DynamicObject voucher, String vouchersource, String voucherType){
        // Loaded sorted by id; ids with no record are dropped here, so links are made only for
        // existing records.
        DynamicObject[] costRecords = BusinessDataServiceHelper.load("cal_costrecord",
                "id,vouchertype,calorg,costaccount,dischargetype,vouchertype",
                new QFilter[]{new QFilter("id", QCP.in, ids)}, "id");

        //只查当前的凭证即可
        QFilter hasVoucherFilter = new QFilter("costrecordid",QCP.in,ids);
        // Only this voucher's links are read, so the returned keys cover this voucher alone.
        hasVoucherFilter.and("voucherid",QCP.equals,voucher.getPkValue());
        Set<String> hasVoucherSet = new HashSet<>(16);
        try (DataSet hasVoucherDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_voucher", "id,costrecordid,voucherid", new QFilter[]{hasVoucherFilter}, null)) {
            for (Row row : hasVoucherDataSet){
                String key = String.valueOf(row.getLong("voucherid")) + "_" + String.valueOf(row.getLong("costrecordid"));
                hasVoucherSet.add(key);
            }
        }

        Set<DynamicObject> set = new HashSet<>(costRecords.length);
        for (DynamicObject costRecord : costRecords){
            Long costRecordId = costRecord.getLong("id");
            String voucherid = String.valueOf(voucher.getPkValue());
            String hasKey = voucherid + "_" + String.valueOf(costRecordId);
            if(!hasVoucherSet.contains(hasKey)){
                DynamicObject calVoucher = BusinessDataServiceHelper.newDynamicObject("cal_voucher");
                // Needs the voucher loaded with its period; year and period number come from it
                // and the period object itself is stored as periodid.
                DynamicObject period = voucher.getDynamicObject("period");
                calVoucher.set("year",period.get("periodyear"));
                calVoucher.set("period",period.get("periodnumber"));
                calVoucher.set("periodid",period);
                calVoucher.set("costaccount", costRecord.get("costaccount"));
                calVoucher.set("calorg", costRecord.get("calorg"));
                calVoucher.set("costrecordid", costRecord.getPkValue());
                calVoucher.set("voucherid", voucher.getPkValue());
                calVoucher.set("vouchernum",voucher.get("billno"));
                if(null != voucherType) {
                    calVoucher.set("vouchertype", voucherType);
                }else {
                    calVoucher.set("vouchertype", "A");
                }
                calVoucher.set("createtime",voucher.get("createtime"));
                calVoucher.set("dischargetype", costRecord.getString("dischargetype"));
                calVoucher.set("createmode",0);
                calVoucher.set("vouchersource", vouchersource);
                set.add(calVoucher);
            }
        }
        // The set returned lists links that existed before this save, not the ones just made,
        // which is what addDapTracks needs to skip.
        SaveServiceHelper.save(set.toArray(new DynamicObject[0]));
        return hasVoucherSet;
    }

    /**
     * Unsaved counterpart of addCalVouchers for the batch path: existence is checked against links
     * read for all vouchers of the call, and foreign keys are set by id from query rows.
     */
    private Set<DynamicObject> getCalVouchers(Set<DynamicObject> costRecords, Set<String> hasVoucherSet, DynamicObject voucher, String vouchersource, String voucherType) {

        Set<DynamicObject> set = new HashSet<>(costRecords.size());
        for (DynamicObject costRecord : costRecords){
            Long costRecordId = costRecord.getLong("id");
            String voucherid = String.valueOf(voucher.getPkValue());
            String hasKey = voucherid + "_" + String.valueOf(costRecordId);
            if(!hasVoucherSet.contains(hasKey)){
                DynamicObject calVoucher = BusinessDataServiceHelper.newDynamicObject("cal_voucher");
                DynamicObject period = voucher.getDynamicObject("period");
                calVoucher.set("year",period.get("periodyear"));
                calVoucher.set("period",period.get("periodnumber"));
                calVoucher.set("periodid",period);
                // The record came from a plain query, so cost account and org are numeric ids and
                // go into the _id fields.
                calVoucher.set("costaccount_id", costRecord.getLong("costaccount"));
                calVoucher.set("calorg_id", costRecord.getLong("calorg"));
                calVoucher.set("costrecordid", costRecord.getLong("id"));
                calVoucher.set("voucherid", voucher.getPkValue());
                calVoucher.set("vouchernum",voucher.get("billno"));
                if(null != voucherType) {
                    calVoucher.set("vouchertype", voucherType);
                }else {
                    calVoucher.set("vouchertype", "A");
                }
                calVoucher.set("createtime",voucher.get("createtime"));
                calVoucher.set("dischargetype", costRecord.getString("dischargetype"));
                calVoucher.set("createmode",0);
                calVoucher.set("vouchersource", vouchersource);
                set.add(calVoucher);
            }
        }
        return set;
    }

    /**
     * Removes every link of the voucher, whatever cost record it points at.
     */
    private void delCalVouchers(long voucherId){
        DeleteServiceHelper.delete("cal_voucher", new QFilter[]{new QFilter("voucherid", QCP.equals, voucherId)});
    }

    /**
     * The two filters are combined, so a link is deleted only when its voucher and its record are
     * both in the given sets.
     */
    private void delCalVouchers(Set<Long> voucherIds, Set<Long> allBillIds) {
        DeleteServiceHelper.delete("cal_voucher", new QFilter[]{new QFilter("voucherid", QCP.in, voucherIds), new QFilter("costrecordid", QCP.in, allBillIds)});
    }

    /**
     * 同步销售出库单拆分生成的成本记录的凭证标识
     * @param ids 业务单据id
     * @param isGenerate 是否生成凭证，true：生成，false：删除
     */
    private void writeChildVoucher4Salout(Long costAccountId, List<Long> ids, boolean isGenerate, String flagField){
        // Example: ids {7,8} with cost account 100 and isGenerate true set flagField to "1" on
        // every split-created record of bills 7 or 8 under account 100.
        if(ids.size() == 0){
            return;
        }
        String isVoucher = "1";
        if(!isGenerate){
            isVoucher = "0";
        }

        // Matches by business bill id, so split-created records of the same sales outbound bill
        // are found even though they were not in the batch.
        QFilter subBillQfilter = new QFilter("bizbillid", QCP.in, ids);
        subBillQfilter.and("issplitcreate", QCP.equals, Boolean.TRUE);
        subBillQfilter.and("costaccount", QCP.equals, costAccountId);
        DynamicObject[] subCostRecords = BusinessDataServiceHelper.load("cal_costrecord", flagField, new QFilter[]{subBillQfilter}, "id");
        if(subCostRecords != null && subCostRecords.length > 0){
            for (DynamicObject record : subCostRecords) {
                // Only flagField is loaded, so the save touches only that field.
                record.set(flagField, isVoucher);
            }
            SaveServiceHelper.save(subCostRecords);
        }
    }

    /**
     * 同步暂估凭证标识到拆分生成的子成本记录
     * @param ids 成本记录id
     * @param isGenerate 是否生成凭证，true：生成，false：删除
     */
    private void writeChildVoucher4Temp(List<Long> ids, boolean isGenerate, String flagField){
        // Both maps are keyed by the ancestor id, or by the record's own id when it has no
        // ancestor (ancestorbillid 0), and hold the passed record's write-off period and split
        // flag.
        Map<Long, Long> writeoffperiodMap = new HashMap<>(32);
        Map<Long, Boolean> splitCreateMap = new HashMap<>(32);
        QFilter q = new QFilter("id", QCP.in, ids);
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", "entry.ancestorbillid,writeoffperiod,id,issplitcreate", q.toArray(),
                "id")){
            for (Row row : dataSet){
                // Rows may repeat per entry row; later rows overwrite earlier ones for the same
                // key.
                if(row.getLong("entry.ancestorbillid") == 0L){
                    writeoffperiodMap.put(row.getLong("id"),row.getLong("writeoffperiod"));
                    splitCreateMap.put(row.getLong("id"),row.getBoolean("issplitcreate"));
                }else {
                    writeoffperiodMap.put(row.getLong("entry.ancestorbillid"),row.getLong("writeoffperiod"));
                    splitCreateMap.put(row.getLong("entry.ancestorbillid"),row.getBoolean("issplitcreate"));
                }
            }
        }

        // Candidates are records descended from those keys with discharge type "A".
        QFilter idFilter = new QFilter("entry.ancestorbillid", QCP.in, writeoffperiodMap.keySet());
        QFilter typeFilter = new QFilter("dischargetype",QCP.equals,"A");
        QFilter[] costRecordQ = { idFilter,typeFilter};

        Set<Long> subBillIdSet = new HashSet<>(32);
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", "id",costRecordQ, null)){
            for (Row row : dataSet){
                subBillIdSet.add(row.getLong("id"));
            }
        }

        // No descendants means nothing to sync, so no load or save is made.
        if(subBillIdSet.size() == 0){
            return;
        }

        String isVoucher = "1";
        if(!isGenerate){
            isVoucher = "0";
        }

        QFilter subBillQfilter = new QFilter("id", QCP.in, subBillIdSet);
        subBillQfilter.and("issplitcreate", QCP.equals, Boolean.TRUE);
        DynamicObject[] subCostRecords = BusinessDataServiceHelper.load("cal_costrecord", "writeoffperiod,entry.ancestorbillid," + flagField,
                new QFilter[]{subBillQfilter}, "id");
        for (DynamicObject record : subCostRecords) {
            // Each child's ancestor is taken from its first entry row; that id must be a key of
            // the maps built above.
            long ancestorbillid = record.getDynamicObjectCollection("entry").get(0).getLong("ancestorbillid");
            long writeoffperiod = record.getDynamicObject("writeoffperiod").getLong("id");
            // Example: a passed record that is not split flags all its split children; one
            // split-created with write-off period id 7 flags a child in period 9 but not one in 7.
            if(!splitCreateMap.get(ancestorbillid) || writeoffperiod>writeoffperiodMap.get(ancestorbillid)) {

                record.set(flagField, isVoucher);
            }
        }
        SaveServiceHelper.save(subCostRecords);

    }

    /**
     * 生成凭证后将成本记录（拆分生成的取其源头记录）的isvoucher标识为1
     * @param ids 操作的成本记录id
     */
    private void writeBackIsVoucherSelect(List<Long> ids){
        // Records are loaded sorted by id; the flag goes on the ancestor for split-created records
        // and on the record itself otherwise.
        QFilter idFilter = new QFilter("id", QCP.in, ids);
        DynamicObject[] ancestorRecords = BusinessDataServiceHelper.load("cal_costrecord", "id,issplitcreate,entry.ancestorbillid", new QFilter[]{idFilter}, "id");

        Set<Long> ancestorAndSelfIds = new HashSet<>();
        List<Object[]> paramList = new ArrayList<>();
        for (DynamicObject record : ancestorRecords) {
            Long selfId = record.getLong("id");
            // A split record without entry rows has no ancestor to flag and is skipped.
            if(record.getBoolean("issplitcreate")){
                DynamicObjectCollection recordEntry = record.getDynamicObjectCollection("entry");
                if(recordEntry.size() > 0){
                    Long ancestorbillid = recordEntry.get(0).getLong("ancestorbillid");
                    if(ancestorAndSelfIds.add(ancestorbillid)){
                        paramList.add(new Object[]{"1",ancestorbillid, "0"});
                    }
                }
            }else{
                if(ancestorAndSelfIds.add(selfId)){
                    paramList.add(new Object[]{"1",selfId, "0"});
                }
            }
        }
        // The fisvoucher = "0" condition turns only unflagged rows on, so re-running is harmless;
        // the set ensures each id is written once, e.g. two splits of ancestor 10 yield one row
        // for 10.
        String writeBackIsVoucherSQL = "update t_cal_calcostrecord set fisvoucher = ? where fid = ? and fisvoucher = ? ";
        if(!paramList.isEmpty()) {
            DB.executeBatch(DBRoute.of("cal"), writeBackIsVoucherSQL, paramList);
        }
    }

    /**
     * 删除凭证后，源头成本记录及其拆分记录都已无凭证时，将isvoucher标识为0
     * @param ids 操作的成本记录id
     */
    private void writeBackIsVoucherUncheck(List<Long> ids){

        //限定t_cal_calcostrecord按fid的分片查询范围
        try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                new ShardingHintContext.ShardingHintCondition[]{new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, ids)})) {
            // The hint limits shard routing for t_cal_calcostrecord to the given fid range for
            // every query issued before the context closes.
            ctx.set();

            QFilter idFilter = new QFilter("id", QCP.in, ids);
            Set<Long> ancestorIds = new HashSet<>(ids.size());
            Set<Long> writebackIds = new HashSet<>(ids.size());
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                    "id,issplitcreate,entry.ancestorbillid,isinitbill,dischargetype,isfivoucher,istempvoucher,isdischargevoucher,iscostcarryover,isfeevoucher", new QFilter[]{idFilter}, null)) {
                // A record is a candidate only when none of its five voucher flags is set; its
                // ancestor, or itself if not split, is then queued for clearing.
                for (Row row : dataSet) {
                    boolean isNotVoucher = !row.getBoolean("isfivoucher") && !row.getBoolean("istempvoucher") && !row.getBoolean("isdischargevoucher") && !row.getBoolean("iscostcarryover")  && !row.getBoolean("isfeevoucher");//一个都没有才清除
                    // Records that are opening bills with the bill-arrival clear discharge type
                    // ignore the temporary-voucher flag, so such a record can qualify while still
                    // flagged temporary.
                    if (row.getBoolean("isinitbill") && DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(row.getString("dischargetype"))) {
                        //期初单到冲回的记录不考虑暂估凭证
                        isNotVoucher = !row.getBoolean("isfivoucher") && !row.getBoolean("isdischargevoucher") && !row.getBoolean("iscostcarryover") && !row.getBoolean("isfeevoucher");
                    }
                    if (isNotVoucher) {
                        if (row.getBoolean("issplitcreate")) {
                            ancestorIds.add(row.getLong("entry.ancestorbillid"));
                        } else {
                            ancestorIds.add(row.getLong("id"));
                        }
                    }
                }
            }
            //源头记录的拆分记录
            QFilter ancFilter = new QFilter("entry.ancestorbillid", QCP.in, ancestorIds);
            // Both sets of the family are reread: every split child of the queued ancestors and
            // the ancestors themselves.
            DataSet ancNoVouchDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                    "id,issplitcreate,entry.ancestorbillid,isinitbill,dischargetype,isfivoucher,istempvoucher,isdischargevoucher,iscostcarryover,isfeevoucher", new QFilter[]{ancFilter}, null);
            //源头记录本身
            QFilter filter = new QFilter("id", QCP.in, ancestorIds);
            DataSet noVoucherDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                    "id,issplitcreate,entry.ancestorbillid,isinitbill,dischargetype,isfivoucher,istempvoucher,isdischargevoucher,iscostcarryover,isfeevoucher", new QFilter[]{filter}, null);
            // Listing the two existing DataSets in the resource header closes them along with
            // their union.
            try (ancNoVouchDataSet; noVoucherDataSet; DataSet unionDataSet = noVoucherDataSet.union(ancNoVouchDataSet)) {
                for (Row row : unionDataSet) {
                    // Any flag still set on a family member keeps the ancestor's fisvoucher; e.g.
                    // for ancestor 10 with splits 11 and 12, clearing 11 leaves 10 flagged while
                    // 12 still has a temporary voucher.
                    boolean isVoucher = row.getBoolean("isfivoucher") || row.getBoolean("istempvoucher") ||
                            row.getBoolean("isdischargevoucher") == true || row.getBoolean("iscostcarryover") == true || row.getBoolean("isfeevoucher") == true;//存在一个就不清除
                    if (row.getBoolean("isinitbill") && DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(row.getString("dischargetype"))) {
                        isVoucher = row.getBoolean("isfivoucher") || row.getBoolean("isdischargevoucher") || row.getBoolean("iscostcarryover") || row.getBoolean("isfeevoucher");
                    }

                    if (isVoucher) {
                        if (row.getBoolean("issplitcreate")) {
                            ancestorIds.remove(row.getLong("entry.ancestorbillid"));
                        } else {
                            ancestorIds.remove(row.getLong("id"));
                        }
                    }
                }
            }

            // What survives the removal is the list of ancestors with no voucher anywhere in their
            // family, sorted for a stable update order.
            writebackIds.addAll(ancestorIds);
            List<Long> writebackIdsList = new ArrayList<>(writebackIds);
            Collections.sort(writebackIdsList);
            if (writebackIdsList.size() > 0) {
                List<Object[]> params = new ArrayList<>(writebackIdsList.size());
                for (Long id : writebackIdsList) {
                    params.add(new Object[]{"0", id, "1"});
                }
                // The fisvoucher = "1" condition changes only rows currently flagged.
                DB.executeBatch(DBRoute.of("cal"), "update t_cal_calcostrecord set fisvoucher = ?  where fid = ? and fisvoucher = ? ",
                        params);
            }
        }
    }

    /**
     * Always returns null, so no cost adjustment deletion is refused here.
     */
    @Override
    public String validateDelCRCostAdjust(Set<Long> ids) {
        return null;
    }

    /**
     * Same loading step as the other bill types, for standard cost difference bills; isAddDap is
     * false, so no trackers are created.
     */
    @Override
    public void batchDiffBillWriteBack(String VoucherOperationValue, Map<Long, Set<Long>> voucherAdjustBillIdsMap, Map<Long, String> voucherNumMap) {
        Map<Long, DynamicObject> voucherMap = new HashMap<>(voucherAdjustBillIdsMap.size());
        if(!"2".equals(VoucherOperationValue)) {
            //删除凭证时无需加载总账凭证
            DynamicObject[] vouchers = BusinessDataServiceHelper.load("gl_voucher", "id,billno,org,booktype,bizdate,bookeddate,createtime,vouchertype,period.periodyear,period.periodnumber",
                    new QFilter("id", QCP.in, voucherAdjustBillIdsMap.keySet()).toArray());
            for (DynamicObject voucher : vouchers) {
                voucherMap.put(voucher.getLong("id"), voucher);
            }
        }
        batchDiffBillWriteBack(VoucherOperationValue, voucherAdjustBillIdsMap, voucherMap, false, voucherNumMap);
    }

    /**
     * Same flow as the adjustment batch against t_cal_stdcostdiff: generate sorted by voucher id,
     * delete in sorted chunks of more than batchNum ids, number update sorted by bill id.
     */
    private void batchDiffBillWriteBack(String VoucherOperationValue, Map<Long, Set<Long>> voucherDiffBillIdsMap, Map<Long, DynamicObject> voucherMap, boolean isAddDap, Map<Long, String> voucherNumMap) {
        long startTime = System.currentTimeMillis();
        Set<Long> voucherIds = new HashSet<>(16);
        List<Object[]> paramList = new ArrayList<>(voucherDiffBillIdsMap.size());
        Set<DynamicObject> dapTracks = new HashSet<>(voucherDiffBillIdsMap.size());
        Set<Long> allDiffBillIds = new HashSet<>(voucherDiffBillIdsMap.size());
        for (Set<Long> set : voucherDiffBillIdsMap.values()){
            allDiffBillIds.addAll(set);
        }

        for (Map.Entry<Long, Set<Long>> entry : voucherDiffBillIdsMap.entrySet()){
            Long voucherId = entry.getKey();
            Set<Long> diffBillSet = entry.getValue();
            if(diffBillSet.isEmpty()){
                continue;
            }
            voucherIds.add(voucherId);
            DynamicObject voucher = voucherMap.get(voucherId);
            if("1".equals(VoucherOperationValue)){//生成凭证更新凭证字段+track
                for (Long diffBillId : diffBillSet) {
                    paramList.add(new Object[]{"1",voucher.getString("billno"), voucher.getPkValue(), diffBillId});
                }
                if(isAddDap) {
                    dapTracks.addAll(getDapTracks("cal_stdcostdiffbill", voucher, diffBillSet));
                }
            }else if("2".equals(VoucherOperationValue)){//删除凭证在循环后统一处理
                continue;
            }else{//更新凭证号
                String voucherNum = voucherNumMap.get(voucherId);
                if(StringUtils.isEmpty(voucherNum)){
                    voucherNum = voucher.getString("billno");
                }
                for (Long diffBillId : diffBillSet) {
                    paramList.add(new Object[]{voucherNum, diffBillId});
                }
            }
        }

        if("1".equals(VoucherOperationValue)){//生成凭证更新凭证字段+track
            if(!paramList.isEmpty()){
                List<Object[]> sortedList = paramList.stream().sorted(Comparator.comparing(j -> Long.valueOf(j[2].toString()))).collect(Collectors.toList());
                List<List<Object[]>> splitList = CommonUtils.getSplitList(sortedList);
                for (List<Object[]> list : splitList){
                    try(TXHandle tx = TX.requiresNew()){
                        String updateSql = "update t_cal_stdcostdiff set fisvoucher = ?,fvouchernum = ?,fvoucherid = ? where fid = ?";
                        DB.executeBatch(DBRoute.of("cal"), updateSql, list);
                    }
                }
            }
            if(!dapTracks.isEmpty()){
                List<Set<DynamicObject>> splitList = CommonUtils.getSplitDynList(dapTracks);
                for (Set<DynamicObject> set : splitList){
                    try(TXHandle tx = TX.requiresNew()){
                        SaveServiceHelper.save(set.toArray(new DynamicObject[0]));
                    }
                }
            }
        }else if("2".equals(VoucherOperationValue)){//删除凭证更新凭证字段
            if(!allDiffBillIds.isEmpty()){
                List<Long> allDiffBillIdsList = new ArrayList<>(allDiffBillIds);
                Collections.sort(allDiffBillIdsList);
                List<Object[]> tempIdsParams = new ArrayList<>(batchNum);
                for (Long id : allDiffBillIdsList) {
                    tempIdsParams.add(new Object[]{'0', " ", 0, id});
                    if (tempIdsParams.size() > batchNum) {
                        try (TXHandle tx = TX.requiresNew()){
                            DB.executeBatch(DBRoute.of("cal"), "update t_cal_stdcostdiff set fisvoucher = ?,fvouchernum = ?,fvoucherid = ? where fid =? ", tempIdsParams);
                        }
                        tempIdsParams.clear();
                    }
                }
                if (!tempIdsParams.isEmpty()){
                    try (TXHandle tx = TX.requiresNew()){
                        DB.executeBatch(DBRoute.of("cal"), "update t_cal_stdcostdiff set fisvoucher = ?,fvouchernum = ?,fvoucherid = ? where fid =? ", tempIdsParams);
                    }
                    tempIdsParams.clear();
                }
            }
        }else{//更新凭证号
            if(!paramList.isEmpty()){
                // Ascending fid order for the number update, as in the adjustment batch.
                List<Object[]> sortedList = paramList.stream().sorted(Comparator.comparing(j -> Long.valueOf(j[1].toString()))).collect(Collectors.toList());
                List<List<Object[]>> splitList = CommonUtils.getSplitList(sortedList);
                for (List<Object[]> list : splitList){
                    try(TXHandle tx = TX.requiresNew()){
                        String updateSql = "update t_cal_stdcostdiff set fvouchernum = ? where fid = ?";
                        DB.executeBatch(DBRoute.of("cal"), updateSql, list);
                    }
                }
            }
        }
        if("1".equals(VoucherOperationValue) || "2".equals(VoucherOperationValue)) {
            // Recorded as type "A" under the standard cost difference form key.
            recordVoucherMetrics(VoucherOperationValue, "A", voucherIds.size(), startTime, "cal_stdcostd_voucher");
        }
    }

    /**
     * Labels carry the operation, type, document count and elapsed milliseconds; the recorded
     * value is whole seconds.
     */
    private void recordVoucherMetrics(String voucherOperationValue, String voucherType, int dataCount, long startTime, String form) {
        Map<String, String> metricsLabels = new HashMap<>(4);
        long costSecondmills = System.currentTimeMillis() - startTime;
        // Integer division truncates, e.g. 2500 ms gives a "cost" label of "2500" and a recorded
        // value of 2.
        long costSeconds = costSecondmills / 1000;
        metricsLabels.put("voucheropvalue", voucherOperationValue);
        metricsLabels.put("voucherType", voucherType);
        metricsLabels.put("dataCount", String.valueOf(dataCount));
        metricsLabels.put("cost", String.valueOf(costSecondmills));
        CalBizMetricsHelper.record(form, metricsLabels, costSeconds);
    }
}
