/*
 * Both entry points build the same scheme filter (matching price object, enabled) and delegate to
 * a fresh CostPrice4Others. They differ only in whether negative prices are rejected and in
 * parameter order.
 */
package kd.fi.cal.business.costprice;

import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * 供应链与外部系统取成本价：按取价对象的启用方案整批取价（取价规则见 CostPrice4Others）
 */
public class CostPrice4SCMHelper {

    /**
     * 供应链单据取价，小于 0 的单价不取
     */
    public Map<Object, Map<String, Object>> getCostPriceFromMap4SCM(Map<Object, Map<String, Object>> params,
                                                                    String priceObject) {
        CostPrice4Others costPrice4Others = new CostPrice4Others();
        // The flag is set before the call because it is read for each source inside
        // getPriceFromEntryParmsMap.
        costPrice4Others.setLessZeroFlag(true);
        return costPrice4Others.getPriceFromEntryParmsMap(params, getSchemeFilter(priceObject), priceObject);
    }

    /**
     * 外部系统单据取价
     */
    public Map<Object, Map<String, Object>> getCostPriceFromMap4ExtSys(String priceObject,
                                                                       Map<Object, Map<String, Object>> params) {
        // The flag keeps its default of false here, so a negative price is returned as found.
        return new CostPrice4Others().getPriceFromEntryParmsMap(params, getSchemeFilter(priceObject), priceObject);
    }

    private static QFilter getSchemeFilter(String priceObject) {
        QFilter filter = new QFilter("priceobject", "=", priceObject);
        filter.and("enable", "=", "1");
        return filter;
    }
}
