/*
 * Delegates both profit center re-pricing calls to ISM handlers, creating a new handler per call
 * so nothing is kept between calls.
 */
package kd.fi.cal.mservice;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.cal.mservice.api.ProfitCenterRePriceService;
import kd.fi.cal.mservice.ism.IsmProfiCostRecordCheckHandler;
import kd.fi.cal.mservice.ism.IsmProfiCostRecordUpdateHandler;

/**
 * 利润中心重取价格服务
 */
public class ProfitCenterRePriceServiceImpl implements ProfitCenterRePriceService {

	/**
	 * 利润中心成本底稿校验
	 */
	@Override
	public String checkProfitCostReCostValidate(Map<String, Map<String, Set<Long>>> checkData) {
		return new IsmProfiCostRecordCheckHandler().doCheck(checkData);
	}

	/**
	 * 利润中心成本底稿更新
	 */
	@Override
	public String updateProfitCostReCostByIsm(Long logId, Long timestamp, Map<String, List<Map<String, Object>>> executeData) {
		// logId, timestamp and the execution data are passed through unchanged, and the handler's
		// string is returned as is.
		return new IsmProfiCostRecordUpdateHandler().doUpdate(logId, timestamp, executeData);
	}
}
