/*
 * One call that takes a set of material accounting-info ids and returns nothing.
 */
package kd.fi.cal.mservice.api;

import java.util.Set;

/**
 * 物料核算信息变更后刷新核算数据
 */
public interface CalMaterialService {

    void materialCategoryChangedRefreshCalData(Set<Long> materialCalInfoIdSet);
}
