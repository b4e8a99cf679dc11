/*
 * Declares four calls that each take and return a parameter map: run a check plan, and read check,
 * close and settle results.
 */
package kd.fi.cal.mservice.api;

import java.util.Map;

/**
 * 成本驾驶舱服务：巡检计划运行与结果、关账结果、结账结果
 */
public interface CalCockPitService {

    Map<String, Object> doDataCheckPlan(Map<String, Object> param);

    Map<String, Object> getCheckPlanResult(Map<String, Object> param);

    Map<String, Object> getCloseAccountResult(Map<String, Object> param);

    Map<String, Object> getSettleAccountResult(Map<String, Object> param);
}
