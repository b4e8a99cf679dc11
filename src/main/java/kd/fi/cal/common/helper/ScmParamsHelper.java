/*
 * Treats supply chain switches such as INV0005 as calculation database parameters and reports
 * whether one is set to true.
 */
package kd.fi.cal.common.helper;

/**
 * 供应链参数（如 INV0005 库存业财一体化），取值同核算参数设置
 */
public class ScmParamsHelper {

    private ScmParamsHelper() {
    }

    public static boolean isEnable(String paramKey) {
        return CalDbParamServiceHelper.getBoolean(paramKey);
    }
}
