/*
 * Provides cost-price lookups for inter-organization transactions and external documents,
 * field-mapping queries, business-data checks and updates, a day average price, and cached opening
 * balances for a period. The two price lookups share one pattern: a database parameter chooses
 * between a batched `CostPrice4Others` path filtered by enabled price schemes and a single-call
 * `CostPrice4SCMHelper` path. The opening-balance method builds a period filter over the balance
 * entity for the old or new balance model, reads it in material batches or in one pass, optionally
 * collapses rows by dimension, drops all-zero rows and returns the id of a cached dataset. The
 * only shared state is the static logger.
 */
package kd.fi.cal.mservice;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.balance.BalanceDimFieldParser;
import kd.fi.cal.business.balance.BalanceUncompressHelper;
import kd.fi.cal.business.costprice.CostPrice4Others;
import kd.fi.cal.business.costprice.CostPrice4SCMHelper;
import kd.fi.cal.business.costprice.DayAvgPriceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CalFieldMapHelper;
import kd.fi.cal.mservice.api.CalCostPriceService;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Holds no per-call state; every method creates its own helper instances, so calls do not
 * interfere with each other.
 */
@SdkDeprecated
public class CalCostPriceServiceImpl implements CalCostPriceService {

    private static Log log = LogFactory.getLog(CalCostPriceServiceImpl.class);

    public Map<Object, Map<String, Object>> getPrice(Map<Object, Map<String, Object>> params) {
        log.info("组织间交易取价参数为:"+params);

        // A null or empty request returns null rather than an empty map, so callers must handle
        // null.
        if(params == null || params.isEmpty()){
            return null;
        }
        log.info("组织间交易取价参数共"+ params.size()+"组");

        // The Algo context is closed when the method returns, so datasets created while pricing
        // live only for this call.
        try(AlgoContext context = Algo.newContext()){

            if (CalDbParamServiceHelper.getBoolean("costprice_scm_new")) {
                //需要取到取价方案-组织间
                QFilter qf = new QFilter("priceobject", "=", "G");
                qf.and("enable", "=", "1");
                // Batch size comes from a database parameter; if it is zero or negative, the check
                // below is true after every put, so each entry is priced alone.
                int size = CalDbParamServiceHelper.getInteger("costprice_scm_size");
                //按参数配置的条数分批调用
                Map<Object, Map<String, Object>> resMap = new HashMap<Object, Map<String, Object>>(16);
                Map<Object, Map<String, Object>> curParams = new HashMap<Object, Map<String, Object>>(16);
                // Entries are grouped into batches of `size`; with 5 entries and size 2, two full
                // batches are priced here and the last entry is priced after the loop.
                for(Map.Entry<Object, Map<String, Object>> entry : params.entrySet() ){
                    curParams.put(entry.getKey(), entry.getValue());
                    if(curParams.size() >= size){
                        CostPrice4Others costPrice4Others = new CostPrice4Others();
                        // Only this inter-organization path sets the less-than-zero flag; the
                        // external-document path does not.
                        costPrice4Others.setLessZeroFlag(true);
                        Map<Object, Map<String, Object>> curResMap = costPrice4Others.getPriceFromEntryParmsMap(curParams, qf, "G");
                        if(curResMap != null){
                            // A null batch result is skipped, so a batch with no prices adds
                            // nothing to the merged result.
                            resMap.putAll(curResMap);
                        }
                        // Clearing starts the next batch in the same map, after the helper has
                        // already returned its result for this one.
                        curParams.clear();
                    }
                }
                // Prices the remainder that did not fill a whole batch.
                if (curParams.size() > 0) {
                    CostPrice4Others costPrice4Others = new CostPrice4Others();
                    costPrice4Others.setLessZeroFlag(true);
                    Map<Object, Map<String, Object>> curResMap = costPrice4Others.getPriceFromEntryParmsMap(curParams, qf, "G");
                    if(curResMap != null){
                        resMap.putAll(curResMap);
                    }
                }
                log.info("组织间交易取价结果为:"+resMap);
                log.info("组织间交易取价结果共"+ (resMap == null ? 0 : resMap.size())+"组");
                return resMap;
            } else {
                // The older path prices the whole request in one call with price object "G".
                Map<Object, Map<String, Object>> map = new CostPrice4SCMHelper().getCostPriceFromMap4SCM(params, "G");
                log.info("组织间交易取价结果为:" + map);
                log.info("组织间交易取价结果共" + (map == null ? 0 : map.size()) + "组");
                return map;
            }
        }
    }

    @SdkDeprecated
    public Map<Object, Map<String, Object>> getPrice4ExtSys(String priceObject, Map<Object, Map<String, Object>> params) {
        log.info("外部单据取价【"+priceObject+"】取价参数为:"+params);

        if(StringUtils.isEmpty(priceObject) || params == null || params.isEmpty()){
            return null;
        }
        log.info("外部单据取价【"+priceObject+"】取价参数共"+ params.size()+"组");

        try(AlgoContext context = Algo.newContext()){

            if (CalDbParamServiceHelper.getBoolean("costprice_scm_new")) {
                //需要取到取价方案
                QFilter qf = new QFilter("priceobject", "=", priceObject);
                qf.and("enable", "=", "1");

                int size = CalDbParamServiceHelper.getInteger("costprice_scm_size");
                //按参数配置的条数分批调用
                Map<Object, Map<String, Object>> resMap = new HashMap<Object, Map<String, Object>>(16);
                Map<Object, Map<String, Object>> curParams = new HashMap<Object, Map<String, Object>>(16);
                for(Map.Entry<Object, Map<String, Object>> entry : params.entrySet() ){
                    curParams.put(entry.getKey(), entry.getValue());
                    if(curParams.size() >= size){
                        // A fresh helper is created for each batch and the less-than-zero flag is
                        // left unset.
                        Map<Object, Map<String, Object>> curResMap = new CostPrice4Others().getPriceFromEntryParmsMap(curParams, qf, priceObject);
                        if(curResMap != null){
                            resMap.putAll(curResMap);
                        }
                        curParams.clear();
                    }
                }
                if (curParams.size() > 0) {
                    Map<Object, Map<String, Object>> curResMap = new CostPrice4Others().getPriceFromEntryParmsMap(curParams, qf, priceObject);
                    if(curResMap != null){
                        resMap.putAll(curResMap);
                    }
                }
                log.info("外部单据取价【"+priceObject+"】取价结果为:"+resMap);
                log.info("外部单据取价【"+priceObject+"】取价结果共"+ (resMap == null ? 0 :resMap.size())+"组");
                return resMap;
            }else {
                // The older path hands the caller's price object and the full request to the SCM
                // helper in one call.
                Map<Object, Map<String, Object>> map = new CostPrice4SCMHelper().getCostPriceFromMap4ExtSys(priceObject, params);
                log.info("外部单据取价【"+priceObject+"】取价结果为:" + map);
                log.info("外部单据取价【"+priceObject+"】取价结果共" + (map == null ? 0 : map.size()) + "组");
                return map;
            }
        }

    }

    /**
     * 根据单据类型，获取字段映射配置。
     *
     * @param billTypes 核算单据类型
     * @return 返回核算单据的取价字段映射
     */
    @Override
    public Map<String, Map<String, String>> getBillFields(Set<String> billTypes) {
        log.info("单据类型：" + billTypes + "获取核算字段映射配置");
        // Delegates to the field-map helper; this method adds only logging before and after.
        Map<String, Map<String, String>> map = new CalFieldMapHelper().getBillFields(billTypes);
        log.info("单据类型：" + billTypes + "获取字段映射为:" + map);
        return map;
    }

    /**
     * 根据单据类型，获取字段映射配置。
     *
     * @param billTypes 单据类型
     * @return 返回业务单据的取价字段映射
     */
    @Deprecated
    @Override
    public Map<String, Map<String, String>> getBizBillFields(Set<String> billTypes) {
        log.info("单据类型：" + billTypes + "获取核算字段映射配置");
        Map<String, Map<String, String>> map = new CalFieldMapHelper().getBizBillFields(billTypes);
        log.info("单据类型：" + billTypes + "获取字段映射为:" + map);
        return map;
    }

    /**
     * 根据单据类型，获取业务单据字段到核算单据字段的映射配置。
     *
     * @param billTypes 单据类型
     * @return 返回业务单据字段对应的核算单据字段
     */
    @Override
    public Map<String, Map<String, Set<String>>> getBizBillField2CalBillFields(Set<String> billTypes) {
        log.info("单据类型：" + billTypes + "获取核算字段映射配置");
        Map<String, Map<String, Set<String>>> map = new CalFieldMapHelper().getBizBillField2CalBillFields(billTypes);
        log.info("单据类型：" + billTypes + "获取字段映射为:" + map);
        return map;
    }

    /**
     * 校验业务数据是否合法
     *
     * @param paramList 业务数据信息
     * @return 校验结果
     */
    @Override
    public Map<String, Object> checkBizLegality(List<Map<String, Object>> paramList) {
        // The legality check runs inside its own Algo context, which is released when the check
        // returns; the record update below opens none.
        try (AlgoContext context = Algo.newContext()) {
            return new CalCostPriceServiceHelper().checkBizLegality(paramList);
        }
    }

    /**
     * 更新核算成本记录
     *
     * @param paramList 业务数据信息
     */
    @Override
    public void updateCalCostRecord(List<Map<String, Object>> paramList) {
        new CalCostPriceServiceHelper().updateCalCostRecord(paramList);
    }

    /**
     * 获取指定日期加权单价
     *
     * @param calOrgIds 核算组织id
     * @param calDate 日期
     * @param matIds 物料id
     * @param dimFilter 维度过滤条件
     * @return 加权单价
     */
    @Override
    public Map<String, BigDecimal> getDayAvgPrice(Set<Long> calOrgIds, Date calDate, Set<Long> matIds, QFilter dimFilter) {
        log.info("开始获取指定日期加权单价接口,calOrgIds==>{},calDate==>{},matIds==>{},dimFilter==>{}", calOrgIds, calDate, matIds, dimFilter);
        // All inputs go to the helper's constructor, and the helper computes the result when
        // `getDayAvgPrice` is called; the key format of the map is set by the helper.
        DayAvgPriceHelper helper = new DayAvgPriceHelper(calOrgIds, calDate, matIds, dimFilter);
        Map<String, BigDecimal> calOrgMatAvgPriceMap = helper.getDayAvgPrice();
        log.info("结束获取指定日期加权单价接口calOrgMatAvgPriceMap==>{}", calOrgMatAvgPriceMap);
        return calOrgMatAvgPriceMap;
    }

    /**
     * 根据期间获取期初加权平均价，结果放入缓存
     * @param costAccountId 成本账簿id
     * @param	periodId 期间id
     * @param	storageorgunitIds 库存组织id
     * @param	materialids 物料id
     * @param	isdetail 是否按维度明细
     * @return cacheId
     */
    @Override
    public String getPeriodBeginCostPriceByCache(Long costAccountId, Long periodId, Set<Long> storageorgunitIds,
                                                 Set<Long> materialids, boolean isdetail) {
        //入参校验
        log.info("期初加权平均价传入参数costAccountId："+costAccountId+"periodId:"+periodId+"storageorgunitIds:"+storageorgunitIds+"isdetail:"+isdetail);
        // A missing or zero account or period returns null before any query runs.
        if(costAccountId == null || costAccountId ==0 || periodId == null || periodId == 0){
            return null;
        }

        //获取期间信息
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period", "id,periodyear,periodnumber");
        // Encodes the period as year*100+number so that numeric comparison orders periods; year
        // 10, period 3 gives 1003, which sorts after year 9, period 12 (912).
        int periodInt = period.getInt("periodyear") * 100 + period.getInt("periodnumber");
        QFilter filter = new QFilter("costaccount","=",costAccountId);

        //结束期间不早于该期间
        filter.and("endperiod", ">=", periodInt);
        //开始期间早于该期间
        filter.and("period", "<", periodInt);

        // A null or empty organization set applies no storage-organization restriction.
        if(storageorgunitIds != null && !storageorgunitIds.isEmpty()) {
            filter.and("storageorgunit", "in",storageorgunitIds);
        }

        String entityName = "cal_balance_subentity";
        //余额维度字段
        Set<String> dimFields = new BalanceDimFieldParser().getBalanceFields(false, false);
        //核算组织也作为DataSet的维度字段
        dimFields.add("calorg");
        // 成本要素字段单独查询
        dimFields.remove("costelement");
        dimFields.remove("costsubelement");
        // Both models alias their quantity and cost columns to `baseqty` and `actualcost`, so the
        // filtering and grouping below work for either model.
        String selectFieldTmp = ",entryentity.costelement as costelement,entryentity.costsubelement as costsubelement,periodendqty as baseqty,entryentity.sub_periodendactualcost as actualcost";
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        if (isNewBalance) {
            entityName = "cal_bal";
            selectFieldTmp = ",costelement,costsubelement,baseqty_bal as baseqty,actualcost_bal as actualcost";
        }

        // The dimension fields are followed by the model-specific cost-element, quantity and cost
        // columns.
        String selectField = String.join(",",dimFields) + selectFieldTmp;
        // Copied into a variable that is never reassigned, because `entityName` is reassigned
        // above and a lambda can capture only effectively final locals.
        String entity = entityName;

        // 获取数据源，新模型需要额外处理
        DataSet dataSet = null;
        // With materials given, they are queried in partitions of the configured batch size; 2500
        // materials with a batch size of 1000 run three queries of 1000, 1000 and 500.
        if (materialids != null && !materialids.isEmpty()) {
            //新旧模型
            if (isNewBalance) {
                // The uncompressed new-model detail needs these extra columns, on top of the
                // configured dimensions, so that the later `select(selectField)` can find every
                // requested field.
                Set<String> otherDims = CalBalanceModelHelper.getAllDimField();
                otherDims.add("id");
                otherDims.add("calorg");
                otherDims.add("caldimension");
                otherDims.add("baseunit");
                otherDims.add("costelement");
                otherDims.add("costsubelement");
                List<DataSet> tempDataSets = new ArrayList<>(16);
                Lists.partition(Arrays.asList(materialids.toArray(new Long[0])),
                        CalDbParamServiceHelper.getInteger(CalDbParamConstant.MATERIAL_BATCH_SIZE))
                        .forEach(list -> {
                            QFilter partFilter = new QFilter("material", "in", list);
                            // Each partition's filter combines its material list with the shared
                            // period, account and organization filter; the lambda does not modify
                            // the shared filter.
                            partFilter.and(filter);
                            DataSet tempdataSet = BalanceUncompressHelper
                                    .getBalancDataSetDetail(false, true, otherDims, Collections.singletonList(partFilter))
                                    .select(selectField);
                            tempDataSets.add(tempdataSet);
                        });
                if (!tempDataSets.isEmpty()) {
                    // The per-partition datasets are combined by union into one dataset.
                    dataSet = tempDataSets.get(0);
                    for (int i = 1; i < tempDataSets.size(); i++) {
                        dataSet = dataSet.union(tempDataSets.get(i));
                    }
                }
            } else {
                List<Input> inputs = new ArrayList<>(16);
                Lists.partition(Arrays.asList(materialids.toArray(new Long[0])),
                        CalDbParamServiceHelper.getInteger(CalDbParamConstant.MATERIAL_BATCH_SIZE))
                        .forEach(list -> {
                            QFilter partFilter = new QFilter("material", "in", list);
                            partFilter.and(filter);
                            // Each partition becomes one ORM input, and the inputs are combined
                            // into a single dataset below.
                            inputs.add(new OrmInput(this.getClass().getName(), entity, selectField, partFilter.toArray()));
                        });
                if (inputs.isEmpty()) {
                    return null;
                }
                dataSet = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new OrmInput[0]));
            }
        } else {
            if (isNewBalance) {
                Set<String> otherDims = CalBalanceModelHelper.getAllDimField();
                otherDims.add("id");
                otherDims.add("calorg");
                otherDims.add("caldimension");
                otherDims.add("baseunit");
                otherDims.add("costelement");
                otherDims.add("costsubelement");
                dataSet = BalanceUncompressHelper.getBalancDataSetDetail(false, true, otherDims, Collections.singletonList(filter))
                        .select(selectField);
            } else {
                // Without a material list, the old model is read in one query using the shared
                // filter.
                dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity, selectField, filter.toArray(), null);
            }
        }

        if(null == dataSet){
            return null;
        }
        // 非明细时按维度汇总：数量取最大值，实际成本求和
        if(!isdetail){
            // Groups by dimensions that exclude cost elements, so the element rows of one
            // dimension collapse into one row. Two element rows with quantity 10 and 10 and cost
            // 30 and 20 become quantity 10 and cost 50.
            dataSet =  dataSet.groupBy(dimFields.toArray(new String[0]))
                    .max("baseqty")
                    .sum("actualcost").finish();
        }

        //存在数量和金额有一个不为零的才算数
        dataSet = dataSet.where("baseqty <> 0 or actualcost <> 0");

        // 返回缓存id
        CacheHint cacheHint = new CacheHint();
        //缓存时间设置
        cacheHint.setTimeout(CalDbParamServiceHelper.getInteger(CalDbParamConstant.COSTPRICE_CACHE_TIMEOUT), TimeUnit.SECONDS);
        CachedDataSet cache = dataSet.cache(cacheHint);
        // Only the cache id is returned; callers read the cached opening balances by this id.
        String cacheId = cache.getCacheId();
        log.info("期初加权平均价返回cacheId："+cacheId);
        return cacheId;
    }

}
