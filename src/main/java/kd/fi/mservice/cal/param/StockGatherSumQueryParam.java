/*
 * A serializable value holder for the receipt, issue and stock summary, read by
 * CalNewReportQueryHelper.queryStockGatherReport. It only has getters and setters and does no
 * validation.
 */
package kd.fi.mservice.cal.param;

import java.io.Serializable;
import java.util.Set;

/**
 * 存货收发存汇总表查询参数：核算组织、成本账簿、起止期间、物料（为空则全部）
 */
public class StockGatherSumQueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A null organization or cost account leaves that filter out of every query.
     */
    private Long calOrgId;
    private Long costAccountId;
    /**
     * The opening balance comes from the start period and the closing balance from the end period.
     * Movements cover records whose period begins between the two periods' begin dates.
     */
    private Long startPeriodId;
    private Long endPeriodId;
    /**
     * A null or empty set means no material filter.
     */
    private Set<Long> materialIds;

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

    public Long getStartPeriodId() {
        return startPeriodId;
    }

    public void setStartPeriodId(Long startPeriodId) {
        this.startPeriodId = startPeriodId;
    }

    public Long getEndPeriodId() {
        return endPeriodId;
    }

    public void setEndPeriodId(Long endPeriodId) {
        this.endPeriodId = endPeriodId;
    }

    public Set<Long> getMaterialIds() {
        return materialIds;
    }

    public void setMaterialIds(Set<Long> materialIds) {
        this.materialIds = materialIds;
    }
}
