/*
 * Two report queries, each taking its own parameter object and returning the whole report as a
 * single string.
 */
package kd.fi.cal.mservice.api;

import kd.fi.mservice.cal.param.StockAgeReportQueryParam;
import kd.fi.mservice.cal.param.StockGatherSumQueryParam;

/**
 * 新核算报表查询服务
 */
public interface CalNewReportQueryService {

    String queryStockGatherReport(StockGatherSumQueryParam queryParam);

    String queryStockAgeReport(StockAgeReportQueryParam queryParam);
}
