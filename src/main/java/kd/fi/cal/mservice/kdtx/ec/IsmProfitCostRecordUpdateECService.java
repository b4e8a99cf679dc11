/*
 * Forwards a profit-center cost update for inter-organization settlement, as one
 * eventual-consistency step, to ProfitCenterRePriceService. It reads logId, timestamp and
 * executeData from the CommonParam passed to execute and returns null.
 */
package kd.fi.cal.mservice.kdtx.ec;

import java.util.List;
import java.util.Map;

import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 利润中心-组织间结算成本更新最终一致性
 *
 */
public class IsmProfitCostRecordUpdateECService extends EventualConsistencyService {
    private static final Log log = LogFactory.getLog(IsmProfitCostRecordUpdateECService.class);

    @Override
    public DtxResponse execute(Object param, Object lastReturn) throws Exception {
        log.info("利润中心-组织间结算成本更新最终一致性接口开始执行");
        CommonParam serviceParam = (CommonParam) param;
        Long logId = (Long)serviceParam.get("logId");
        Long timestamp = (Long)serviceParam.get("timestamp");
        // Unlike the plain cost update, each list element maps a key to a Long-keyed map; the cast
        // is unchecked, so a differently shaped payload fails only later, inside the called
        // service.
        Map<String, List<Map<String, Map<Long, Object>>>> executeData = (Map<String, List<Map<String, Map<Long, Object>>>>)serviceParam.get("executeData");

        log.info("IsmProfitCostRecordUpdateECService: logId={}, timestamp={}", logId, timestamp);

        // The three values go by position, so the array order must match
        // updateProfitCostReCostByIsm; exceptions from the call propagate out of execute.
        DispatchServiceHelper.invokeBizService("fi", "cal", "ProfitCenterRePriceService", "updateProfitCostReCostByIsm",
                new Object[]{logId, timestamp, executeData});

        log.info("利润中心-组织间结算成本更新最终一致性接口执行结束");
        return null;
    }
}
