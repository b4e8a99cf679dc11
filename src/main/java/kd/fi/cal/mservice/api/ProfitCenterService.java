/*
 * Profit-center flags per organization, for general use and for costing, each with a batch form
 * that maps organization id to its flag. It also looks up the default profit center of an
 * organization and the settle parameters for a list of profit-center parameter maps.
 */
package kd.fi.cal.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * 利润中心服务
 */
public interface ProfitCenterService {

    boolean enableProfitCenter(long org);

    Map<Long, Boolean> batchEnableProfitCenter(List<Long> orgIds);

    boolean enableCalProfitCenter(long org);

    Map<Long, Boolean> batchEnableCalProfitCenter(List<Long> orgIds);

    Map<String, String> getDefaultProfitCenter(long org);

    Map<Long, Map<String, Object>> getSettleParamByProfitCenter(List<Map<String, Object>> profitCenterParams);
}
