/*
 * Answers a month-end check request for inventory costing and reports the result as a JSON string.
 * It parses the JSON parameters and finds the enabled main cost account for the given org and book
 * type. It then reads the newest settle log for the period after the given one and maps it to an
 * executeStatus of E, N, S or P with an errMsg. Once the account is found and initialized, the
 * reply also carries a serialized filter on cal_settleaccountlog so the caller can open the
 * matching logs. Input that is empty, incomplete or meant for another app gets an empty string,
 * and any exception is logged and rethrown as KDBizException.
 */
package kd.fi.cal.mservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.mservice.api.ICALCheck4FCMService;

/**
 * FCM调用接口
 */
public class CalCheck4FCMServiceImpl implements ICALCheck4FCMService {

    private static final Log logger = LogFactory.getLog(CalCheck4FCMServiceImpl.class);


    @Override
    public String getCalSettleStatus(String params) {
        try {
            logger.info("存货核算集团智慧月结检查接口入参：" + params);
            if (StringUtils.isEmpty(params)) {
                return "";
            }
            // Text that is not a JSON object makes this throw, and the outer catch turns that into
            // a KDBizException.
            Map<String, Object> paramMap = JSONUtils.cast(params, Map.class);

            //只处理智慧月结的
            String bizAppId = (String) paramMap.get("bizAppId");
            // Only requests carrying this one fixed bizAppId are handled; every other caller gets
            // an empty string, not an error map.
            if (!"/KIUHEXROK3D".equals(bizAppId)) {
                return "";
            }
            // toLong accepts numbers or numeric strings, so a missing or non-numeric value becomes
            // null and the next check returns an empty string.
            Long orgID = toLong(paramMap.get("orgId"));
            Long periodId = toLong(paramMap.get("periodId"));
            Long subBizAppCode = toLong(paramMap.get("subBizAppCode"));
            if (orgID == null || periodId == null || subBizAppCode == null) {
                return "";
            }
            //转成下期间
            periodId = PeriodHelper.getNextPeriod(periodId).getLong("id");

            //找对应的基本资料成本系统的存货主账簿
            QFilter filter = new QFilter("booktype", "=", subBizAppCode);
            filter.and("ismainaccount", "=", true);
            filter.and("calorg", "=", orgID);
            filter.and("enable", "=", true);
            // Stays 0 when no enabled main account matches; if several match, only the first row
            // returned is used.
            long costAccountId = 0;
            try (DataSet accountDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount", "id", filter.toArray(), null)) {
                Row row = accountDataSet.next();
                if (row != null) {
                    costAccountId = row.getLong("id");
                }
            }
            Map<String, Object> resultMap = new HashMap<>(16);
            if (costAccountId == 0) {
                logger.error("存货核算集团智慧月结检查接口报错：找不到启用的成本主账簿");
                resultMap.put("executeStatus", "E");
                resultMap.put("errMsg", ResManager.loadKDString("找不到启用的成本主账簿", "CalCheck4FCMServiceImpl_6", "fi-cal-mservice"));
                return JSONUtils.toString(resultMap);
            }
            //判断是否初始化
            DynamicObject startPeriod = PeriodHelper.getStartPeriod(costAccountId);
            if (startPeriod == null) {
                logger.error("存货核算集团智慧月结检查接口报错：对应的账簿还未初始化");
                resultMap.put("executeStatus", "E");
                resultMap.put("errMsg", ResManager.loadKDString("对应的账簿还未初始化", "CalCheck4FCMServiceImpl_7", "fi-cal-mservice"));
                return JSONUtils.toString(resultMap);
            }
            //判断是否结束初始化
            DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
            if (curPeriod == null) {
                logger.error("存货核算集团智慧月结检查接口报错：对应的账簿还未结束初始化");
                resultMap.put("executeStatus", "E");
                resultMap.put("errMsg", ResManager.loadKDString("对应的账簿还未结束初始化", "CalCheck4FCMServiceImpl_8", "fi-cal-mservice"));
                return JSONUtils.toString(resultMap);
            }

            //结账单过滤条件
            filter = new QFilter("costaccount", "=", costAccountId);
            // The filter is added before any status is chosen, so each reply from here on,
            // whatever its status, lists the logs of this cost account.
            List<String> filterList = new ArrayList<>();
            filterList.add(filter.toSerializedString());
            resultMap.put("onlineViewId", "cal_settleaccountlog");
            resultMap.put("billFilters", filterList);

            //判断是否再初始化期间
            long startPeriodId = startPeriod.getLong("id");
            // periodId already holds the next period here, so when the next period is the start
            // period there can be no settle log for it yet.
            if (startPeriodId == periodId) {
                resultMap.put("executeStatus", "N");
                resultMap.put("errMsg", ResManager.loadKDString("存货还在初始化期间，无结账信息", "CalCheck4FCMServiceImpl_0", "fi-cal-mservice"));
                logger.info(JSONUtils.toString(resultMap));
                return JSONUtils.toString(resultMap);
            }

            //判断当前期间
            long curPeriodId = curPeriod.getLong("id");

            //查结账日志表，找预期期间为传入期间的单据
            filter = new QFilter("costaccount", "=", costAccountId);
            // The log is matched on its expected period, which is the next period. Only type A
            // logs count, and the id-descending sort with limit 1 picks the newest.
            filter.and("expectperiod", "=", periodId);
            filter.and("settletype", "in", new String[]{"A"});

            try (DataSet settleDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_settleaccountlog", "id,success,operationuser,operationtime,taskid", filter.toArray(), "id desc", 1)) {
                Row row = settleDataSet.next();
                if (row == null) {
                    //未结账
                    resultMap.put("executeStatus", "N");
                    resultMap.put("errMsg", ResManager.loadKDString("存货还未结账", "CalCheck4FCMServiceImpl_1", "fi-cal-mservice"));
                    logger.info(JSONUtils.toString(resultMap));
                    return JSONUtils.toString(resultMap);
                }
                boolean success = row.getBoolean("success");
                long operationuser = row.getLong("operationuser");
                Date operationtime = row.getDate("operationtime");
                long taskid = row.getLong("taskid");

                // Periods are ordered by comparing ids. For example, if the current period id is
                // at or past the next period id, the books have already moved on and the status is
                // S, whatever the log's success flag says.
                if (curPeriodId >= periodId) {
                    //该期间是否已结账
                    resultMap.put("executeStatus", "S");
                    resultMap.put("errMsg", ResManager.loadKDString("存货结账成功", "CalCheck4FCMServiceImpl_2", "fi-cal-mservice"));
                } else if (success) {
                    //该期间当前期间已往后结账，可能该期间有反结账也可能没有
                    resultMap.put("executeStatus", "N");
                    resultMap.put("errMsg", ResManager.loadKDString("存货还未结账，可能已被反结账", "CalCheck4FCMServiceImpl_3", "fi-cal-mservice"));
                } else {
                    //结账失败
                    resultMap.put("executeStatus", "E");
                    resultMap.put("errMsg", ResManager.loadKDString("存货结账失败", "CalCheck4FCMServiceImpl_4", "fi-cal-mservice"));
                }
                //查任务结束时间
                Date endTime = null;
                // The end time comes from the task that ran the settle. A missing task row also
                // leaves endTime null.
                try (DataSet taskDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_task", "id,endtime", new QFilter("id", "=", taskid).toArray(), null)) {
                    row = taskDataSet.next();
                    if (row != null) {
                        endTime = row.getDate("endtime");
                    }
                }
                // A missing end time overrides any status set above with P, because the settle
                // task is treated as still running.
                if (endTime == null) {
                    resultMap.put("executeStatus", "P");
                    resultMap.put("errMsg", ResManager.loadKDString("存货结账进行中", "CalCheck4FCMServiceImpl_5", "fi-cal-mservice"));
                }
                // Executor and start time are added whenever a log exists, but the end time only
                // when it is known.
                resultMap.put("executor", operationuser);
                resultMap.put("executeStartTime", operationtime);
                if (endTime != null) {
                    resultMap.put("executeEndTime", endTime);
                }
            }

            logger.info(JSONUtils.toString(resultMap));
            return JSONUtils.toString(resultMap);
        } catch (Exception e) {
            logger.error("存货核算集团智慧月结检查接口报错：" + e.getMessage());
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Converts a number with longValue, so 3.9 becomes 3, and parses a string strictly, so "12a"
     * gives null. Any other type gives null.
     */
    private static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.valueOf((String) value);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

}
