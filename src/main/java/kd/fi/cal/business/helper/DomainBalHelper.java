/*
 * Reports whether cost record changes must update balances, which is true only under the new
 * balance model.
 */
package kd.fi.cal.business.helper;

import kd.fi.cal.common.helper.CalBalanceModelHelper;

/**
 * 核算域余额：新余额模型下，成本记录变化后要更新余额
 */
public class DomainBalHelper {

    public boolean needUpdateDomainBal() {
        return CalBalanceModelHelper.isNewBalance();
    }
}
