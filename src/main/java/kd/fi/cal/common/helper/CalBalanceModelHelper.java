/*
 * Chooses between the new and the old balance model from a database flag, and lists the balance
 * dimension fields.
 */
package kd.fi.cal.common.helper;

import java.util.Set;

import kd.fi.cal.business.balance.BalanceDimFieldParser;
import kd.fi.cal.common.constant.CalDbParamConstant;

/**
 * 余额模型：新余额（cal_bal）或旧余额（cal_balance），由数据库参数决定
 */
public class CalBalanceModelHelper {

    private CalBalanceModelHelper() {
    }

    public static boolean isNewBalance() {
        return CalDbParamServiceHelper.getBoolean(CalDbParamConstant.NEW_BALANCE);
    }

    /**
     * 余额的全部维度字段（新的可修改集合）
     */
    public static Set<String> getAllDimField() {
        // A new parser is built on each call, so each caller gets its own set.
        return new BalanceDimFieldParser().getBalanceFields(false, false);
    }
}
