package kd.fi.cal.common.helper;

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
}
