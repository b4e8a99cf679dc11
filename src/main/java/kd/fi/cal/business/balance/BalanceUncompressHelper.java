/*
 * Builds one select list from the caller's dimensions plus optional period-range and balance
 * columns, then runs a single query on cal_bal with the given filters. The rows come back
 * unchanged as a DataSet for the caller to group or join.
 */
package kd.fi.cal.business.balance;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 新余额（cal_bal）明细：每行为一个维度与核算要素在其期间范围（period 至 endperiod）内的余额
 */
public class BalanceUncompressHelper {

    private BalanceUncompressHelper() {
    }

    /**
     * 按条件取新余额明细
     *
     * @param withPeriod 是否带起止期间 period、endperiod
     * @param withAmount 是否带数量 baseqty_bal、实际成本 actualcost_bal
     * @param otherDims  维度字段
     * @param filters    过滤条件
     */
    public static DataSet getBalancDataSetDetail(boolean withPeriod, boolean withAmount, Set<String> otherDims,
                                                 List<QFilter> filters) {
        // A LinkedHashSet keeps the caller's dimension order and drops a repeat, so if a dimension
        // already names period or a balance column, the select list still holds it once.
        Set<String> fields = new LinkedHashSet<>(otherDims);
        if (withPeriod) {
            fields.add("period");
            fields.add("endperiod");
        }
        if (withAmount) {
            fields.add("baseqty_bal");
            fields.add("actualcost_bal");
        }
        return QueryServiceHelper.queryDataSet(BalanceUncompressHelper.class.getName(), "cal_bal",
                String.join(",", fields), filters.toArray(new QFilter[0]), null);
    }
}
