/*
 * Cost updates on cost records that mostly take lists of string-keyed maps and return messages
 * keyed by Long id. updateCostByCostSubElement is overloaded, and the second form adds a common
 * parameter map. There is also a validation entry that takes nested id sets, and an execution
 * entry that takes a log id, a timestamp and data grouped by string key.
 */
package kd.fi.cal.mservice.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 核算成本记录成本更新服务
 */
public interface CostRecordCostUpdateService {

    Map<Long, String> updateCostByCostSubElement(List<Map<String, Object>> paramList);

    List<Map<String, Object>> getRecordCost(Map<String, Object> param);

    Map<Long, String> updateRecordCost(String bizEntityObject, List<Map<String, Object>> costMapList);

    Map<Long, String> updateCostByCostSubElement(List<Map<String, Object>> paramList, Map<String, Object> commParam);

    String checkCostRecordUpdateValidate(Map<String, Map<String, Set<Long>>> checkData);

    String updateCostRecordCostByIsm(Long logId, Long timestamp, Map<String, List<Map<String, Object>>> executeData);
}
