/*
 * Produces the first-enabled-period metric. For each org, it finds the number of the start period
 * stored in the calculation system-control entries of its main cost accounts. It ignores the
 * DateRange it is given, reads org and start-period ids with one SQL query, and then resolves
 * those ids to period numbers with a bd_period query.
 */
package kd.fi.cal.mservice.valuemetrics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.util.DBUtil;

public class CalFirstEnablePeriodCalculator extends AbstractProductValueMetricsCalculator{


    /**
     * Keeping the no-arg constructor private forces callers to supply both the metric number and
     * the period string.
     */
    private CalFirstEnablePeriodCalculator(){}

    public CalFirstEnablePeriodCalculator(String valueMetricNumber,String periodStr){
        this.valueMetricNumber = valueMetricNumber;
        this.periodStr = periodStr;
    }

    @Override
    protected Map<Long, String> innerCalculate(DateRange dateRange) {

        try (DataSet startPeriodDs = DBUtil.queryDataSet(this.getClass().getName(), CAL_DB_ROUTE, this.getSql())) {

            Map<Long,Long> orgStartPeriodMap = new HashMap<>();
            Iterator<Row> iterator = startPeriodDs.iterator();
            Set<Long> periodIds = new HashSet<>();
            while (iterator.hasNext()){
                Row next = iterator.next();
                Long fstartperiodid = next.getLong("fstartperiodid");
                periodIds.add(fstartperiodid);
                // An org with several entries keeps the period id of the last row read. The query
                // has no ORDER BY, so which row that is depends on the database.
                orgStartPeriodMap.put(next.getLong("forgid"),fstartperiodid);
            }
            QFilter  qFilter = new QFilter("id", "in",periodIds);
            DynamicObjectCollection bdPeriod = QueryServiceHelper.query("bd_period", "id,number,begindate,enddate",new QFilter[]{qFilter});
            Map<Long,String> periodId2numberMap = new HashMap<>(periodIds.size());
            if (bdPeriod != null) {
                for (int i = 0; i < bdPeriod.size(); i++) {
                    DynamicObject dy = bdPeriod.get(i);
                    periodId2numberMap.put(dy.getLong("id"),dy.getString("number"));
                }
            }
            Map<Long, String> returnMap = new HashMap<>(orgStartPeriodMap.size());
            for (Map.Entry<Long, Long> entry : orgStartPeriodMap.entrySet()) {
                Long orgId = entry.getKey();
                Long startPeriodId = entry.getValue();
                String periodNumber = periodId2numberMap.get(startPeriodId);
                // Orgs whose start period has no number are dropped, so the result may be empty.
                // No ALL_ORG_ID value is added here, although the base still supplies global org
                // args.
                if (StringUtils.isNotEmpty(periodNumber)) {
                    returnMap.put(orgId,periodNumber);
                }
            }
            return returnMap;
        }
    }



    private String getSql(){
        StringBuilder sql = new StringBuilder();
        sql.append(" select tce.fstartperiodid as fstartperiodid,tcs.forgid as forgid  from t_cal_systemctrl tcs ");
        sql.append(" inner join t_cal_systemctrlentry tce  on tcs.fid =tce.fid ");
        sql.append(" inner join t_cal_costaccount tcc on tce.fcostaccountid  =tcc.fid ");
        sql.append(" where tcc.fismainaccount ='1' ");
        return sql.toString();
    }

}
