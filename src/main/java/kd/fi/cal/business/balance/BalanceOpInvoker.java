/*
 * Entry points that pass cost record changes to BalanceCalculator.recalculate. Each one picks the
 * balance model and whether the records are still counted.
 */
package kd.fi.cal.business.balance;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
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
        // Always uses the new model, whatever CalBalanceModelHelper reports.
        BalanceCalculator.recalculate(costRecordIds, true, false);
    }

    /**
     * 释放结存重算：撤销这些成本记录原来计入的余额，按其现在的成本重算（按当前余额模型）
     * @param costRecordIds 成本记录id
     * @param source 来源
     */
    public void invokeBalReverseOp(Set<Long> costRecordIds, BalanceSourceEnum source) {
        // The records stay counted, so the touched dimensions are simply rebuilt from the records'
        // current costs.
        BalanceCalculator.recalculate(costRecordIds, CalBalanceModelHelper.isNewBalance(), false);
    }

    /**
     * 删除成本记录前：重算这些成本记录所在维度的余额，不再计入它们（按当前余额模型）
     * @param filters 将删除的成本记录的条件
     * @param source 来源
     */
    public void invokeBalDeleteOp(QFilter[] filters, BalanceSourceEnum source) {
        Set<Long> costRecordIds = new HashSet<>(16);
        // Must run before the records are deleted. Afterwards the query finds no ids, and
        // recalculate would return without touching any balance.
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", "id", filters)) {
            costRecordIds.add(row.getLong("id"));
        }
        // leaveOut true leaves these records out while their dimensions are rebuilt.
        BalanceCalculator.recalculate(costRecordIds, CalBalanceModelHelper.isNewBalance(), true);
    }
}
