package kd.fi.cal.mservice.api.sort;

import java.util.Map;

/**
 * 智能排序服务：按成组关系与成本记录排出成本域的核算顺序并标记环
 */
public interface SortService {

    /**
     * 排序并保存结果，参数 costAccountIds（Set&lt;Long&gt;）、periodId、minBeginDate（可空）
     */
    void sort(Map<String, Object> params);

    /**
     * 排序、保存并返回 sortEntries、totalNodes、totalSCCs
     */
    Map<String, Object> sortAndReturn(Map<String, Object> params);
}
