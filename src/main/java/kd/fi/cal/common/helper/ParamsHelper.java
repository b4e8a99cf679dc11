/*
 * Reads calculation settings from two sources. One is the organization's application parameters
 * under the accounting view, read through SystemParamServiceHelper's cache. The other is the
 * calbycostelement flag on the cost account record.
 */
package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 核算参数：核算组织的应用参数（核算视图）与成本账簿的核算设置
 */
public class ParamsHelper {

    /**
     * 核算应用
     */
    private static final String CAL_APP_ID = "/KIUHEXROK3D";

    private ParamsHelper() {
    }

    /**
     * 核算组织的应用参数，未设置时为 null
     */
    public static Object getAppParam(long calOrgId, String key) {
        AppParam appParam = new AppParam(CAL_APP_ID, calOrgId);
        // Parameters are read under the accounting organization view only, so values stored under
        // the organization's other views are not consulted.
        appParam.setViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
    }

    /**
     * 核算组织是否启用多工厂核算（按库存组织核算）
     */
    public static boolean getMultifactoryaccountByCalOrg(Long calOrgId) {
        Object value = getAppParam(calOrgId, "multifactoryaccount");
        // Only Boolean.TRUE counts as enabled; null, a missing key or a string value all give
        // false.
        return Boolean.TRUE.equals(value);
    }

    /**
     * 成本账簿是否按核算要素核算，账簿不存在时为 false
     */
    public static Boolean getCostElementByCostAccount(Long costAccountId) {
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "calbycostelement",
                new QFilter("id", "=", costAccountId).toArray());
        // The method is declared to return Boolean, but this expression never yields null.
        return costAccount != null && costAccount.getBoolean("calbycostelement");
    }
}
