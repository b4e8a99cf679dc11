/*
 * Rebuilds the group records that link the outbound and inbound entries of one business bill,
 * scoped to a set of cost accounts. It first deletes existing group records that touch those
 * accounts. It then finds every audited bill with a cost record in them and loads all audited cost
 * records of those bills, including ones in other accounts. The rows are grouped by business
 * object and bill id, and one group record is saved per bill that has both OUT and IN rows.
 */
package kd.fi.cal.business.calculate.billgroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.PeriodVoucherValidHelper;

/**
 * 成本域成组：同一业务单据既有出库（OUT）又有入库（IN）的已审核成本记录时，其分录成一组成组关系
 * （type 0 出、1 入，如调拨的调出与调入）；按成本账簿删除旧的组后重建
 */
public class CostDomainGroupHelper {

    /**
     * 重建全部启用的成本账簿的成组关系
     */
    public void rebuildCostDomainGroup() {
        Set<Long> acctIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costaccount", "id",
                new QFilter("enable", "=", true).toArray())) {
            acctIds.add(row.getLong("id"));
        }
        rebuildCostDomainGroupByAcctIds(acctIds);
    }

    /**
     * 重建这些成本账簿涉及的成组关系（含组内其他账簿的成本记录）
     */
    public void rebuildCostDomainGroupByAcctIds(Set<Long> acctIds) {
        String groupRecKey = AcctGroupModelHelper.getGroupRecKey();
        // The delete must run first: any old group with an entry in these accounts is removed, so
        // regrouping the same bills below does not leave a second copy.
        DeleteServiceHelper.delete(groupRecKey, new QFilter("entryentity.costaccount", "in", acctIds).toArray());
        QFilter acctFilter = new QFilter("costaccount", "in", acctIds);
        acctFilter.and("billstatus", "=", "C");
        Set<Long> bizBillIds = new HashSet<>(16);
        // This query only collects bill ids. The next query has no account filter, so a bill whose
        // two sides sit in different accounts still forms one group.
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", "bizbillid", acctFilter.toArray())) {
            bizBillIds.add(row.getLong("bizbillid"));
        }
        QFilter billFilter = new QFilter("bizbillid", "in", bizBillIds);
        billFilter.and("billstatus", "=", "C");
        List<DynamicObject> rows = QueryServiceHelper.query("cal_costrecord", "bizentityobject,bizbillid,calbilltype,"
                + "costaccount,period,period.begindate periodbegin,entry.id entryid,entry.material material",
                billFilter.toArray());
        // allAcctIds grows to cover the other accounts found, so the period helper is built for
        // every account a row can name.
        Set<Long> allAcctIds = new HashSet<>(acctIds);
        Map<String, List<DynamicObject>> billRows = new LinkedHashMap<>(16);
        for (DynamicObject row : rows) {
            allAcctIds.add(row.getLong("costaccount"));
            // The key pairs business object with bill id, so equal id values under different
            // business objects stay apart. LinkedHashMap keeps the query order for the saved
            // groups.
            billRows.computeIfAbsent(row.getString("bizentityobject") + "_" + row.getLong("bizbillid"),
                    k -> new ArrayList<>(4)).add(row);
        }
        PeriodVoucherValidHelper periodHelper = new PeriodVoucherValidHelper(allAcctIds);
        List<DynamicObject> groups = new ArrayList<>(billRows.size());
        for (List<DynamicObject> group : billRows.values()) {
            Set<String> billTypes = new HashSet<>(2);
            for (DynamicObject row : group) {
                billTypes.add(row.getString("calbilltype"));
            }
            // A bill with only OUT rows or only IN rows is skipped. For example, rows OUT, OUT, IN
            // form one group of three entries.
            if (!billTypes.contains("OUT") || !billTypes.contains("IN")) {
                continue;
            }
            DynamicObject groupRecord = BusinessDataServiceHelper.newDynamicObject(groupRecKey);
            DynamicObjectCollection entries = groupRecord.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : group) {
                DynamicObject entry = entries.addNew();
                // Type is 0 for OUT and 1 for every other calbilltype in the bill.
                entry.set("type", "OUT".equals(row.getString("calbilltype")) ? 0 : 1);
                entry.set("bizbillid", row.getLong("bizbillid"));
                entry.set("costrecordentryid", row.getLong("entryid"));
                entry.set("costaccount_id", row.getLong("costaccount"));
                entry.set("period_id", row.getLong("period"));
                entry.set("material_id", row.getLong("material"));
                // isbeforeperiod takes the period helper's answer for the row's own account and
                // its period start date.
                entry.set("isbeforeperiod", periodHelper.isClosedPeriod(row.getLong("costaccount"),
                        row.getDate("periodbegin")));
            }
            groups.add(groupRecord);
        }
        // All groups are saved in one call; when no bill qualifies, an empty array is passed.
        SaveServiceHelper.save(groups.toArray(new DynamicObject[0]));
    }
}
