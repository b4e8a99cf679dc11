package kd.fi.cal.business.balance;

import java.util.Set;

import kd.fi.cal.common.helper.CalBalanceModelHelper;

/**
 * 余额操作（新余额模型）
 */
public class BalanceOpInvoker {

    /**
     * 成本记录变化后重算其维度的余额（cal_bal）
     * @param costRecordIds 成本记录id
     * @param source 来源
     */
    public void invokeCostRecordUpdateBalOp(Set<Long> costRecordIds, BalanceSourceEnum source) {
        BalanceCalculator.recalculate(costRecordIds, true);
    }

    /**
     * 释放结存重算：撤销这些成本记录原来计入的余额，按其现在的成本重算（按当前余额模型）
     * @param costRecordIds 成本记录id
     * @param source 来源
     */
    public void invokeBalReverseOp(Set<Long> costRecordIds, BalanceSourceEnum source) {
        BalanceCalculator.recalculate(costRecordIds, CalBalanceModelHelper.isNewBalance());
    }
}
