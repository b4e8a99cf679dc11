/*
 * Declares one call that maps a parameter map to a set of cache ids.
 */
package kd.fi.cal.mservice.api;

import java.util.Map;
import java.util.Set;

/**
 * 核算对账服务：对账数据集的缓存 id
 */
public interface CalAccount4FrmService {

    Set<String> getAccountDapDataSetCacheId(Map<String, Object> paramMap);
}
