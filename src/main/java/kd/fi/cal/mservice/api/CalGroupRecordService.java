/*
 * Two lookups of group records, each keyed by cost account id to a set of material ids and given a
 * field list. The second also takes a free-form parameter map, and both return one string.
 */
package kd.fi.cal.mservice.api;

import java.util.Map;
import java.util.Set;

/**
 * 成组关系服务：成本账簿（可按物料限定）的成组记录，以缓存数据集 id 返回
 */
public interface CalGroupRecordService {

    String getGroupRecordDS(Map<Long, Set<Object>> costAccount2MaterialidMap, String selectFields);

    String getGroupRecordDSWithParam(Map<Long, Set<Object>> costAccount2MaterialidMap, String selectFields,
                                     Map<String, Object> paramMap);
}
