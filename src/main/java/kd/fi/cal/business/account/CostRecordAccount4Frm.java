/*
 * Reconciles cost records themselves. It filters cal_costrecord by the record ids in billIds and
 * lets query sum entry actual cost per record for the organization and period.
 */
package kd.fi.cal.business.account;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

/**
 * 核算成本记录的对账数据：每张成本记录分录实际成本的合计
 */
public class CostRecordAccount4Frm extends AbstractAccount4Frm {

    public CostRecordAccount4Frm(Map<String, Object> paramMap) {
        super(paramMap);
    }

    @Override
    protected DataSet getDataSet() {
        return query("cal_costrecord", "id as billid,entry.actualcost as amount", new QFilter("id", "in", billIds));
    }
}
