/*
 * Declares the cost update calls; CalCostUpdateHelper calls
 * CalCostUpdateServiceImpl.getMaterialQty with one material dimension per update and reads its
 * result, msg and resultset keys.
 */
package kd.fi.cal.mservice.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 成本更新拉取服务：停止/启动同步业务单据、实时在库数量、标准成本更新
 */
public interface CalCostUpdateService {

    Map<String, String> stopSyncBizBill(Long costTypeId, Set<Long> matids);

    Map<String, Object> getMaterialQty(Long costTypeId, List<Map<String, Object>> dimensions);

    Map<String, Object> updateCost(Long costTypeId, Set<Map<String, Object>> maps);

    Map<String, String> startSyncBizBill(Long costTypeid, Set<Long> matids);
}
