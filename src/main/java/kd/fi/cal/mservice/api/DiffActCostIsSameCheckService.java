/*
 * One check per report, organization, cost account and material id set, returning string-keyed
 * string results.
 */
package kd.fi.cal.mservice.api;

import java.util.Map;
import java.util.Set;

/**
 * 实际成本一致性校验服务
 */
public interface DiffActCostIsSameCheckService {

    Map<String, String> checkActCostIsSame(Long reportId, Long orgId, Long costAccount, Set<Long> materialIds);
}
