/*
 * Writes externally supplied costs into cost record entries and their per-sub-element detail rows,
 * and reads entry costs back. The sub-element path groups parameter maps by cost account and
 * widens a book date window over them. It queries the matching cost record rows, checks and builds
 * a CostInfo for each root entry, and apportions root costs to split-created entries by quantity.
 * It then batch-writes through SQL, on one thread or several, and can refresh balances. The
 * rule-mapped path copies business bill fields onto calc bill entries, recomputes cost record
 * entries with currency conversion, saves them and syncs their detail rows. The period cache and
 * cost element map persist across calls on one instance, while the hierarchy and pending-update
 * maps are cleared for each cost account.
 */
package kd.fi.cal.mservice;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.ext.macc.thread.MaccTaskType;
import kd.bos.ext.macc.thread.MaccThreadHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.business.process.inner.CalBillInfo;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalCustomEventCallHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.helper.MulCalBillSyncRuleHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.mservice.api.CostRecordCostUpdateService;

/**
 * Writes externally supplied costs into cost record entries and their sub-element detail rows, and
 * reads entry costs back. The period and cost element maps live on the instance; the hierarchy and
 * pending-update maps are cleared for each cost account.
 */
public class CostRecordCostUpdator implements CostRecordCostUpdateService {

    private static Log logger = LogFactory.getLog(CostRecordCostUpdator.class);

    /**
     * Keys read from each parameter map of updateCostByCostSubElement: costaccount and
     * bizbillentryid locate the entry, and costinfo holds a list of maps keyed by costsubelement,
     * price, cost and outsourcetype.
     */
    private static final String PARAMKEY_COSTACCOUNT = "costaccount";
    private static final String PARAMKEY_BIZBILLENTRYID = "bizbillentryid";
    private static final String PARAMKEY_COSTINFO = "costinfo";
    private static final String PARAMKEY_COSTSUBELEMENT = "costsubelement";
    private static final String PARAMKEY_PRICE = "price";
    private static final String PARAMKEY_COST = "cost";
    private static final String PARAMKEY_OUTSOURCETYPE = "outsourcetype";
    /**
     * Keys read from the parameter map of getRecordCost; bizbillentryids must hold a Set, and
     * ismainaccount must hold a boolean because both values are cast directly.
     */
    private static final String COSTACCOUNT_IDS = "costaccountids";
    private static final String BIZ_BILL_ENTRYIDS="bizbillentryids";
    private static final String BOOK_TYPE_IDS="booktypeids";
    private static final String IS_MAIN_ACCOUNT="ismainaccount";//ismainaccount=true 存货核算主账簿

    /**
     * Used only by the single-thread write path, together with UPDATE_ENTRY_COST_A, so each entry
     * costs two statements there; the parameter order must match the Object arrays built in
     * updateBillInfos.
     */
    private static final String UPDATE_ENTRY_COST = "update t_cal_calcostrecordentry set funitactualcost=? , factualcost = ?, funitmaterialcost = ?, fmaterialcost = ?, funitfee = ?, ffee = ?, funitprocesscost = ?, fprocesscost = ?, fcostpricesource = ?, fdesignatedcost = ? where fentryid = ?";
    private static final String UPDATE_ENTRY_COST_A = "update t_cal_calcostrecordentry set funitmanufacturecost = ?, fmanufacturecost = ?, funitresource = ?, fresource = ? where fentryid = ?";
    /**
     * A detail row that already exists for an entry and sub element is updated by its detail id;
     * otherwise INSERT_DETAIL_COST creates it with a freshly generated id.
     */
    private static final String UPDATE_DETAIL_COST = "update t_cal_costrecord_detail set funitactualcost = ? , factualcost = ? where fdetailid = ?";
    private static final String INSERT_DETAIL_COST = "insert into t_cal_costrecord_detail(fdetailid,fentryid,fcostelementid,fcostsubelementid,fmaterialid,fbaseunitid,fbaseqty,funitactualcost,factualcost,fcurrencyid) values(?,?,?,?,?,?,?,?,?,?)";

    /**
     * Combined form of UPDATE_ENTRY_COST and UPDATE_ENTRY_COST_A, used by updateCost on the
     * multi-thread path so each entry needs only one statement.
     */
    private static final String UPDATE_ENTRY_ALL_COST = "update t_cal_calcostrecordentry set funitactualcost=? , factualcost = ?, funitmaterialcost = ?, fmaterialcost = ?, funitfee = ?, ffee = ?, funitprocesscost = ?, fprocesscost = ?, fcostpricesource = ?, fdesignatedcost = ?, funitmanufacturecost = ?, fmanufacturecost = ?, funitresource = ?, fresource = ? where fentryid = ?";

    /**
     * Joins cost account id and business entry id into the lookup key of the parameter maps, e.g.
     * account 100 and entry 200 give "100#200".
     */
    private static final String CONNECTOR = "#";

    private static final Long IM_PURINBILL_STD_BT_S = 366348248593474560L;  // 标准采购入库单业务类型

    /**
     * Each returned row is one entry paired with one of its detail rows (subentrycostelement), so
     * an entry with three detail rows appears three times; callers build the entry's CostInfo on
     * the first row and attach detail ids on every row.
     */
    private static final String QUERY_FIELDS = "id," +
            "billno," +
            "costaccount," +
            "costaccount.calpolicy.calbycostelement as calbycostelement," +
            "costaccount.costtype as costtype," +
            "period," +
            "issplitcreate," +
            "issplit," +
            "issubbillinvoiceverify," +
            "billtype," +
            "isvoucher," +
            "localcurrency," +
            "localcurrency.priceprecision as priceprecision," +
            "localcurrency.amtprecision as amtprecision," +
            "entry.id as entryid," +
            "entry.seq as seq," +
            "entry.baseunit as baseunit," +
            "entry.material as material," +
            "entry.baseqty as baseqty," +
            "entry.bizbillentryid as bizbillentryid," +
            "entry.ancestorentryid as ancestorentryid," +
            "entry.fatherentryid as fatherentryid," +
            "entry.accounttype as accounttype," +
            "entry.subentrycostelement.id as detailid," +
            "entry.subentrycostelement.costsubelement as costsubelement,"
            + "entry.costpricesource as costpricesource";

    /**
     * Every sub-element cost is filed under this sub element when the account's policy does not
     * calculate by cost element.
     */
    private static final long DEFAULT_MATERIAL_SUBCOSTELEMENT = 773175233367685120L;  // 00101-默认材料成本要素子要素

    /**
     * Each pending batch list is flushed to the database once it holds this many rows, before the
     * next row is added.
     */
    private static final int BATCH_SIZE = 100000;

    // 缓存成本账簿对应的当前期间
    private Map<Long, Long> currentPeriodCache = new HashMap<>(16);
    // 缓存成本要素以及子要素的ID,Type
    private Map<Long, CostElement> costElementMap = null;
    // 缓存层级关系
    private Map<Long, List<Long>> rootToLeaf = new HashMap<>(16);
    // 更新成本的主要数据
    private Map<Long, CostInfo> costUpdateInfoMap = new HashMap<>(16);

    /**
     * Read once when the instance is created; it chooses between BalanceOpInvoker with record ids
     * and BalanceCalculator with entry ids when balances are refreshed.
     */
    private boolean isNewBalance = CalBalanceModelHelper.isNewBalance();

    /**
     * Fields loaded for calc bill rules in getCalBillRules; getFieldMapping reads the fieldmap
     * entries and updateRecordCost reads calbill.number.
     */
    private static final String CALRULEFIELDS = "id,number,calbill.id,calbill.number,fieldmap.calfield,fieldmap.sourcefield,fieldmap.isorgfield,fieldmap.orgtype,filter,filter_tag,fieldmap.isextendfield,errortip";

    /**
     * Fields of the cost account read by updateRecordCost and convertAmount: tax support,
     * calculation by element, local currency, its amount precision and the exchange rate table.
     */
    private static final String COSTACCOUNTFIELDS =  "id,name,number,calpolicy,calpolicy.currency,calpolicy.currency.amtprecision,calpolicy.currency.priceprecision,dividebasis,calpolicy.currency.number,calpolicy.currency.name,"
            + "calpolicy.convertmode,calpolicy.exratetable,calpolicy.calbycostelement,"
            + "calpolicy.supporttaxamt,"
            + "calorg,calorg.name,calorg.number";

    /**
     * Without common parameters the balance refresh after writing stays on.
     */
    @Override
    public Map<Long,String> updateCostByCostSubElement(List<Map<String, Object>> paramList) {
        return doUpdateCostByCostSubElement(paramList,null);
    }

    @Override
    public Map<Long,String> updateCostByCostSubElement(List<Map<String, Object>> paramList,Map<String, Object> commParam) {
        return doUpdateCostByCostSubElement(paramList,commParam);
    }

    @Override
    public String checkCostRecordUpdateValidate(Map<String, Map<String, Set<Long>>> checkData) {
        return "";
    }

    @Override
    public String updateCostRecordCostByIsm(Long logId, Long timestamp, Map<String, List<Map<String, Object>>> executeData) {
        return "";
    }

    /**
     * Returns null for a null or empty list; otherwise returns a map from business entry id to the
     * error message of each entry that was rejected, and entries not in the map were written.
     * Accounts are handled one at a time, and all costs of an account are written before the next
     * account's rows are read.
     */
    private Map<Long,String> doUpdateCostByCostSubElement(List<Map<String, Object>> paramList,Map<String, Object> commParam){
        if (paramList == null || paramList.isEmpty()) {
            return null;
        }

        Map<String, Map<String, Object>> costInfoMap = new HashMap<>(paramList.size());
        Map<Long, Set<Long>> entryids = new HashMap<>(16);
        Map<Long, Boolean> isUpdateBals = new HashMap<>(16);
        Map<Long, Date> cat2StartDateMap = new HashMap<>(16);
        Map<Long, Date> cat2EndDateMap = new HashMap<>(16);
        Map<Long, Date> cat2CurrentPeriodBeginDateMap = new HashMap<>(16);
        Map<Long, Date> cat2CurrentPeriodEndDateMap = new HashMap<>(16);
        // The balance flag comes from the shared commParam, so every parameter of one account ends
        // up with the same flag.
        for (Map<String, Object> param : paramList) {
            Long costAccount = (Long) param.get(PARAMKEY_COSTACCOUNT);
            Long bizBillEntryId = (Long) param.get(PARAMKEY_BIZBILLENTRYID);
            Boolean isUpdateBalAtEnd=Boolean.TRUE;
            if(commParam !=null && commParam.get("isupdatebal") !=null){
                isUpdateBalAtEnd=(Boolean) commParam.get("isupdatebal");
            }

            // A second parameter for the same account and business entry replaces the first, so
            // only the last one's costs are used.
            costInfoMap.put(costAccount + CONNECTOR + bizBillEntryId, param);
            isUpdateBals.put(costAccount, isUpdateBalAtEnd);

            Set<Long> billEntryIdSet = entryids.computeIfAbsent(costAccount, k -> new HashSet<>(16));
            billEntryIdSet.add(bizBillEntryId);

            // The account's window starts at the earliest start date among its parameters; a
            // parameter without one counts with the begin date of the account's current period.
            // Example: if one parameter starts on the 10th and another has no date while the
            // period begins on the 1st, the window starts on the 1st.
            if (param.get("startdate") != null) {
                Date startDate = (Date) param.get("startdate");
                Date currDate = cat2StartDateMap.get(costAccount);
                if (currDate == null && startDate != null) {
                    cat2StartDateMap.put(costAccount, startDate);
                } else if (startDate != null && currDate.after(startDate)) {
                    cat2StartDateMap.put(costAccount, startDate);
                }
            } else {
                // The current period is looked up at most once per account in this call; if the
                // account has no current period the fallback is skipped and this parameter does
                // not move the window.
                if (!cat2CurrentPeriodBeginDateMap.containsKey(costAccount)) {
                    DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount);
                    if (period != null) {
                        cat2CurrentPeriodBeginDateMap.put(costAccount, period.getDate("begindate"));
                    }
                }
                if (cat2CurrentPeriodBeginDateMap.containsKey(costAccount)) {
                    Date startDate = cat2CurrentPeriodBeginDateMap.get(costAccount);
                    Date currDate = cat2StartDateMap.get(costAccount);
                    if (currDate == null && startDate != null) {
                        cat2StartDateMap.put(costAccount, startDate);
                    } else if (startDate != null && currDate.after(startDate)) {
                        cat2StartDateMap.put(costAccount, startDate);
                    }
                }
            }

            // The end of the window is the latest end date, with the current period's end date
            // standing in for parameters that give none, mirroring the start date logic above.
            if (param.get("enddate") != null) {
                Date endDate = (Date) param.get("enddate");
                Date currDate = cat2EndDateMap.get(costAccount);
                if (currDate == null && endDate != null) {
                    cat2EndDateMap.put(costAccount, endDate);
                } else if (endDate != null && currDate.before(endDate)) {
                    cat2EndDateMap.put(costAccount, endDate);
                }
            } else {
                if (!cat2CurrentPeriodEndDateMap.containsKey(costAccount)) {
                    DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount);
                    if (period != null) {
                        cat2CurrentPeriodEndDateMap.put(costAccount, period.getDate("enddate"));
                    }
                }
                if (cat2CurrentPeriodEndDateMap.containsKey(costAccount)) {
                    Date endDate = cat2CurrentPeriodEndDateMap.get(costAccount);
                    Date currDate = cat2EndDateMap.get(costAccount);
                    if (currDate == null && endDate != null) {
                        cat2EndDateMap.put(costAccount, endDate);
                    } else if (endDate != null && currDate.before(endDate)) {
                        cat2EndDateMap.put(costAccount, endDate);
                    }
                }
            }
        }

        Map<Long, String> errorInfoMap = new HashMap<>();
        for (Map.Entry<Long, Set<Long>> entry : entryids.entrySet()) {
            Long costAccountId = entry.getKey();
            // One query per cost account, limited to that account's business entries and its date
            // window; a null data set skips the account without writing anything.
            DataSet dataSet = getCostRecordDataSet(costAccountId, entry.getValue(), cat2StartDateMap, cat2EndDateMap);
            if (dataSet == null) {
                continue;
            }
            // Both maps are reused across accounts, so clearing them keeps one account's entries
            // and hierarchy from being written again under the next account's sharding hint.
            costUpdateInfoMap.clear();
            rootToLeaf.clear();
            // 收集本次更新的核算成本记录id
            List<Long> recordIds=new ArrayList<>(16);
            // 根源
            DataSet rootBillSet = dataSet.copy().filter("issplitcreate = false");
            try (dataSet; rootBillSet) {
                while (rootBillSet.hasNext()) {
                    Row row = rootBillSet.next();
                    Long entryid = row.getLong("entryid");
                    Long bizbillentryid = row.getLong("bizbillentryid");
                    // Once an entry has an error its later rows are skipped, so it gets no
                    // CostInfo and nothing is written for it.
                    if (errorInfoMap.containsKey(bizbillentryid)) {
                        continue;
                    }

                    // The checks below run only on the first row of each entry; later rows of the
                    // same entry find the CostInfo and only attach their detail ids.
                    CostInfo costInfo = costUpdateInfoMap.get(entryid);
                    if (costInfo == null) {
                        // 先报错，再处理
                        Long costaccount = row.getLong("costaccount");
                        String billno = row.getString("billno");

                        boolean isvoucher = row.getBoolean("isvoucher");
                        if (isvoucher) {
                            String msg = String.format(ResManager.loadKDString("“%1$s”已生成凭证不允许更新。", "CostRecordCostUpdator_6", "fi-cal-mservice"), getBillExceptionHead(billno));
                            errorInfoMap.put(bizbillentryid, msg);
                            continue;
                        }

                        Boolean issubbillinvoiceverify = row.getBoolean("issubbillinvoiceverify");
                        Long billtype = row.getLong("billtype");
                        // Invoice verification on a sub bill blocks the update only for this one
                        // business type; the rule-mapped path in checkCostRecordInfo blocks it for
                        // every type.
                        if (issubbillinvoiceverify && IM_PURINBILL_STD_BT_S.equals(billtype)) {
                            String msg = String.format(ResManager.loadKDString("“%1$s”子单已发票核销不允许更新。", "MaterialCostUpdateServiceImpl_5", "fi-cal-mservice"), billno);
                            errorInfoMap.put(bizbillentryid, msg);
                            continue;
                        }

                        Long period = row.getLong("period");
                        // The record's period id is compared numerically with the account's cached
                        // current period id; any smaller id counts as an earlier period and is
                        // rejected.
                        if (period.compareTo(getCurrentPeriodID(costaccount)) < 0) {
                            String msg = String.format(ResManager.loadKDString("“%1$s”为往期单据不允许更新。", "MaterialCostUpdateServiceImpl_4", "fi-cal-mservice"), billno);
                            errorInfoMap.put(bizbillentryid, msg);
                            continue;
                        }

                        String accounttype = row.getString("accounttype");
                        Integer seq = row.getInteger("seq");
                        // Only first-in-first-out and moving average are rejected here; standard
                        // cost entries pass, unlike in checkCostRecordInfo.
                        if (AccountTypeEnum.FIN_FOUT.getValue().equals(accounttype) || AccountTypeEnum.MOVE_ADD_AVERAGE.getValue().equals(accounttype)) {
                            String msg = String.format(ResManager.loadKDString("“%1$s”的计价方法为实时移动或先进先出不允许更新。", "MaterialCostUpdateServiceImpl_2", "fi-cal-mservice"), getEntryExceptionHead(billno,seq));
                            errorInfoMap.put(bizbillentryid, msg);
                            continue;
                        }

                        // The parameter map is found with the row's own account and business
                        // entry, so it matches the key built when the parameters were collected.
                        Map<String, Object> paramMap = costInfoMap.get(costaccount + CONNECTOR + bizbillentryid);
                        List<Map<String, Object>> costInfos = (List<Map<String, Object>>) paramMap.get(PARAMKEY_COSTINFO);

                        costInfo = createCostInfo(row, costInfos);
                        costUpdateInfoMap.put(entryid, costInfo);
                    }

                    // Marks the existing detail row for this sub element; if no cost was supplied
                    // for it, a zero price and cost entry is created, so that detail row is later
                    // updated to zero.
                    costInfo.setDetailID(row.getLong("costsubelement"), row.getLong("detailid"));
                    recordIds.add(row.getLong("id"));
                }

                // 组织关系
                buildBillRelations(dataSet, errorInfoMap);
            }

            // 计算中间环节的成本
            calculateChildEntryCost();

            // 按分表字段设置过滤条件
            try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_cal_calcostrecord",
                    new HintCondition[]{
                            new HintCondition("fcostaccount", FilterType.eq, costAccountId),
                            new HintCondition("fbookdate", FilterType.ge, cat2StartDateMap.get(costAccountId)),
                            new HintCondition("fbookdate", FilterType.le, cat2EndDateMap.get(costAccountId))
                    })) {
                // Runs inside the sharding hint above, which limits the record table to this
                // account and the same book date window as the query. It writes every CostInfo in
                // costUpdateInfoMap, which is keyed by entry id and holds this account's entries.
                updateBillInfos(isUpdateBals.get(costAccountId));//更新请求，根据设置走不同的更新方法
            }
            // 触发成本更新事件
            CalCustomEventCallHelper.calApiCostUpdateEventCall(recordIds);
        }
        return errorInfoMap;
    }

    //根据设置走不同的更新方法
    private void updateBillInfos(Boolean isUpdateBal){
        // A database parameter sets the thread count; any value above one switches to the
        // multi-thread path, where each batch commits in its own transaction.
        int threadCount = CalDbParamServiceHelper.getInteger(CalDbParamConstant.UPDATE_CALCRD_ISMULTHRD);
        if(threadCount>1){
            updateBillInfosByMulThreads(threadCount,isUpdateBal);
            return;
        }
        //常规更新处理
        try(TXHandle handler = TX.requiresNew();){
            // 更新对应的值
             IDGenerator idGenerator = new IDGenerator("t_cal_costrecord_detail");
             // All batches and the balance refresh below run inside the new transaction opened
             // just above.
             DBRoute route = new DBRoute("cal");
             List<Object[]> update_Record_List = new ArrayList<>(BATCH_SIZE);
             List<Object[]> update_Record_A_List = new ArrayList<>(BATCH_SIZE);
             List<Object[]> update_Detail_List = new ArrayList<>(BATCH_SIZE);
             List<Object[]> insert_Detail_List = new ArrayList<>(BATCH_SIZE);
             for (CostInfo costInfo : costUpdateInfoMap.values()) {
                 // An empty stored source is replaced by the designated-cost source value, while
                 // any other stored source is resolved through CostPriceSourceTypeEnum.
                 String costpricesource = costInfo.costpricesource;
                 // 成本来源是空的,使用指定
                 costpricesource = CostPriceSourceTypeEnum.getCostPriceSourceValue(costpricesource, CostPriceSourceTypeEnum.COST_PAY_ABLE_SPECIFICATION.getValue());

                 // Flushing before the add keeps each executed batch at no more than BATCH_SIZE
                 // rows.
                 if (update_Record_List.size() >= BATCH_SIZE) {
                     DB.executeBatch(route, UPDATE_ENTRY_COST, update_Record_List);
                     update_Record_List.clear();
                 }
                 update_Record_List.add(new Object[]{costInfo.unitActualCost, costInfo.actualCost,
                         costInfo.unitMaterialCost, costInfo.materialCost,
                         costInfo.unitFee, costInfo.fee,
                         costInfo.unitProcessCost, costInfo.processCost,
                         costpricesource,
                         CostPriceSourceTypeEnum.COST_PAY_ABLE_SPECIFICATION.getDesignated(),//增加子要素更新成本来源指定成本
                         costInfo.entryid});
                 if (update_Record_A_List.size() >= BATCH_SIZE) {
                     DB.executeBatch(route, UPDATE_ENTRY_COST_A, update_Record_A_List);
                     update_Record_A_List.clear();
                 }
                 // Manufacture and resource costs go through a second statement for the same
                 // entry, so each entry contributes one row to both lists.
                 update_Record_A_List.add(new Object[]{costInfo.unitManufactureCost, costInfo.manufactureCost,
                         costInfo.unitResource, costInfo.resource,
                         costInfo.entryid});

                 // 更新子要素详情
                 for (Map.Entry<Long, Object[]> entry : costInfo.subElementCostMap.entrySet()) {
                     Long subElementId = entry.getKey();
                     BigDecimal price = (BigDecimal)entry.getValue()[0];
                     BigDecimal cost = (BigDecimal)entry.getValue()[1];
                     Object detailId = entry.getValue()[2];

                     // No detail id means the query found no detail row for this sub element, so
                     // one is inserted with a new id and with the element id looked up from the
                     // sub-element cache; a sub element missing from the cache makes
                     // getCostElement return null here.
                     if (detailId == null) {
                         if (insert_Detail_List.size() >= BATCH_SIZE) {
                             DB.executeBatch(route, INSERT_DETAIL_COST, insert_Detail_List);
                             insert_Detail_List.clear();
                         }
                         // 对应子要素ID未找到数据，插入数据
                         insert_Detail_List.add(new Object[]{idGenerator.getId(), costInfo.entryid, getCostElement(subElementId).id, subElementId,
                                 costInfo.material, costInfo.baseunit, costInfo.baseqty,
                                 price, cost, costInfo.currency});
                     } else {
                         if (update_Detail_List.size() >= BATCH_SIZE) {
                             DB.executeBatch(route, UPDATE_DETAIL_COST, update_Detail_List);
                             update_Detail_List.clear();
                         }
                         update_Detail_List.add(new Object[]{price, cost,detailId});
                     }
                 }
             }
             // 剩余的数据保存进去
             if (!update_Record_List.isEmpty()) {
                 DB.executeBatch(route, UPDATE_ENTRY_COST, update_Record_List);
             }
            if (!update_Record_A_List.isEmpty()) {
                DB.executeBatch(route, UPDATE_ENTRY_COST_A, update_Record_A_List);
            }
             if (!update_Detail_List.isEmpty()) {
                 DB.executeBatch(route, UPDATE_DETAIL_COST, update_Detail_List);
             }
             if (!insert_Detail_List.isEmpty()) {
                 DB.executeBatch(route, INSERT_DETAIL_COST, insert_Detail_List);
             }
            // The balance refresh runs only after every cost row above is written and inside the
            // same transaction.
            if(isUpdateBal){
                if (isNewBalance){
                    // The newer balance operation takes record header ids, so they are looked up
                    // from the entry ids written in this pass.
                    Set<Long> idSet = new HashSet<>();
                    try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                            "cal_costrecord",
                            "id",
                            new QFilter("entry.id", "in", costUpdateInfoMap.keySet()).toArray(),//只传本次更新成本的分录id
                            null)){
                        for (Row row : dataSet){
                            idSet.add(row.getLong("id"));
                        }
                    }
                    new BalanceOpInvoker().invokeCostRecordUpdateBalOp(idSet,
                            BalanceSourceEnum.COST_UPDATE_INTERFACE);
                }else {
                    // The older calculator takes the written entry ids directly.
                    BalanceCalculator calculator=new BalanceCalculator();
                    calculator.updateBalance4Others(costUpdateInfoMap.keySet().toArray(),
                            BalanceSourceEnum.COST_UPDATE_INTERFACE);
                }
            }
         }
    }

    /**
     * 从最顶层按原单比例分摊成本给子单
     */
    private void calculateChildEntryCost() {
        // Each root's sub-element costs are apportioned to its children by quantity: child cost =
        // root cost × child qty ÷ root qty, rounded HALF_UP to the child's amount precision, while
        // the unit price is copied unchanged. Example: root cost 100.00 for qty 3 gives each child
        // of qty 1 a cost of 33.33, so three children total 99.99.
        for (Map.Entry<Long, List<Long>> entry : rootToLeaf.entrySet()) {
            Long rootId = entry.getKey();
            CostInfo rootCostInfo = costUpdateInfoMap.get(rootId);
            BigDecimal rootQty = rootCostInfo.baseqty;

            List<Long> childSet = entry.getValue();
            int size = childSet.size();

            Map<Long, BigDecimal> currentTotalCost = new HashMap<>();
            for (int i = 0; i < size; i++) {
                Long childId = childSet.get(i);
                CostInfo childCostInfo = costUpdateInfoMap.get(childId);

                for (Map.Entry<Long, Object[]> elementEntry : rootCostInfo.subElementCostMap.entrySet()) {
                    Long subElementId = elementEntry.getKey();
                    BigDecimal price = (BigDecimal)elementEntry.getValue()[0];
                    BigDecimal cost = (BigDecimal)elementEntry.getValue()[1];
                    BigDecimal childCost = null;
                    // 按子单数量占根单数量的比例分摊
                    childCost = cost.multiply(childCostInfo.baseqty).divide(rootQty, childCostInfo.amtprecision, RoundingMode.HALF_UP);
                    BigDecimal currentTotalElementCost = currentTotalCost.get(subElementId);
                    if (currentTotalElementCost == null) {
                        currentTotalElementCost = childCost;
                    } else {
                        currentTotalElementCost = currentTotalElementCost.add(childCost);
                    }
                    currentTotalCost.put(subElementId, childCost);
                    // A null outsourcing type and false are passed, so child amounts are always
                    // filed by sub-element type, never by outsourcing type.
                    addCostInfoBySubElement(childCostInfo, elementEntry.getKey(), price, childCost, null, false);
                }
                
            }
        }
    }

    /**
     * 分录间的关系
     *
     * @param dataSet
     * @param errorInfoMap
     */
    private void buildBillRelations(DataSet dataSet, Map<Long, String> errorInfoMap) {
        // Reads only split-created rows; they are skipped when their business entry already has an
        // error.
        try (DataSet childBillSet = dataSet.filter("issplitcreate = true")) {
            while (childBillSet.hasNext()) {
                Row row = childBillSet.next();
                Long entryid = row.getLong("entryid");
                Long rootId = row.getLong("ancestorentryid");
                Long bizbillentryid = row.getLong("bizbillentryid");
                if (errorInfoMap.containsKey(bizbillentryid)) {
                    continue;
                }
                // Split-created entries get a CostInfo with quantity and precision but no amounts.
                // They receive amounts only through calculateChildEntryCost. As for a root, the
                // CostInfo is built on the entry's first row, and each row attaches its detail row.
                CostInfo costInfo = costUpdateInfoMap.get(entryid);
                if (costInfo == null) {
                    costInfo = createCostInfo(row, null);
                    costUpdateInfoMap.put(entryid, costInfo);
                    // 不是子单
                    if (!row.getBoolean("issplit")) {
                        List<Long> childIdSet = rootToLeaf.computeIfAbsent(rootId, k-> new LinkedList<>());
                        childIdSet.add(entryid);
                    }
                }
                costInfo.setDetailID(row.getLong("costsubelement"), row.getLong("detailid"));
            }
        }
    }

    /**
     * Rows come from the sub-entity with datatype A excluded, inside the account's book date
     * window, and ordered by entry id so all rows of one entry are adjacent.
     */
    private DataSet getCostRecordDataSet(Long costAccount, Set<Long> bizBillEntryIds, Map<Long, Date> cat2StartDateMap, Map<Long, Date> cat2EndDateMap) {
        QFilter filter = new QFilter("costaccount", "=", costAccount);
        filter = filter.and("entry.bizbillentryid", "in", bizBillEntryIds);
        filter = filter.and("datatype", "!=", "A"); // 委外工序数据，过滤掉
        filter = filter.and("bookdate", ">=", cat2StartDateMap.get(costAccount));
        filter = filter.and("bookdate", "<=", cat2EndDateMap.get(costAccount));
        return QueryServiceHelper.queryDataSet(CostRecordCostUpdator.class.getName(), "cal_costrecord_subentity", QUERY_FIELDS, filter.toArray(), "entry.id");
    }

    /**
     * The current period is cached per instance and never refreshed, so a long-lived instance
     * keeps using the period it first read.
     */
    private Long getCurrentPeriodID(Long costAccountID) {
        Long periodId = currentPeriodCache.get(costAccountID);
        if (periodId == null) {
            periodId = PeriodHelper.getCurrentPeriod(costAccountID).getLong("id");
            currentPeriodCache.put(costAccountID, periodId);
        }
        return periodId;
    }

    /**
     * 获取异常信息抬头
     */
    private String getEntryExceptionHead(String billno,Integer seq){
        return String.format(ResManager.loadKDString("单据（编号：%1$s）第%2$s行分录", "CostRecordCostUpdator_41", "fi-cal-mservice"), billno,seq);
    }

    /**
     * 获取异常信息抬头
     */
    private String getBillExceptionHead(String billno){
        return String.format(ResManager.loadKDString("单据（单据编号：%1$s）", "CostRecordCostUpdator_51", "fi-cal-mservice"), billno);
    }

    /**
     * On the first call, every synced sub element is joined with its element detail and cached for
     * the instance; later calls only read the map. The value holds the parent cost element id and
     * the sub-element type, and if a sub element is linked to several elements the last row read
     * wins.
     */
    private CostElement getCostElement(Long costSubElement) {
        if (costElementMap != null) {
            return costElementMap.get(costSubElement);
        }
        costElementMap = new HashMap<>();
        // 只取已同步的子要素
        QFilter q = new QFilter("syncflag", "=", "1");
        try (DataSet subElementSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cad_subelement", "id,name,type", q.toArray(), null);
             DataSet relationSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cad_elementdetail", "element,subelement", null, null);
             DataSet finalSet = subElementSet.join(relationSet, JoinType.INNER).on("id", "subelement").select(new String[]{"id", "name", "type", "element"}).finish()) {
            while (finalSet.hasNext()) {
                Row row = finalSet.next();
                Long id = row.getLong("id");
                costElementMap.put(id, new CostElement(row.getLong("element"), row.getString("type")));
            }
        }
        return costElementMap.get(costSubElement);
    }

    /**
     * Root entries pass the caller's cost list; split-created entries pass null and keep only
     * identity, quantity, precision and currency, with all amounts at zero.
     */
    private CostInfo createCostInfo(Row row, List<Map<String, Object>> costInfos) {
        CostInfo info = new CostInfo();
        info.entryid = row.getLong("entryid");
        info.material = row.getLong("material");
        info.baseunit = row.getLong("baseunit");
        info.calbycostelement = row.getBoolean("calbycostelement");
        info.amtprecision = row.getInteger("amtprecision");
        info.currency = row.getLong("localcurrency");
        BigDecimal qty = row.getBigDecimal("baseqty");
        info.baseqty = qty;
        info.costpricesource = row.getString("costpricesource");   // 原始成本来源

        if (costInfos == null) {
            return info;
        }

        // 若传进来的加工费带外工类型，则为外工，否则为自制
        boolean isWWCostType = false;
        // If any item carries an outsourcing type, every item of this entry is filed by
        // outsourcing type in addCostInfoBySubElement.
        for (Map<String, Object> costInfo : costInfos) {
            String ww_costtype = (String) costInfo.get(PARAMKEY_OUTSOURCETYPE);
            if(!StringUtils.isEmpty(ww_costtype)) {
                isWWCostType = true;
                break;
            }
        }
        for (Map<String, Object> costInfo : costInfos) {
            Long costsubelement = (Long)costInfo.get(PARAMKEY_COSTSUBELEMENT);
            BigDecimal price = (BigDecimal)costInfo.get(PARAMKEY_PRICE);
            BigDecimal cost = (BigDecimal)costInfo.get(PARAMKEY_COST);
            String ww_costtype = (String) costInfo.get(PARAMKEY_OUTSOURCETYPE);
            // A missing price is derived at scale 10, e.g. cost 10 for qty 3 gives 3.3333333333; a
            // zero quantity makes the division throw ArithmeticException.
            if (price == null) {
                int pricePrecision = 10;
                price = cost.divide(qty, pricePrecision, RoundingMode.HALF_UP);  // 单位加工费不用考虑精度
            }
            // A missing cost is price × qty rounded to the currency's amount precision, e.g. price
            // 2.5 for qty 3 at precision 2 gives 7.50; if price and cost are both null, a
            // NullPointerException is thrown.
            if (cost == null) {
                Integer amtPrecision = row.getInteger("amtprecision");
                cost = price.multiply(qty).setScale(amtPrecision.intValue(), RoundingMode.HALF_UP);   // 金额需要考虑精度
            }

            addCostInfoBySubElement(info, costsubelement, price, cost, ww_costtype, isWWCostType);
        }
        return info;
    }

    /**
     * Adds one price and cost to the entry's sub-element map, summing with any earlier amount for
     * the same sub element, then adds them to one cost bucket and to the actual cost totals. A sub
     * element missing from the synced cache throws KDBizException.
     */
    private void addCostInfoBySubElement(CostInfo costInfo, Long costsubelement, BigDecimal price, BigDecimal cost, String ww_costtype, boolean isWWCostType) {
        if(!costInfo.calbycostelement){
            costsubelement=DEFAULT_MATERIAL_SUBCOSTELEMENT;//	00101-默认材料成本要素子要素
        }
        CostElement element = getCostElement(costsubelement);
        if (element == null) {
            throw new KDBizException(ResManager.loadKDString("存在未同步存货核算的成本子要素，请检查成本子要素基础数据。", "MaterialCostUpdateServiceImpl_19", "fi-cal-mservice"));
        }
        // When the account does not calculate by element, every item maps to the default sub
        // element, so several supplied items merge into one summed entry here.
        Object[] costArr = costInfo.subElementCostMap.get(costsubelement);
        if (costArr == null) {
            costArr = new Object[]{price, cost, null};
            costInfo.subElementCostMap.put(costsubelement, costArr);
        } else {
            costArr[0] = ((BigDecimal)costArr[0]).add(price);
            costArr[1] = ((BigDecimal)costArr[1]).add(cost);
        }
        // 外工且不按要素核算时按外工类型归集，否则按子要素类型归集
        if (isWWCostType && !costInfo.calbycostelement) {
            if("D".equals(ww_costtype)) {   // 直接材料费
                costInfo.unitMaterialCost = costInfo.unitMaterialCost.add(price);
                costInfo.materialCost = costInfo.materialCost.add(cost);
            } else if("B".equals(ww_costtype)) {  // 制造费用
                costInfo.unitFee = costInfo.unitFee.add(price);
                costInfo.fee = costInfo.fee.add(cost);
            } else if("C".equals(ww_costtype)) {    // 资源费用
                costInfo.unitManufactureCost = costInfo.unitManufactureCost.add(price);
                costInfo.manufactureCost = costInfo.manufactureCost.add(cost);
            } else if("A".equals(ww_costtype)) {    // 可归属加工费用
                costInfo.unitProcessCost = costInfo.unitProcessCost.add(price);
                costInfo.processCost = costInfo.processCost.add(cost);
            }
            else {
                costInfo.unitMaterialCost = costInfo.unitMaterialCost.add(price);
                costInfo.materialCost = costInfo.materialCost.add(cost);
            }
        } else {
            // Otherwise the sub-element type picks the bucket: 001 material, 002 fee, 003
            // manufacture, 004 resource, and anything else process.
            if (element.type.equals("001")) {   // 材料费
                costInfo.unitMaterialCost = costInfo.unitMaterialCost.add(price);
                costInfo.materialCost = costInfo.materialCost.add(cost);
            } else if (element.type.equals("002")) {    // 费用
                costInfo.unitFee = costInfo.unitFee.add(price);
                costInfo.fee = costInfo.fee.add(cost);
            } else if (element.type.equals("003")) {    // 制造费用
                costInfo.unitManufactureCost = costInfo.unitManufactureCost.add(price);
                costInfo.manufactureCost = costInfo.manufactureCost.add(cost);
            } else if (element.type.equals("004")) {   // 资源费用
                costInfo.unitResource = costInfo.unitResource.add(price);
                costInfo.resource = costInfo.resource.add(cost);
            } else {
                costInfo.unitProcessCost = costInfo.unitProcessCost.add(price);
                costInfo.processCost = costInfo.processCost.add(cost);
            }
        }

        // Actual unit cost and actual cost always accumulate every amount, so they equal the sum
        // of all buckets.
        costInfo.unitActualCost = costInfo.unitActualCost.add(price);
        costInfo.actualCost = costInfo.actualCost.add(cost);
    }

    /**
     * Pending write for one cost record entry; the amount fields start at zero and only grow
     * through addCostInfoBySubElement.
     */
    private static class CostInfo {

        private Long entryid;

        private Long material;

        private Long baseunit;

        private BigDecimal baseqty;

        private boolean calbycostelement;

        private int amtprecision;

        private Long currency;

        private BigDecimal unitActualCost = BigDecimal.ZERO;

        private BigDecimal actualCost = BigDecimal.ZERO;

        private BigDecimal unitMaterialCost = BigDecimal.ZERO;

        private BigDecimal materialCost = BigDecimal.ZERO;

        private BigDecimal unitProcessCost = BigDecimal.ZERO;

        private BigDecimal processCost = BigDecimal.ZERO;

        private BigDecimal unitFee = BigDecimal.ZERO;

        private BigDecimal fee = BigDecimal.ZERO;

        private BigDecimal unitManufactureCost = BigDecimal.ZERO;

        private BigDecimal manufactureCost = BigDecimal.ZERO;

        private BigDecimal unitResource = BigDecimal.ZERO;

        private BigDecimal resource = BigDecimal.ZERO;

        /**
         * Keyed by sub-element id; each value is {price, cost, detail id}, where a null detail id
         * leads to an insert instead of an update when written.
         */
        private Map<Long, Object[]> subElementCostMap = new HashMap<>();

        private String costpricesource;

        /**
         * Keeps any amounts already added and only sets the detail id; for a sub element not seen
         * yet, it adds a zero price and cost entry.
         */
        private void setDetailID(Long subElementId, Long detailId) {
            Object[] obj = subElementCostMap.get(subElementId);
            if (obj == null) {
                obj = new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, detailId};
                subElementCostMap.put(subElementId, obj);
            } else {
                obj[2] = detailId;
            }
        }
    }

    /**
     * Value of the sub-element cache; id is the parent cost element's id, which becomes
     * fcostelementid on inserted detail rows.
     */
    private static class CostElement {
        private Long id;
        private String type;

        private CostElement(Long id, String type) {
            this.id = id;
            this.type = type;
        }
    }

	/**
	 * Returns null when the parameters or the entry id set are missing or empty. It first finds
	 * every record and entry linked to the business entries, then reads costs only from those with
	 * billstatus C that are not split-created, further narrowed by account, book type and
	 * main-account flag when given. A not-yet-calculated entry with a null or zero unit or total
	 * actual cost gets an errorreason.
	 */
	@Override
	public List<Map<String, Object>> getRecordCost(Map<String, Object> param) {
        //ismainaccount：true取主账簿成本，false取辅助账簿成本，可不传
        if(null == param || param.isEmpty()){
            logger.info("CostRecordCostServiceImpl getRecordCost params is null");
            return null;
        }

        Set<Object> bizbillentryidsSet = new HashSet<>(16);
        logger.info("CostRecordCostUpdator getRecordCost bizbillentryids="+param.get(BIZ_BILL_ENTRYIDS));
        if(param.get(BIZ_BILL_ENTRYIDS) != null){
            bizbillentryidsSet = (Set<Object>)param.get(BIZ_BILL_ENTRYIDS);
        }
        if(bizbillentryidsSet.isEmpty()){
            logger.info("CostRecordCostServiceImpl getRecordCost bizbillentryidsSet is null");
            return null;
        }
        List<Map<String,Object>> result = new ArrayList<>(16);
        QFilter costRecordQ = new QFilter("billstatus", "=", "C");
        costRecordQ.and("issplitcreate", "=", Boolean.FALSE);
        logger.info("CostRecordCostUpdator getRecordCost costaccount="+param.get(COSTACCOUNT_IDS));
        Object costAccountPaId = null;
        if(param.get(COSTACCOUNT_IDS) != null){
        	costAccountPaId = param.get(COSTACCOUNT_IDS);
            costRecordQ.and("costaccount", "=", costAccountPaId);
        }
        logger.info("CostRecordCostUpdator getRecordCost booktypeids=" + param.get(BOOK_TYPE_IDS));
        Object booktypePaId = null;
        if(param.get(BOOK_TYPE_IDS) != null){
        	booktypePaId = param.get(BOOK_TYPE_IDS);
            costRecordQ.and("costaccount.booktype", "=", booktypePaId);
        }
        logger.info("CostRecordCostUpdator getRecordCost ismainaccount=" + param.get(IS_MAIN_ACCOUNT));
        if(param.get(IS_MAIN_ACCOUNT) != null){
        	 // The value is cast to boolean, so it must be a Boolean; anything else throws
        	 // ClassCastException.
        	 boolean ismainaccount =(boolean)param.get(IS_MAIN_ACCOUNT);
            costRecordQ.and("costaccount.ismainaccount", "=", ismainaccount);
        }

        QFilter entryQFilter = new QFilter("entry.bizbillentryid", "in", bizbillentryidsSet);
        DataSet costRecordEntryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                "id,entry.id", entryQFilter.toArray(), null);
        Set<Long> billIdSet = new HashSet<>(16);
        Set<Long> billEntryIdSet = new HashSet<>(16);
        try (costRecordEntryDataSet) {
            for(Row row:costRecordEntryDataSet){
                billIdSet.add(row.getLong("id"));
                billEntryIdSet.add(row.getLong("entry.id"));
            }
        }
        // Restricts the second query to the records and entries found by business entry id, so the
        // account and status filters apply only within that set.
        costRecordQ.and("id", "in", billIdSet);
        costRecordQ.and("entry.id", "in", billEntryIdSet);
        DataSet costRecordDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                "id,costaccount,localcurrency,bizbillid," +
                        "entry.bizbillentryid as bizbillentryid," +
                        "entry.iscalculated as iscalculated," +
                        "entry.unitstandardcost as unitstandardcost," +
                        "entry.standardcost as standardcost," +
                        "entry.unitactualcost as unitactualcost," +
                        "entry.actualcost as actualcost," +
                        "entry.unitmaterialcost as unitmaterialcost," +
                        "entry.materialcost as materialcost," +
                        "entry.unitfee as unitfee," +
                        "entry.fee as fee," +
                        "entry.unitprocesscost as unitprocesscost," +
                        "entry.processcost as processcost," +
                        "entry.unitmanufacturecost as unitmanufacturecost," +
                        "entry.manufacturecost as manufacturecost," +
                        "entry.baseunit as baseunit"
                ,costRecordQ.toArray(), null);

        try (costRecordDataSet) {
            for(Row row:costRecordDataSet){
                Map<String,Object> resultMap = new HashMap<>(16);
                Long recordId = row.getLong("id");
                resultMap.put("recordId",recordId);
                Long costaccountId = row.getLong("costaccount");
                resultMap.put("costaccount",costaccountId);
                Long localcurrencyId = row.getLong("localcurrency");
                resultMap.put("localcurrency",localcurrencyId);
                Long bizbillid = row.getLong("bizbillid");
                resultMap.put("bizbillid",bizbillid);
                Long bizbillentryid = row.getLong("bizbillentryid");
                resultMap.put("bizbillentryid",bizbillentryid);
                boolean iscalculated = row.getBoolean("iscalculated");
                resultMap.put("iscalculated",iscalculated);
                BigDecimal unitstandardcost = row.getBigDecimal("unitstandardcost");
                resultMap.put("unitstandardcost",unitstandardcost);
                BigDecimal standardcost = row.getBigDecimal("standardcost");
                resultMap.put("standardcost",standardcost);
                BigDecimal unitactualcost = row.getBigDecimal("unitactualcost");
                resultMap.put("unitactualcost",unitactualcost);
                BigDecimal actualcost = row.getBigDecimal("actualcost");
                resultMap.put("actualcost",actualcost);
                BigDecimal unitmaterialcost = row.getBigDecimal("unitmaterialcost");
                resultMap.put("unitmaterialcost",unitmaterialcost);
                BigDecimal materialcost = row.getBigDecimal("materialcost");
                resultMap.put("materialcost",materialcost);
                BigDecimal unitfee = row.getBigDecimal("unitfee");
                resultMap.put("unitfee",unitfee);
                BigDecimal fee = row.getBigDecimal("fee");
                resultMap.put("fee",fee);
                BigDecimal unitprocesscost = row.getBigDecimal("unitprocesscost");
                resultMap.put("unitprocesscost",unitprocesscost);
                BigDecimal processcost = row.getBigDecimal("processcost");
                resultMap.put("processcost",processcost);
                BigDecimal unitmanufacturecost = row.getBigDecimal("unitmanufacturecost");
                resultMap.put("unitmanufacturecost",unitmanufacturecost);
                BigDecimal manufacturecost = row.getBigDecimal("manufacturecost");
                resultMap.put("manufacturecost",manufacturecost);
                Long baseunit = row.getLong("baseunit");
                resultMap.put("baseunit",baseunit);
                if(!iscalculated && (unitactualcost == null || BigDecimal.ZERO.compareTo(unitactualcost) == 0 || actualcost == null || BigDecimal.ZERO.compareTo(actualcost) == 0)){
                    resultMap.put("errorreason",ResManager.loadKDString("核算成本记录未参与出库核算。", "CostRecordCostUpdator_52", "fi-cal-mservice"));
                }
                result.add(resultMap);
            }
        }
        return result;
    }

    /**
     * Request-level problems are reported under key -1; entry-level check failures are keyed by
     * business entry id. If any entry fails its check, nothing is updated and all errors are
     * returned together.
     */
    @Override
    public Map<Long, String> updateRecordCost(String bizEntityObject, List<Map<String, Object>> costMapList) {

        Map<Long, String> errorInfoMap = new HashMap<>();
        if(StringUtils.isEmpty(bizEntityObject)){
            errorInfoMap.put(-1L,ResManager.loadKDString("业务对象不允许为空。", "CostRecordCostUpdator_4", "fi-cal-mservice"));
            return errorInfoMap;
        }
        if(null == costMapList || costMapList.isEmpty()){
            errorInfoMap.put(-1L,ResManager.loadKDString("成本参数不允许为空。", "CostRecordCostUpdator_5", "fi-cal-mservice"));
            return errorInfoMap;
        }

        Collection<DynamicObject> rules=getCalBillRules(bizEntityObject);
        if(null ==rules || rules.isEmpty()){
            errorInfoMap.put(-1L,ResManager.loadKDString("业务单据没有配置映射关系。", "CostRecordCostUpdator_10", "fi-cal-mservice"));
            return errorInfoMap;
        }
        // Checks every cost record linked to the given bills and entries; the accounts of the
        // records that pass are collected for getCostAccountMap.
        DataSet costRecordds = getCheckCostRecordDataSet(costMapList);
        Set<Long> costaccountIdSet = new HashSet<>(16);
        checkCostRecordInfo(errorInfoMap, costRecordds, costaccountIdSet);
        if(!errorInfoMap.isEmpty()){
            return errorInfoMap;
        }

        Map<Long, DynamicObject> costaccountMap = getCostAccountMap(costaccountIdSet);

        Set<DynamicObject> costRecordAllSet = new HashSet<>(16);
        // Maps each business bill id to the ids of the calc bill rules that apply to it; bills
        // without rules are skipped below.
        Map<Long, Set<Long>> billIdRuleIdsMap = getBillIdRuleIdsMap(bizEntityObject, costMapList);
        Map<Long,DynamicObject> ruleIdRuleDycMap=new HashMap<>(16);
        for (DynamicObject ruleDyc : rules){
            ruleIdRuleDycMap.put(ruleDyc.getLong("id"),ruleDyc);
        }
        // 收集本次更新的核算成本记录id
        List<Long> recordIds=new ArrayList<>(16);
        for(Map<String, Object> param:costMapList){
            Object bizbillid = param.get("bizbillid");
            Set<Long> ruleIds = billIdRuleIdsMap.get(bizbillid);
            ruleIds = ruleIds==null ? new HashSet<>(0) : ruleIds;
            for (Long ruleId:ruleIds){
                DynamicObject rule = ruleIdRuleDycMap.get(ruleId);
                String calBillNumber = rule.getDynamicObject("calbill").getString("number");
                CalBillInfo calBillInfo = new CalBillInfo(calBillNumber);
                String calBillEntryKey = calBillInfo.getEntrykey();
                //取本次更新的参数信息
                Object bizbillentryid=param.get("bizbillentryid");
                //通过单据和分录id取到单据信息和分录信息
                DynamicObject calbillEntryInfo = getCalBillInfo(calBillNumber, bizbillid, bizbillentryid);
                //获取规则中的字段映射关系
                Map<String, BigDecimal> resultMap = getFieldMapping(rule, calBillInfo, bizEntityObject, param);
                //将映射的成本字段回写到核算单分录
                DynamicObject calbillEntry = updateCalbillInfo(bizbillentryid, calbillEntryInfo, resultMap,calBillEntryKey);
                if(null ==calbillEntry){
                    continue;
                }

                // Loads every cost record of this bill entry across all cost accounts; each is
                // recomputed with its own account's settings.
                QFilter dbQFilter = new QFilter("bizbillid","=",bizbillid);
                dbQFilter.and("entry.bizbillentryid","=",bizbillentryid);
                DynamicObject[] costRecords = BusinessDataServiceHelper.load("cal_costrecord_subentity",
                        "id,costaccount,costaccount.calpolicy,biztype,entry.id,entry.baseqty,entry.unitstandardcost,entry.standardcost,entry.materialcost,entry.fee,entry.manufacturecost,entry.processcost,entry.actualcost,entry.unitmaterialcost,entry.unitfee,entry.unitmanufacturecost,entry.unitprocesscost,entry.unitactualcost,entry.costpricesource as costpricesource",
                        dbQFilter.toArray());
                for (DynamicObject costRecord : costRecords){
                    Long costaccountId = costRecord.getDynamicObject("costaccount").getLong("id");
                    DynamicObject costaccount = costaccountMap.get(costaccountId);
                    boolean supportTaxAmt = costaccount.getBoolean("calpolicy.supporttaxamt");
                    BigDecimal calMaterialCost = BigDecimal.ZERO;
                    // Purchase bills take material cost from a nonzero inter-company cost first,
                    // then the tax-inclusive local amount when the account supports tax amounts,
                    // and otherwise the calc entry's material cost.
                    Set<String> purBizEntityNumSet = CommonSettingHelper.getBizEntityNumbers("purbiztype");
                    String bizEntityNumber = calbillEntryInfo.getDynamicObject("bizentityobject").getString("number");
                    boolean isPur = purBizEntityNumSet.contains(bizEntityNumber);
                    Set<String> ominBizEntityNumSet = CommonSettingHelper.getBizEntityNumbers("ominbiztype");
                    boolean isOmin = ominBizEntityNumSet.contains(bizEntityNumber);
                    if(isPur){
                        BigDecimal interCostAmt = calbillEntry.getBigDecimal("intercostamt");
                        if (interCostAmt != null && interCostAmt.compareTo(BigDecimal.ZERO) != 0) {
                            calMaterialCost = interCostAmt;
                        } else if (supportTaxAmt){
                            calMaterialCost = calbillEntry.getBigDecimal("localtaxamount");
                        } else{
                            calMaterialCost = calbillEntry.getBigDecimal("materialcost");
                        }
                    } else {
                        calMaterialCost = calbillEntry.getBigDecimal("materialcost");
                    }
                    BigDecimal materialcost = BigDecimal.ZERO;
                    BigDecimal unitMaterialCost = BigDecimal.ZERO;

                    // Amounts are converted only when the bill's local currency differs from the
                    // account's policy currency.
                    long billLocalCurrencyId = calbillEntryInfo.getDynamicObject("localcurrency").getLong("id");
                    long localCurrencyId = costaccount.getLong("calpolicy.currency");
                    boolean isSameLocalCurrency = localCurrencyId == billLocalCurrencyId;
                    int pricePrecision = 10;
                    BigDecimal baseqty = calbillEntry.getBigDecimal("baseqty");
                    if(isSameLocalCurrency){
                        materialcost = calMaterialCost;
                        // Unit material cost is derived at scale 10 and stays zero for a zero
                        // quantity, e.g. 100 for qty 8 gives 12.5.
                        if (baseqty.compareTo(BigDecimal.ZERO) != 0) {
                            unitMaterialCost = materialcost.divide(baseqty, pricePrecision, RoundingMode.HALF_UP);
                        }
                    } else {
                        materialcost = convertAmount(calMaterialCost, isSameLocalCurrency, billLocalCurrencyId, localCurrencyId, calbillEntryInfo, costaccount);
                        if (baseqty.compareTo(BigDecimal.ZERO) != 0) {
                            unitMaterialCost = materialcost.divide(baseqty, pricePrecision, RoundingMode.HALF_UP);
                        }
                    }
                    // With a zero material total, a nonzero unit material cost on the calc entry
                    // is kept instead of zero.
                    if(materialcost.compareTo(BigDecimal.ZERO) == 0 && calbillEntry.getBigDecimal("unitmaterialcost").compareTo(BigDecimal.ZERO) != 0){
                        unitMaterialCost = calbillEntry.getBigDecimal("unitmaterialcost");
                    }

                    // The calc entry's unit fee is kept unless the converted fee and the quantity
                    // are both nonzero, in which case it is fee ÷ qty at scale 10; the process
                    // cost below follows the same rule.
                    BigDecimal unitFee = calbillEntry.getBigDecimal("unitfee");
                    BigDecimal fee = calbillEntry.getBigDecimal("fee");
                    fee = convertAmount(fee, isSameLocalCurrency, billLocalCurrencyId, localCurrencyId, calbillEntryInfo, costaccount);
                    if (fee.compareTo(BigDecimal.ZERO) != 0 && baseqty.compareTo(BigDecimal.ZERO) != 0) {
                        unitFee = fee.divide(baseqty, pricePrecision, RoundingMode.HALF_UP);
                    }

                    BigDecimal unitProcessCost = calbillEntry.getBigDecimal("unitprocesscost");
                    BigDecimal processCost;
                    // Outsourced receipts on accounts that support tax amounts use the
                    // tax-inclusive local amount as process cost.
                    if (isOmin && supportTaxAmt){
                        processCost = calbillEntry.getBigDecimal("localtaxamount");
                    } else {
                        processCost = calbillEntry.getBigDecimal("processcost");
                    }
                    processCost = convertAmount(processCost, isSameLocalCurrency, billLocalCurrencyId, localCurrencyId, calbillEntryInfo, costaccount);
                    if (processCost.compareTo(BigDecimal.ZERO) != 0 && baseqty.compareTo(BigDecimal.ZERO) != 0) {
                        unitProcessCost = processCost.divide(baseqty, pricePrecision, RoundingMode.HALF_UP);
                    }

                    // Sets the new amounts on the loaded record; nothing is stored until the save
                    // below, after all parameters are processed.
                    updateCostRecordEntry(costRecord, materialcost, unitMaterialCost, unitFee, fee, unitProcessCost, processCost);
                    costRecordAllSet.add(costRecord);

                    recordIds.add(costRecord.getLong("id"));
                }
            }
        }
        // Records are saved in one call before their detail rows are updated by SQL; the cost
        // update event is fired even when no record changed.
        if (!costRecordAllSet.isEmpty()) {
            SaveServiceHelper.save(costRecordAllSet.toArray(new DynamicObject[0]));
            updateCostSubElement(costaccountMap, costRecordAllSet);
        }
        // 触发成本更新事件
        CalCustomEventCallHelper.calApiCostUpdateEventCall(recordIds);
        return errorInfoMap;
    }

    /**
     * Every parameter's bizbillid is cast to Long, so a parameter with a bill id of another type
     * throws ClassCastException here.
     */
    private Map<Long, Set<Long>> getBillIdRuleIdsMap(String bizEntityObject, List<Map<String, Object>> costMapList) {
        Set<Long> bizBillIds=new HashSet<>(16);
        for(Map<String, Object> param:costMapList){
            Object bizbillid = param.get("bizbillid");
            bizBillIds.add((Long)bizbillid);
        }
        return new MulCalBillSyncRuleHelper().getBillIdRuleIdMap(bizEntityObject,bizBillIds);
    }

    /**
     * 按字段映射结果更新核算单对应分录并保存核算单
     */
    private DynamicObject updateCalbillInfo(Object bizbillentryid, DynamicObject calbillEntryInfo, Map<String, BigDecimal> resultMap, String calBillEntryKey) {
        // Finds the first calc entry whose business entry id matches and sets each mapped field on
        // it. calbillEntry is assigned only inside the field loop, so an empty mapping returns
        // null even when an entry matched, while the bill is saved either way.
        DynamicObject calbillEntry = null;
        DynamicObjectCollection entryCols = calbillEntryInfo.getDynamicObjectCollection(calBillEntryKey);
        for (DynamicObject dynamicObject : entryCols){
            Long entryBizbillentryid = dynamicObject.getLong("bizbillentryid");
            // The parameter id is compared through its string form, so Long, Integer or String ids
            // all match the stored long value.
            if(entryBizbillentryid !=Long.parseLong(bizbillentryid+"")){
                continue;
            }
            for (Map.Entry<String, BigDecimal> entryMap : resultMap.entrySet()){
                calbillEntry = dynamicObject;
                dynamicObject.set(entryMap.getKey(), entryMap.getValue());
                calbillEntry.set(entryMap.getKey(), entryMap.getValue());
            }
            break;
        }
        SaveServiceHelper.save(new DynamicObject[]{calbillEntryInfo});
        return calbillEntry;
    }

    /**
     * Loads one calc bill of the rule's type holding both the business bill and the business
     * entry; a calc bill with no such entry is not matched.
     */
    private DynamicObject getCalBillInfo(String calBillNumber, Object bizbillid, Object bizbillentryid) {
        QFilter filters = new QFilter("bizbillid", "=", bizbillid);
        filters.and("entry.bizbillentryid", "=", bizbillentryid);
        DynamicObject calbillEntryInfo = BusinessDataServiceHelper.loadSingle(
                calBillNumber,
                "id,entry.id,bizbillid,entry.bizbillentryid,"
                        + "entry.intercostamt,entry.localtaxamount,entry.materialcost,"
                        + "entry.baseqty,entry.unitmaterialcost,entry.unitfee,entry.fee,"
                        + "entry.unitprocesscost,entry.processcost,"
                        + "entry.localtax,entry.taxamount,"
                        + "bizentityobject,entry.localamount,localcurrency",
                filters.toArray());
        return calbillEntryInfo;
    }

    /**
     * An empty id set skips the query and returns an empty map.
     */
    private Map<Long, DynamicObject> getCostAccountMap(Set<Long> costaccountIdSet) {
        Map<Long, DynamicObject> costaccountMap = new HashMap<>(16);
        if (!costaccountIdSet.isEmpty()){
            QFilter costaccountqf = new QFilter("id", "in",costaccountIdSet );
            DynamicObjectCollection costaccountColl = QueryServiceHelper.query("cal_bd_costaccount",
                    COSTACCOUNTFIELDS,
                    costaccountqf.toArray());
            for(DynamicObject costaccount : costaccountColl){
                Long costaccountId=costaccount.getLong("id");
                costaccountMap.put(costaccountId,costaccount);
            }
        }
        return costaccountMap;
    }

    /**
     * Parameters missing either id are left out, and a bill id and an entry id from different
     * parameters may still pair in the IN filters.
     */
    private DataSet getCheckCostRecordDataSet(List<Map<String, Object>> costMapList) {
        Set<Object> bizbillidSet = new HashSet<>(16);
        Set<Object> bizbillentryidSet = new HashSet<>(16);

        for(Map<String, Object> param:costMapList){
            Object bizbillid = param.get("bizbillid");
            Object bizbillentryid=param.get("bizbillentryid");
            if(null ==bizbillid || null == bizbillentryid){
                continue;
            }
            bizbillidSet.add(bizbillid);
            bizbillentryidSet.add(bizbillentryid);
        }

        QFilter bizQFilter = new QFilter("bizbillid", "in",bizbillidSet );
        bizQFilter.and("entry.bizbillentryid", "in",bizbillentryidSet );
        DataSet costRecordds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity",
                "id,costaccount,period,isvoucher,billno,entry.seq as seq,entry.accounttype as accounttype,entry.bizbillentryid as bizbillentryid,issubbillinvoiceverify",
                bizQFilter.toArray(), null);
        return costRecordds;
    }

    /**
     * 校验需要更新的核算成本记录，并收集通过校验的成本账簿
     * @param errorInfoMap 业务分录id与错误信息
     * @param costRecordds 待校验的核算成本记录
     * @param costaccountIdSet 通过校验的成本账簿id
     */
    private void checkCostRecordInfo(Map<Long, String> errorInfoMap, DataSet costRecordds, Set<Long> costaccountIdSet) {

        // Checks run in a fixed order (voucher, earlier period, valuation method, sub-bill invoice
        // verification) and the first failure per business entry is kept; later rows of that entry
        // are skipped.
        for (Row row : costRecordds){
            String billno = row.getString("billno");
            Long bizbillentryid = row.getLong("bizbillentryid");
            Long costaccountId = row.getLong("costaccount");

            if (errorInfoMap.containsKey(bizbillentryid)) {
                continue;
            }
            boolean isvoucher = row.getBoolean("isvoucher");
            if (isvoucher) {
                String msg = String.format(ResManager.loadKDString("“%1$s”已生成凭证不允许更新。", "CostRecordCostUpdator_6", "fi-cal-mservice"), getBillExceptionHead(billno));
                errorInfoMap.put(bizbillentryid, msg);
                continue;
            }
            Long period = row.getLong("period");
            if (period.compareTo(getCurrentPeriodID(costaccountId)) < 0) {
                String msg = String.format(ResManager.loadKDString("“%1$s”为往期单据不允许更新。", "CostRecordCostUpdator_7", "fi-cal-mservice"), getBillExceptionHead(billno));
                errorInfoMap.put(bizbillentryid, msg);
                continue;
            }

            String accounttype = row.getString("accounttype");
            Integer seq = row.getInteger("seq");

            // Unlike the sub-element path, standard cost entries are rejected here too.
            if (AccountTypeEnum.FIN_FOUT.getValue().equals(accounttype) || AccountTypeEnum.MOVE_ADD_AVERAGE.getValue().equals(accounttype) ||
					AccountTypeEnum.STANDARDCOST.getValue().equals(accounttype)) {  //标准成本法过滤不能更新成本
                String msg = String.format(ResManager.loadKDString("“%1$s”的计价方法为实时移动或先进先出或标准成本法不允许更新。", "CostRecordCostUpdator_8", "fi-cal-mservice"), getEntryExceptionHead(billno,seq));
                errorInfoMap.put(bizbillentryid, msg);
                continue;
            }
            Boolean issubbillinvoiceverify = row.getBoolean("issubbillinvoiceverify");
            // Invoice verification on a sub bill blocks every business type on this path.
            if(issubbillinvoiceverify){
                String msg = String.format(ResManager.loadKDString("“%1$s”子单已发票核销不允许更新。", "CostRecordCostUpdator_9", "fi-cal-mservice"), getBillExceptionHead(billno));
                errorInfoMap.put(bizbillentryid, msg);
                continue;
            }
            // Only accounts of passing rows are collected; an account whose other rows failed is
            // still kept if one row passes.
            costaccountIdSet.add(costaccountId);
        }
    }

    /**
     * Writes the same amounts to every entry of the loaded record and recomputes actual cost as
     * process + material + fee, e.g. 30 + 100 + 20 = 150; manufacture cost is not part of the sum.
     */
    private void updateCostRecordEntry(DynamicObject costRecord, BigDecimal materialcost, BigDecimal unitMaterialCost, BigDecimal unitFee, BigDecimal fee, BigDecimal unitProcessCost, BigDecimal processCost) {
        DynamicObjectCollection costRecordEntrys = costRecord.getDynamicObjectCollection("entry");
        for (DynamicObject costRecordEntry : costRecordEntrys){
            String costpricesource = costRecordEntry.getString("costpricesource");
            costpricesource = CostPriceSourceTypeEnum.getCostPriceSourceValue(costpricesource, CostPriceSourceTypeEnum.COST_PAY_ABLE_SPECIFICATION.getValue());
            costRecordEntry.set("costpricesource", costpricesource);
            costRecordEntry.set("designatedcost",CostPriceSourceTypeEnum.COST_PAY_ABLE_SPECIFICATION.getDesignated());
            costRecordEntry.set("materialcost",materialcost);
            costRecordEntry.set("unitmaterialcost",unitMaterialCost);
            costRecordEntry.set("fee",fee);
            costRecordEntry.set("unitfee",unitFee);
            costRecordEntry.set("processcost",processCost);
            costRecordEntry.set("unitprocesscost",unitProcessCost);
            costRecordEntry.set("actualcost",costRecordEntry.getBigDecimal("processcost").
                    add(costRecordEntry.getBigDecimal("materialcost")).
                    add(costRecordEntry.getBigDecimal("fee")));
            costRecordEntry.set("unitactualcost",costRecordEntry.getBigDecimal("unitprocesscost").
                    add(costRecordEntry.getBigDecimal("unitmaterialcost")).
                    add(costRecordEntry.getBigDecimal("unitfee"))
            );
        }
    }

    /**
     * 成本更新后，同步更新核算成本记录的子要素成本
     * @param costaccountMap 成本账簿map
     * @param costRecordAllSet 已更新成本的核算成本记录
     */
    private void updateCostSubElement(Map<Long, DynamicObject> costaccountMap, Set<DynamicObject> costRecordAllSet) {
        // The update matches an existing detail row by entry, cost element and sub element, so a
        // missing detail row is not created and that cost is not stored there.
        String updateActualSql ="update t_cal_costrecord_detail set funitactualcost = ?,factualcost = ?"
                + " where fentryid = ? and fcostelementid = ? and fcostsubelementid = ?";
        //子要素实际成本更新参数
        List<Object[]> actualParamList = new ArrayList<Object[]>(1024);
        Set<Long> ids=new HashSet<>(16);
        // Index 0 holds the default material sub element and index 1 its cost element, matching
        // the order the SQL parameters take below.
        Long[] materialDefaultElements = CostElementHelper.getDefaultMaterialElements();
        Map<String, Long[]> subElementTypeMap = getDefaultSubElementTypeMap();
        //不更新余额的业务类型
        Set<Long> notUpdBalBizType = CommonSettingHelper.getNotUpdBalBizType();
        // Accounts not calculating by element put the whole actual cost on the default material
        // sub element. Others sync the default fee and process sub elements, then put material
        // cost on the outsourced-process element for business types that do not update balances,
        // or on the default material sub element otherwise.
        for (DynamicObject info : costRecordAllSet) {
            ids.add(info.getLong("id"));
            Long costaccountId = info.getDynamicObject("costaccount").getLong("id");
            DynamicObject costaccount = costaccountMap.get(costaccountId);
            boolean calbycostelement = costaccount.getBoolean("calpolicy.calbycostelement");
            Long biztypeId = info.getLong("biztype_id");
            boolean notUpdBal = notUpdBalBizType.contains(biztypeId);
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys){
                BigDecimal actualCost = entry.getBigDecimal("materialcost");
                BigDecimal unitActualCost = entry.getBigDecimal("unitmaterialcost");
                long entryId = entry.getLong("id");
                //默认物料要素
                long materialCostSubElement = materialDefaultElements[0];
                long materialCostElement = materialDefaultElements[1];
                if (!calbycostelement) {
                    actualCost = entry.getBigDecimal("actualcost");
                    unitActualCost = entry.getBigDecimal("unitactualcost");
                    actualParamList.add(new Object[]{unitActualCost,actualCost, entryId,materialCostElement,materialCostSubElement});
                    continue;
                }
                syncSubEleActCost(actualParamList, subElementTypeMap, entry, entryId);
                if (notUpdBal) {
                    Long[] outSourceProcessElements = CostElementHelper.getOutSourceProcessElements();
                    actualParamList.add(new Object[]{unitActualCost,actualCost, entryId,outSourceProcessElements[1],outSourceProcessElements[0]});
                    continue;
                }
                //更新默认材料子要素的成本
                actualParamList.add(new Object[]{unitActualCost,actualCost, entryId,materialCostElement,materialCostSubElement});
            }
        }
        //按分表字段设置过滤条件
        try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                new ShardingHintContext.ShardingHintCondition[]{
                        new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range,ids)
                })) {
            ctx.set();
            if (actualParamList.size() > 0) {
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateActualSql, actualParamList);
            }
        }
    }

    /**
     * Loads the enabled calc bill rules whose source bill number equals the business entity name;
     * null entries are dropped, and an empty set means no mapping is configured.
     */
    private Collection<DynamicObject> getCalBillRules(String bizbillentityname){
        QFilter filter = new QFilter("sourcebill.number", "=", bizbillentityname);
        filter.and(new QFilter("enable", "=", "1"));
        DynamicObject[] billRules = BusinessDataServiceHelper.load("cal_calbillrule",
                CALRULEFIELDS, filter.toArray());
        Set<DynamicObject> billRuleSet = new HashSet<>(billRules.length);
        for (DynamicObject rule : billRules) {
            if (rule != null) {
                billRuleSet.add(rule);
            }
        }
        return billRuleSet;
    }

    /**
     * Only rule fields present in the parameters are mapped, and the business property is found by
     * the part before the first dot. Fields whose calc or business property is a link entry are
     * skipped, as are calc fields not on an entry. Values are parsed from their string form, so a
     * non-numeric value throws NumberFormatException.
     */
    private Map<String,BigDecimal> getFieldMapping(DynamicObject rule,CalBillInfo calBillInfo,String bizEntityObject,Map<String, Object> param){
        Map<String,BigDecimal> resultMap=new HashMap<>(16);
        for (DynamicObject ruleEntry : rule.getDynamicObjectCollection("fieldmap")) {
            String bizFieldName = ruleEntry.getString("sourcefield");
            if (StringUtils.isEmpty(bizFieldName)) {
                continue;
            }
           if(!param.containsKey(bizFieldName)){
                continue;
            }
            String calFieldName = ruleEntry.getString("calfield");
            IDataEntityProperty calEntity = calBillInfo.getType().findProperty(calFieldName);
            MainEntityType bizbillentitytype = EntityMetadataCache.getDataEntityType(bizEntityObject);
            IDataEntityProperty bizEntity = bizbillentitytype.findProperty(bizFieldName.split("\\.")[0]);
            if (calEntity == null || bizEntity == null) {
                continue;
            }
            IDataEntityType parentCalEntity = calEntity.getParent();
            IDataEntityType parentBizEntity = bizEntity.getParent();
            if (parentCalEntity instanceof LinkEntryType|| parentBizEntity instanceof LinkEntryType) {
                continue;
            }
            if (parentCalEntity instanceof EntryType) {
                resultMap.put(calFieldName, new BigDecimal(String.valueOf(param.get(bizFieldName))));
            }
        }
        return resultMap;
    }

    /**
     * Returns the amount unchanged for the same currency. A bill with no local currency converts
     * at rate 1, and the amount is still rounded to the account's precision. Otherwise it takes
     * the rate at the exchange rate date, or the book date without one, from the bill's rate table
     * when set or else the policy's. When no direct rate exists it converts in two steps through
     * the intermediate currency used in the fallback lookup.
     */
    private BigDecimal convertAmount(BigDecimal amount, boolean isSameLocalCurrency,
                                     long billLocalCurrencyId, long localCurrencyId, DynamicObject calBill, DynamicObject costAccount) {
        BigDecimal newAmount = amount;
        BigDecimal exchangeRate = null;
        String convertMode = "1";
        int amtPrecision = costAccount.getInt("calpolicy.currency.amtprecision");

        String convertMode4USDTarget = null;
        String convertMode4SrcUSD = null;
        BigDecimal exchangeRate4USDTarget = null;
        BigDecimal exchangeRate4SrcUSD = null;

        if (!isSameLocalCurrency) {
            // 单据本位币为空时，取汇率1
            if (billLocalCurrencyId == 0) {
                exchangeRate = BigDecimal.ONE;
            } else {
                Date date = calBill.getDate("bookdate");
                Date exratedate = calBill.getDate("exratedate");
                if (exratedate != null) {
                    date = exratedate;
                }
                // 取基础资料里最新汇率折算配置
                boolean isIndirect = BaseDataServiceHelper.getRateConversionConfig(billLocalCurrencyId, localCurrencyId, date);
                // 取基础资料里最新汇率折算方式
                if(isIndirect){
                    // Mode 1 multiplies by the rate and mode 2 divides by it, as applied in
                    // getTargetAmount.
                    convertMode = "2";
                }
                // 取计价政策上的汇率表，单据上有汇率表时优先使用单据的
                Object exratetable = costAccount.get("calpolicy.exratetable");
                if(calBill.getLong("exratetable_id") != 0L){
                    exratetable = calBill.getLong("exratetable_id");
                }
                // 取汇率
                exchangeRate = BaseDataServiceHelper.getExchangeRateByQuoteType(billLocalCurrencyId, localCurrencyId, Long.valueOf(exratetable.toString()), date, isIndirect);

                // 没有直接汇率时，经由美元中转换算
                if(null == exchangeRate) {
                    // 取美元与核算币别的汇率配置
                    boolean isIndirect4USDTarget = BaseDataServiceHelper.getRateConversionConfig(6L, localCurrencyId, date);
                    // 取美元与核算币别的汇率
                    exchangeRate4USDTarget = BaseDataServiceHelper.getExchangeRateByQuoteType(6L, localCurrencyId, Long.valueOf(exratetable.toString()), date, isIndirect4USDTarget);
                    convertMode4USDTarget = "1";
                    if(isIndirect4USDTarget){
                        convertMode4USDTarget = "2";
                    }

                    // 取单据币别与美元的汇率配置
                    boolean isIndirect4SrcUSD = BaseDataServiceHelper.getRateConversionConfig(billLocalCurrencyId, 6L, date);
                    convertMode4SrcUSD = "1";
                    if(isIndirect4SrcUSD){
                        convertMode4SrcUSD = "2";
                    }
                    // 取单据币别与美元的汇率
                    exchangeRate4SrcUSD = BaseDataServiceHelper.getExchangeRateByQuoteType(billLocalCurrencyId, 6L, Long.valueOf(exratetable.toString()), date, isIndirect4SrcUSD);
                }
            }
            if (exchangeRate != null) {
                newAmount = getTargetAmount(exchangeRate, convertMode, amount, amtPrecision);
            } else {
                newAmount = getTargetAmount(exchangeRate4USDTarget, convertMode4USDTarget, getTargetAmount(exchangeRate4SrcUSD, convertMode4SrcUSD, amount, amtPrecision), amtPrecision);
            }
        }
        return newAmount;
    }

    /**
     * A null or zero amount, or a missing rate, gives zero. Otherwise the rate is applied by mode
     * and rounded HALF_UP to the precision: 100 at rate 7 gives 700.00 in mode 1 and 14.29 in mode
     * 2 at precision 2.
     */
    private BigDecimal getTargetAmount(BigDecimal exchangeRate, String convertMode, BigDecimal sourceAmount, int amtPrecision) {
        BigDecimal targetAmount = BigDecimal.ZERO;
        if (sourceAmount != null && sourceAmount.compareTo(BigDecimal.ZERO) != 0) {
            if (exchangeRate != null) {
                if ("1".equals(convertMode)) {
                    targetAmount = sourceAmount.multiply(exchangeRate).setScale(amtPrecision, RoundingMode.HALF_UP);
                } else {
                    targetAmount = sourceAmount.divide(exchangeRate, amtPrecision, RoundingMode.HALF_UP);
                }
            }
            return targetAmount;
        }
        return targetAmount;
    }

    /**
     * 从成本要素设置中取费用、加工费默认子要素
     *
     * @return 默认子要素类型与成本要素子要素id键值对
     * resultMap.put("@type", new Long[]{subId, elementId}元素：子要素id、成本要素ID
     */
    private Map<String, Long[]> getDefaultSubElementTypeMap() {
        // Only synced default sub elements of types 002 and 005 are read; if several share a type,
        // the last row read wins in the map.
        Map<String, Long[]> subElementTypeMap = new HashMap<>(16);
        QFilter defaultf = new QFilter("defaultvalue", "=", Boolean.TRUE);
        QFilter subTypef = new QFilter("type", "in", new String[]{ "002", "005"});
        QFilter q = new QFilter("syncflag", "=", "1");
        DataSet subElementDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cad_subelement",
                "id,type", new QFilter[]{defaultf, subTypef ,q}, null);
        DataSet detailDs = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cad_elementdetail",
                "element,subelement", null, null);
        try (DataSet subElementTypeDs = subElementDs.join(detailDs).on("id", "subelement").select(
                new String[]{"id", "type"}, new String[]{"element"})
                .finish()) {
            for (Row row : subElementTypeDs) {
                subElementTypeMap.put(row.getString("type"), new Long[]{row.getLong("id"), row.getLong("element")});
            }
        }
        return subElementTypeMap;
    }

    /**
     * 同步费用、加工费相关子要素成本信息
     */
    private void syncSubEleActCost(List<Object[]> actualParamList, Map<String, Long[]> subElementTypeMap,
            DynamicObject entry, long entryId) {
        // The fee row is written only for a nonzero total fee, and the process row only for a
        // nonzero unit process cost; with no default sub element of a type, that cost is not
        // synced.
        BigDecimal feeCost = entry.getBigDecimal("fee");
        BigDecimal feeUnitActualCost = entry.getBigDecimal("unitfee");
        if (feeCost.compareTo(BigDecimal.ZERO) != 0) {
            Long[] feeSubElement = subElementTypeMap.get("002");
            if (feeSubElement != null) {
                actualParamList.add(new Object[]{feeUnitActualCost, feeCost, entryId, feeSubElement[1], feeSubElement[0]});
            }
        }
        BigDecimal processCost = entry.getBigDecimal("processcost");
        BigDecimal processUnitActualCost = entry.getBigDecimal("unitprocesscost");
        if (processUnitActualCost.compareTo(BigDecimal.ZERO) != 0) {
            Object[] processSubElement = subElementTypeMap.get("005");
            if (processSubElement != null) {
                actualParamList.add(new Object[]{processUnitActualCost, processCost, entryId, processSubElement[1], processSubElement[0]});
            }
        }
    }

    /**
     * 多线程更新
     *
     */
    private void updateBillInfosByMulThreads(int updateBalThreadCount,Boolean isUpdateBal){
        // The batch size is the ceiling of entries ÷ threads, e.g. 10 entries on 3 threads give a
        // size of 4 and batches of 4, 4 and 2.
        List<CostInfo> costInfos=Lists.newArrayList(costUpdateInfoMap.values());
        if(costInfos.isEmpty() || costInfos.size()<1){
            return;
        }
        // 拆分集合 开启多线程处理
        int batSize=costInfos.size()/updateBalThreadCount;
        if(costInfos.size() % updateBalThreadCount>0){
            batSize+=1;
        }
        List<Set<CostInfo>> batchList=new ArrayList<Set<CostInfo>>(16);
        Lists.partition(costInfos, batSize).forEach(list-> batchList.add(new HashSet<CostInfo>(list)));
        // 多线程计算
        CountDownLatch latch = new CountDownLatch(batchList.size());
        // A batch's exception ends in its pool thread, so the first one is kept for the caller.
        AtomicReference<Throwable> batchError = new AtomicReference<>();
        for(int i = 0; i < batchList.size(); i++) {
            final Set<CostInfo> costInfoSet=batchList.get(i);
            MaccThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    //使用多线程是开启一个新的事务
                    try (TXHandle handler = TX.requiresNew();){
                        try {
                            updateCost(costInfoSet);
                        } catch (Throwable e) {
                            logger.error("updateBillInfosByMulThreads-updateCost-error-ThreadPools", e);
                            // Only the first failure is kept; it is rethrown after all batches
                            // finish, before any balance is refreshed.
                            batchError.compareAndSet(null, e);
                            handler.markRollback();
                            throw new KDBizException(e.getMessage());
                        }finally {
                            latch.countDown();
                        }
                    }
                }
            }, MaccTaskType.CAL_BAL_RECAL_HANDLE,RequestContext.get());
        }
        try {
            latch.await();
        }catch (Throwable e) {
            logger.error("updateBillInfosByMulThreads -error",e);
            throw new KDBizException(e.getMessage());
        }
        // A failed batch fails the call, before any balance is refreshed.
        if (batchError.get() != null) {
            throw new KDBizException(batchError.get().getMessage());
        }
        if(isUpdateBal){
            if (isNewBalance){
                Set<Long> idSet = new HashSet<>();
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                        "cal_costrecord",
                        "id",
                        new QFilter("entry.id", "in", costUpdateInfoMap.keySet()).toArray(),//只传本次更新成本的分录id
                        null)){
                    for (Row row : dataSet){
                        idSet.add(row.getLong("id"));
                    }
                }
                new BalanceOpInvoker().invokeCostRecordUpdateBalOp(idSet,
                        BalanceSourceEnum.COST_UPDATE_INTERFACE);
            }else {
                BalanceCalculator calculator=new BalanceCalculator();
                calculator.updateBalance4Others(costUpdateInfoMap.keySet().toArray(),
                        BalanceSourceEnum.COST_UPDATE_INTERFACE);
            }
        }
    }
    /**
     * 按批更新一组成本信息
     * @param costInfos
     */
    private void updateCost(Set<CostInfo> costInfos) {
        // Writes one batch with the combined entry statement plus detail updates and inserts,
        // within the transaction of the calling pool thread.
        IDGenerator idGenerator = new IDGenerator("t_cal_costrecord_detail");
        DBRoute route = new DBRoute("cal");

        List<Object[]> update_Record_All_List = new ArrayList<>(BATCH_SIZE);
        List<Object[]> update_Detail_List = new ArrayList<>(BATCH_SIZE);
        List<Object[]> insert_Detail_List = new ArrayList<>(BATCH_SIZE);
        for (CostInfo costInfo : costInfos) {
            String costpricesource = costInfo.costpricesource;
            // 成本来源是空的,使用指定
            costpricesource = CostPriceSourceTypeEnum.getCostPriceSourceValue(costpricesource, CostPriceSourceTypeEnum.COST_PAY_ABLE_SPECIFICATION.getValue());

            if (update_Record_All_List.size() >= BATCH_SIZE) {
                DB.executeBatch(route, UPDATE_ENTRY_ALL_COST, update_Record_All_List);
                update_Record_All_List.clear();
            }
            update_Record_All_List.add(new Object[]{costInfo.unitActualCost, costInfo.actualCost,
                    costInfo.unitMaterialCost, costInfo.materialCost,
                    costInfo.unitFee, costInfo.fee,
                    costInfo.unitProcessCost, costInfo.processCost,
                    costpricesource,
                    CostPriceSourceTypeEnum.COST_PAY_ABLE_SPECIFICATION.getDesignated(),//增加子要素更新成本来源指定成本
                    costInfo.unitManufactureCost,
                    costInfo.manufactureCost,
                    costInfo.unitResource,
                    costInfo.resource,
                    costInfo.entryid});

            // 更新子要素详情
            for (Map.Entry<Long, Object[]> entry : costInfo.subElementCostMap.entrySet()) {
                Long subElementId = entry.getKey();
                BigDecimal price = (BigDecimal)entry.getValue()[0];
                BigDecimal cost = (BigDecimal)entry.getValue()[1];
                Object detailId = entry.getValue()[2];

                if (detailId == null) {
                    if (insert_Detail_List.size() >= BATCH_SIZE) {
                        DB.executeBatch(route, INSERT_DETAIL_COST, insert_Detail_List);
                        insert_Detail_List.clear();
                    }
                    // 对应子要素ID未找到数据，插入数据
                    insert_Detail_List.add(new Object[]{idGenerator.getId(), costInfo.entryid, getCostElement(subElementId).id, subElementId,
                            costInfo.material, costInfo.baseunit, costInfo.baseqty,
                            price, cost, costInfo.currency});
                } else {
                    if (update_Detail_List.size() >= BATCH_SIZE) {
                        DB.executeBatch(route, UPDATE_DETAIL_COST, update_Detail_List);
                        update_Detail_List.clear();
                    }
                    update_Detail_List.add(new Object[]{price, cost,detailId});
                }
            }
        }
        // 剩余的数据保存进去
        if (!update_Record_All_List.isEmpty()) {
            DB.executeBatch(route, UPDATE_ENTRY_ALL_COST, update_Record_All_List);
        }
        if (!update_Detail_List.isEmpty()) {
            DB.executeBatch(route, UPDATE_DETAIL_COST, update_Detail_List);
        }
        if (!insert_Detail_List.isEmpty()) {
            DB.executeBatch(route, INSERT_DETAIL_COST, insert_Detail_List);
        }
    }
}
