/*
 * Sums the adjusted amounts of all entries of each adjustment or standard cost difference bill. It
 * queries the entity named by billType itself, filtered by bill id, organization and period.
 */
package kd.fi.cal.business.account;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

/**
 * 成本调整单、标准成本差异单的对账数据：每张单据分录调整金额的合计
 */
public class AdjustStdDiffAccount4Frm extends AbstractAccount4Frm {

    public AdjustStdDiffAccount4Frm(Map<String, Object> paramMap) {
        super(paramMap);
    }

    @Override
    protected DataSet getDataSet() {
        return query(billType, "id as billid,entryentity.adjustamt as amount", new QFilter("id", "in", billIds));
    }
}
