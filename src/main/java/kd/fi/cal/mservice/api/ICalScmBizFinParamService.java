/*
 * Upgrades run per cost account or per organization, each returning a message per id, plus a call
 * that marks the upgrade done.
 */
package kd.fi.cal.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * 业财参数历史升级服务
 */
public interface ICalScmBizFinParamService {

    Map<Long, String> upgradeByCalAccount(List<Long> costAccountIds);

    Map<Long, String> upgradeByOrg(List<Long> orgIds);

    void markUpgraded();
}
