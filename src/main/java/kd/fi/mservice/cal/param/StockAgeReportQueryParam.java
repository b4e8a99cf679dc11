/*
 * A serializable value holder for the stock-age report, read by
 * CalNewReportQueryHelper.queryStockAgeReport. It only has getters and setters and does no
 * validation.
 */
package kd.fi.mservice.cal.param;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * 库龄报表查询参数：核算组织、成本账簿、期间（按其结束日计算库龄）、物料（为空则全部）、库龄段各段的天数上限（升序）
 */
public class StockAgeReportQueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A null organization or cost account leaves that filter out of the balance and record
     * queries.
     */
    private Long calOrgId;
    private Long costAccountId;
    private Long periodId;
    /**
     * A null or empty set means no material filter.
     */
    private Set<Long> materialIds;
    /**
     * Each limit closes one band, and the next band starts at that limit plus one. Limits of 30
     * and 60 give 0-30, 31-60 and >60, while an empty list puts all stock under >-1. The list must
     * not be null.
     */
    private List<Integer> ageBands;

    public Long getCalOrgId() {
        return calOrgId;
    }

    public void setCalOrgId(Long calOrgId) {
        this.calOrgId = calOrgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Set<Long> getMaterialIds() {
        return materialIds;
    }

    public void setMaterialIds(Set<Long> materialIds) {
        this.materialIds = materialIds;
    }

    public List<Integer> getAgeBands() {
        return ageBands;
    }

    public void setAgeBands(List<Integer> ageBands) {
        this.ageBands = ageBands;
    }
}
