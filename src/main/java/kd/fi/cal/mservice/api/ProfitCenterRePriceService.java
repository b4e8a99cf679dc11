/*
 * A validation call over nested id sets keyed by strings, and an update call that carries a log
 * id, a timestamp and data grouped by string key. Both return a string.
 */
package kd.fi.cal.mservice.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 利润中心重取价格服务：重取价格前的校验，以及按结算价格更新核算成本记录
 */
public interface ProfitCenterRePriceService {

    String checkProfitCostReCostValidate(Map<String, Map<String, Set<Long>>> checkData);

    String updateProfitCostReCostByIsm(Long logId, Long timestamp, Map<String, List<Map<String, Object>>> executeData);
}
