/*
 * Holds, for one voucher checked during batch deletion, its id, source and type, the ids of the
 * linked cost records and cost accounts, and the cost record rows themselves. It is a plain
 * mutable bean with no logic. The setters store the given set and collection references, so later
 * changes the caller makes to them show through the getters, and every field is null until set.
 */
package kd.fi.cal.common.model;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 批量删除凭证校验时一张凭证的信息：来源、类型、关联的成本记录和成本账簿
 */
public class CalBatchDelCRVoucherInfo {

    private Long voucherId;
    private String voucherSource;
    private String voucherType;
    /**
     * Ids of the cost records linked to this voucher; null until set.
     */
    private Set<Long> costRecordIdSet;
    private Set<Long> costAccountIdSet;
    private DynamicObjectCollection costRecords;

    public Long getVoucherId() {
        return voucherId;
    }

    public void setVoucherId(Long voucherId) {
        this.voucherId = voucherId;
    }

    public String getVoucherSource() {
        return voucherSource;
    }

    public void setVoucherSource(String voucherSource) {
        this.voucherSource = voucherSource;
    }

    public String getVoucherType() {
        return voucherType;
    }

    public void setVoucherType(String voucherType) {
        this.voucherType = voucherType;
    }

    public Set<Long> getCostRecordIdSet() {
        return costRecordIdSet;
    }

    public void setCostRecordIdSet(Set<Long> costRecordIdSet) {
        this.costRecordIdSet = costRecordIdSet;
    }

    public Set<Long> getCostAccountIdSet() {
        return costAccountIdSet;
    }

    public void setCostAccountIdSet(Set<Long> costAccountIdSet) {
        this.costAccountIdSet = costAccountIdSet;
    }

    public DynamicObjectCollection getCostRecords() {
        return costRecords;
    }

    public void setCostRecords(DynamicObjectCollection costRecords) {
        this.costRecords = costRecords;
    }
}
