package kd.fi.cal.business.calculate.bizbillgroup;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.AcctGroupModelHelper;

/**
 * 库存成组关系
 */
public class BizGroupRecordBuilder {

    /**
     * 业务单据所在的全部成组关系行（type、bizbillid），没有单据时为 null
     *
     * @param formId2BizBillIdMap 业务对象 -> 单据id
     */
    public DataSet getAllGroupRecordDataSetByBizBillIds(Map<String, Set<Long>> formId2BizBillIdMap) {
        Set<Long> bizBillIds = new HashSet<>(16);
        for (Set<Long> ids : formId2BizBillIdMap.values()) {
            bizBillIds.addAll(ids);
        }
        if (bizBillIds.isEmpty()) {
            return null;
        }
        return QueryServiceHelper.queryDataSet(getClass().getName(), AcctGroupModelHelper.getGroupRecKey(),
                "entryentity.type as type,entryentity.bizbillid as bizbillid",
                new QFilter("entryentity.bizbillid", "in", bizBillIds).toArray(), null);
    }
}
