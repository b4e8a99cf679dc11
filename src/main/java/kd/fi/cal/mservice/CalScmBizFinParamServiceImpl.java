/*
 * Exposes the history upgrade of business-finance parameters as a service: each method creates a
 * new HistoryUpgradeService and delegates to it. Any exception is logged and swallowed, so no
 * failure reaches the caller. The two upgrade methods then return an empty map, the same result
 * they give for null or empty id lists.
 */
package kd.fi.cal.mservice;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cal.business.scmbizfinparam.HistoryUpgradeService;
import kd.fi.cal.mservice.api.ICalScmBizFinParamService;

public class CalScmBizFinParamServiceImpl implements ICalScmBizFinParamService {

    private static final Log logger = LogFactory.getLog(CalScmBizFinParamServiceImpl.class);

    @Override
    public Map<Long, String> upgradeByCalAccount(List<Long> costAccountIds) {
        // Null or empty input skips the upgrade service entirely and returns an immutable empty
        // map.
        if (costAccountIds == null || costAccountIds.isEmpty()) {
            return Collections.emptyMap();
        }
        try {
            HistoryUpgradeService upgradeService = new HistoryUpgradeService();
            return upgradeService.upgradeByCalAccount(costAccountIds);
        } catch (Exception e) {
            logger.error("业财参数日志 CalScmBizFinParamServiceImpl#upgradeByCalAccount: failed", e);
            return Collections.emptyMap();
        }
    }

    @Override
    public Map<Long, String> upgradeByOrg(List<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return Collections.emptyMap();
        }
        try {
            HistoryUpgradeService upgradeService = new HistoryUpgradeService();
            return upgradeService.upgradeByOrg(orgIds);
        } catch (Exception e) {
            logger.error("业财参数日志 CalScmBizFinParamServiceImpl#upgradeByOrg: failed", e);
            return Collections.emptyMap();
        }
    }

    @Override
    public void markUpgraded() {
        // A failure here is only logged, so the caller cannot tell whether marking succeeded.
        try {
            HistoryUpgradeService upgradeService = new HistoryUpgradeService();
            upgradeService.markUpgraded();
        } catch (Exception e) {
            logger.error("业财参数日志 CalScmBizFinParamServiceImpl#markUpgraded: failed", e);
        }
    }

}
