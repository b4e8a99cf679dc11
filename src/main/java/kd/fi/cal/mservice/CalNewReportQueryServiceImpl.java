/*
 * Thin service facade for the new cal reports: both queries pass their parameter object straight
 * to CalNewReportQueryHelper and return its string result unchanged, with no checks or state of
 * their own.
 */
package kd.fi.cal.mservice;

import kd.fi.cal.mservice.api.CalNewReportQueryService;
import kd.fi.cal.report.newreport.base.CalNewReportQueryHelper;
import kd.fi.mservice.cal.param.StockAgeReportQueryParam;
import kd.fi.mservice.cal.param.StockGatherSumQueryParam;

/**
 * 新核算报表查询服务实现类
 */
public class CalNewReportQueryServiceImpl implements CalNewReportQueryService {

    @Override
    public String queryStockGatherReport(StockGatherSumQueryParam queryParam) {
        return CalNewReportQueryHelper.queryStockGatherReport(queryParam);
    }

    @Override
    public String queryStockAgeReport(StockAgeReportQueryParam queryParam) {
        return CalNewReportQueryHelper.queryStockAgeReport(queryParam);
    }

}
