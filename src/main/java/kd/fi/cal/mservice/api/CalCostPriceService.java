/*
 * Declares the cost pricing calls; checkBizLegality and updateCalCostRecord have the same
 * signatures as CalCostPriceServiceHelper's methods, and ServiceFactory maps this interface name
 * to CalCostPriceServiceImpl.
 */
package kd.fi.cal.mservice.api;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * 成本取价服务：单据取价字段映射、业务合法性校验与成本记录更新、日加权单价、期初单价
 */
public interface CalCostPriceService {

    Map<String, Map<String, String>> getBillFields(Set<String> billTypes);

    /**
     * Has the same parameter and return types as getBillFields.
     */
    @Deprecated
    Map<String, Map<String, String>> getBizBillFields(Set<String> billTypes);

    Map<String, Map<String, Set<String>>> getBizBillField2CalBillFields(Set<String> billTypes);

    Map<String, Object> checkBizLegality(List<Map<String, Object>> paramList);

    void updateCalCostRecord(List<Map<String, Object>> paramList);

    Map<String, BigDecimal> getDayAvgPrice(Set<Long> calOrgIds, Date calDate, Set<Long> matIds, QFilter dimFilter);

    String getPeriodBeginCostPriceByCache(Long costAccountId, Long periodId, Set<Long> storageorgunitIds,
                                          Set<Long> materialids, boolean isdetail);
}
