/*
 * Write-back entry points selected by a voucher operation value. Single forms take a set of bill
 * ids plus one voucher id and number. Batch forms take bill id sets keyed by voucher id, as the
 * parameter names give, together with voucher numbers keyed the same way. The validate methods
 * answer with one message, or with one message per voucher id in the batch form, for deleting
 * vouchers or cost adjustments.
 */
package kd.fi.cal.mservice.api;

import java.util.Map;
import java.util.Set;

/**
 * 凭证回写对外服务：总账凭证生成、删除、更新凭证号后回写成本记录、成本调整单和差异单
 */
public interface VoucherWriteBackService {

    void costRecordWriteBack(String VoucherOperationValue, Set<Long> ids, long voucherid, String voucherNumber);

    void batchCostRecordWriteBack(String VoucherOperationValue, Map<Long, Set<Long>> voucherBillMap, Map<Long, String> voucherNumMap);

    void writeOffWriteBack(String voucherOperationValue, Long writeOffId, long voucherId, String voucherNumber);

    void costAdjustWriteBack(String VoucherOperationValue, Set<Long> ids, long voucherid, String voucherNumber);

    void batchCostAdjustWriteBack(String VoucherOperationValue, Map<Long, Set<Long>> voucherAdjustBillIdsMap, Map<Long, String> voucherNumMap);

    void batchGroupDiffBillWriteBack(String VoucherOperationValue, Map<Long, Set<Long>> voucherAdjustBillIdsMap, Map<Long, String> voucherNumMap);

    String validate4DelCRVoucher(String VoucherOperationValue, long voucherid);

    Map<Long, String> validateBatch4DelCRVoucher(Set<Long> voucherids);

    String validateDelCRCostAdjust(Set<Long> ids);

    void batchDiffBillWriteBack(String VoucherOperationValue, Map<Long, Set<Long>> voucherAdjustBillIdsMap, Map<Long, String> voucherNumMap);
}
