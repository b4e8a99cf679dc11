/*
 * Base for value-metric calculators. calculate turns the period string into a DateRange of
 * bd_period rows, passes it to the subclass's innerCalculate to get one value string per org id,
 * then pushes those values and clears the metric's period range through IndicatBizServiceHelper.
 * The period lookup only accepts period types taken from calculation policies of main cost
 * accounts whose status is 'C' and enable flag is '1'. Org ids become number/name args by querying
 * bos_org in batches of 500. Subclasses must set valueMetricNumber and periodStr before calculate
 * runs, because both feed the lookup, the push args and the clean request.
 */
package kd.fi.cal.mservice.valuemetrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.gbs.core.common.args.IndicatBizArgs;
import kd.bd.gbs.core.common.args.IndicatBizOrgArgs;
import kd.bd.gbs.servicehelper.indicat.IndicatBizServiceHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.util.DBUtil;

public abstract class AbstractProductValueMetricsCalculator implements IProductValueMetricsCalculator {
    private static Log logger = LogFactory.getLog(AbstractProductValueMetricsCalculator.class);
    /**
     * Database route used by every query in this class and its subclasses.
     */
    protected DBRoute CAL_DB_ROUTE = DBRoute.of("cal");

    /**
     * 指标编码
     */
    protected String valueMetricNumber;
    /**
     * 计算的期间 格式: 2021-01或 2022
     */
    protected String periodStr;
    /**
     * 全局组织id
     */
    protected static Long ALL_ORG_ID = 1L;

    /**
     * 真正的计算逻辑
     *
     * @param dateRange 计算的期间范围
     * @return key ：orgId, value:orgValue String
     */
    protected abstract Map<Long, String> innerCalculate(DateRange dateRange);

    /**
     * 计算包含期间类型id集合
     * 成本账簿启用为准
     */
    private Set<Long> getPeriodTypeIdSet() {
        StringBuilder builder = new StringBuilder(500);
        builder.append(" select t2.fperiodtypeid as fperiodtypeid  from t_cal_costaccount t1 ");
        builder.append(" inner join t_cal_calpolicy t2 on t1.fcalpolicyid  = t2.fid ");
        builder.append(" where t1.fismainaccount ='1' ");
        builder.append(" and t2.fstatus = 'C' ");
        builder.append(" and t2.fenable = '1' ");
        builder.append(" and t1.fstatus = 'C' ");
        builder.append(" and t1.fenable = '1' ");
        // Several accounts sharing one policy period type collapse to a single id in the set.
        Set<Long> periodTypeSet = new HashSet<>(16);
        try (DataSet dataSet = DBUtil.queryDataSet(getClass().getName() + "#getPeriodSet", CAL_DB_ROUTE, builder.toString())) {
            for (Row next : dataSet) {
                periodTypeSet.add(next.getLong("fperiodtypeid"));
            }
        }
        return periodTypeSet;
    }


    /**
     * 获取期间时间范围,期间类型限定计算策略
     */
    protected DateRange getDateRange() {

        // A null or blank period string is rejected before any query runs.
        if (periodStr == null || periodStr.trim().isEmpty()) {
            throw new IllegalArgumentException("period is null");
        } else {
            QFilter periodTypeFilter = new QFilter("periodtype", "in", getPeriodTypeIdSet());
            // Month form: "2021-01" has its dashes removed and matches bd_period number "202101".
            if (periodStr.contains("-")) {
                //月
                QFilter qFilter = new QFilter("number", "=", periodStr.replaceAll("-", ""));
                DynamicObjectCollection period = QueryServiceHelper.query("bd_period", "id,periodtype,number,periodyear,periodquarter,periodnumber,begindate,enddate,isadjustperiod", new QFilter[]{qFilter, periodTypeFilter});
                // When a lookup finds no rows it only logs, then falls through to the null return
                // at the end.
                if (period != null && period.size() > 0) {
                    return new DateRange(periodStr, period);
                } else {
                    logger.error("get point period by periodStr is null");
                }
            } else {
                //年
                QFilter qFilter = new QFilter("periodyear", "=", Long.parseLong(periodStr));
                DynamicObjectCollection period = QueryServiceHelper.query("bd_period", "id,periodtype,number,periodyear,periodquarter,periodnumber,begindate,enddate,isadjustperiod", new QFilter[]{qFilter, periodTypeFilter});
                if (period != null && period.size() > 0) {
                    return new DateRange(periodStr, period);
                } else {
                    logger.error("get point period by periodStr is null");
                }
            }
        }
        return null;
    }

    /**
     * 计算入口
     * 0.获取计算时间范围
     * 1. 计算指标，org -> indicatValue
     * 2. 封装指标对应的组织信息
     * 3. 回传指标
     */
    public boolean calculate() {

        Map<Long, String> result = null;
        // This metric number skips the period lookup entirely and receives a null range.
        if ("cal_periodInformation".equals(valueMetricNumber)) {
            result = innerCalculate(null);
        } else {
            DateRange dateRange = getDateRange();
            if (dateRange != null) {
                result = innerCalculate(dateRange);
            } else {
                // With no matching period, only the global org is pushed, with value "0".
                result = new HashMap<>();
                result.put(ALL_ORG_ID, "0");
            }
        }
        // 指标回传，最多尝试4次
        List<IndicatBizArgs> args = getPushIndicatParam(result);
        boolean isPushOk = false;
        // At most four attempts are made, and the loop stops at the first success. A final failure
        // is only logged.
        for (int i = 0; i < 4 && !isPushOk; i++) {
            isPushOk = IndicatBizServiceHelper.pushIndicatData(args);
        }
        if (!isPushOk) {
            logger.error("isPushOk;periodStr:" + this.periodStr + ";valueMetricNumber:" + this.valueMetricNumber);
        }

        // 清除指标期间范围，最多尝试4次
        boolean isDeleteOk = false;
        for (int i = 0; i < 4 && !isDeleteOk; i++) {
            isDeleteOk = IndicatBizServiceHelper.cleanIndicatPeriodRange(getCleanIndicat());
        }
        if (!isDeleteOk) {
            logger.error("isDeleteOk;periodStr:" + this.periodStr + ";valueMetricNumber:" + this.valueMetricNumber);
        }
        // Always returns true, because push and clean failures surface only in the log.
        return true;
    }

    /**
     * 配置清空的指标
     */
    private Map<String, String[]> getCleanIndicat() {
        // Builds an anonymous HashMap subclass holding the single entry valueMetricNumber ->
        // {periodStr}.
        return new HashMap<String, String[]>() {{
            put(valueMetricNumber, new String[]{periodStr});
        }};
    }

    /**
     * 获取指标回传时的参数
     */
    private List<IndicatBizArgs> getPushIndicatParam(Map<Long, String> result) {
        Map<Long, IndicatBizOrgArgs> bizOrgArgsMap = getBizOrgArgsMap(result.keySet());
        List<IndicatBizArgs> args = new ArrayList<>(bizOrgArgsMap.size());
        for (Map.Entry<Long, String> entry : result.entrySet()) {
            Long orgId = entry.getKey();
            // An org id that bos_org did not return yields null org args for its entry.
            IndicatBizOrgArgs orgArgs = bizOrgArgsMap.get(orgId);
            IndicatBizArgs bizArgs = new IndicatBizArgs(valueMetricNumber, periodStr, orgArgs, entry.getValue());
            args.add(bizArgs);
        }
        return args;
    }

    /**
     * 组装组织信息，每500个组织查询一次
     */
    private Map<Long, IndicatBizOrgArgs> getBizOrgArgsMap(Set<Long> orgIds) {
        Set<Long> orgBatchSet = new HashSet<>(1000);
        Map<Long, IndicatBizOrgArgs> orgMap = new HashMap<>();
        int i = 0;
        for (Long orgId : orgIds) {
            i++;
            orgBatchSet.add(orgId);
            // Every 500th id triggers a query and then a reset. Example: 1200 ids are queried as
            // 500, 500 and the remaining 200 after the loop.
            if (i % 500 == 0) {
                packageOrgMap(orgBatchSet, orgMap);
                orgBatchSet.clear();
            }
        }
        if (!orgBatchSet.isEmpty()) {
            packageOrgMap(orgBatchSet, orgMap);
        }
        return orgMap;
    }

    /**
     * 组装组织信息
     */
    private void packageOrgMap(Set<Long> orgBatchSet, Map<Long, IndicatBizOrgArgs> orgMap) {
        DynamicObjectCollection bos_org = QueryServiceHelper.query("bos_org", "id,number,name", new QFilter[]{new QFilter("id", "in", orgBatchSet)});
        for (DynamicObject org : bos_org) {
            orgMap.put(org.getLong("id"), new IndicatBizOrgArgs(org.getString("number"), org.getString("name"), false));
        }
        // Added on every batch with the global flag true, so the global org resolves even though
        // id 1 is not looked up in bos_org.
        orgMap.put(ALL_ORG_ID, new IndicatBizOrgArgs("ALL", "ALL", true));
    }
}
