/*
 * Exposes the cost record service by forwarding each call to a new handler object. The two
 * updateCostByCostSubElement overloads, getRecordCost and updateRecordCost go to
 * CostRecordCostUpdator, while validation and log-id updates go to the Ism check and update
 * handlers. No state is kept between calls.
 */
package kd.fi.cal.mservice;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.cal.mservice.api.CostRecordCostUpdateService;
import kd.fi.cal.mservice.ism.IsmCostRecordCheckHandler;
import kd.fi.cal.mservice.ism.IsmCostRecordUpdateHandler;

public class CostRecordCostUpdateServiceImpl implements CostRecordCostUpdateService {

	@Override
	public Map<Long, String> updateCostByCostSubElement(List<Map<String, Object>> paramList) {
		return new CostRecordCostUpdator().updateCostByCostSubElement(paramList);
	}

	@Override
	public List<Map<String, Object>> getRecordCost(Map<String, Object> param) {
		return new CostRecordCostUpdator().getRecordCost(param);
	}

	@Override
	public Map<Long, String> updateRecordCost(String bizEntityObject, List<Map<String, Object>> costMapList) {
		return new CostRecordCostUpdator().updateRecordCost(bizEntityObject,costMapList);
	}

	@Override
	public Map<Long, String> updateCostByCostSubElement(List<Map<String, Object>> paramList, Map<String, Object> commParam){
		return new CostRecordCostUpdator().updateCostByCostSubElement(paramList,commParam);
	}

	/**
	 * 成本底稿校验
	 */
	@Override
	public String checkCostRecordUpdateValidate(Map<String, Map<String, Set<Long>>> checkData) {
		return new IsmCostRecordCheckHandler().doCheck(checkData);
	}

	/**
	 * 成本底稿更新
	 */
	@Override
	public String updateCostRecordCostByIsm(Long logId,Long timestamp, Map<String, List<Map<String, Object>>> executeData) {
		// The log id, timestamp and data pass through unchanged, and the handler's string result
		// is returned as is.
		return new IsmCostRecordUpdateHandler().doUpdate(logId,timestamp,executeData);
	}
}
