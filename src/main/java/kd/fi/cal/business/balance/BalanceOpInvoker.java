package kd.fi.cal.business.balance;

import java.util.Set;

/**
 * 余额操作（新余额模型）
 */
public class BalanceOpInvoker {

    /**
     * 成本记录变化后重算其维度的余额
     * @param costRecordIds 成本记录id
     * @param source 来源
     */
    public void invokeCostRecordUpdateBalOp(Set<Long> costRecordIds, BalanceSourceEnum source) {
        throw new UnsupportedOperationException("new balance model not written yet");
    }
}
