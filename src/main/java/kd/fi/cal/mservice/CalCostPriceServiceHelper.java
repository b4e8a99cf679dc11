/*
 * Validates and updates the cost records of business bills after their price is fetched. Both
 * public methods read audited cost records through loadCostRecords, which groups parameters by
 * business entity and queries once per entity. updateCalCostRecord first calls checkBizLegality
 * and stops with the combined message if any bill fails. It then loads the records again, writes
 * the priced entries, saves them and reruns the balance reverse operation on the saved record ids.
 */
package kd.fi.cal.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 业务单据取价后的核算处理：校验单据的成本记录能否修改，并把取到的单价写入成本记录。
 * <p>
 * 每个参数含 bizentityobject（业务单据）、bizbillid（单据ID）；更新另含 bizbillentryid（分录ID）与 price（单价）。
 */
public class CalCostPriceServiceHelper {

    /**
     * 已审核成本记录已生成凭证、或其期间早于成本账簿当前期间（已结账）的单据不合法。
     * 返回 result（"1" 全部合法，"0" 有不合法）、msg（不合法原因）与 illegalbills（不合法的单据ID）。
     */
    public Map<String, Object> checkBizLegality(List<Map<String, Object>> paramList) {
        // The set keeps insertion order, so bills are listed in the order their first failing
        // record is met, and a bill with several failing records appears once.
        Set<Object> illegalBills = new LinkedHashSet<>(16);
        StringBuilder msg = new StringBuilder();
        for (DynamicObject record : loadCostRecords(paramList)) {
            String error = null;
            // The voucher check comes first and the closed-period check runs only when it passes,
            // so each record adds at most one message.
            if (record.getBoolean("isvoucher")) {
                error = ResManager.loadKDString("成本记录%1$s已生成凭证。", "CalCostPriceServiceHelper_0",
                        "fi-cal-mservice");
            } else {
                DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(record.getLong("costaccount"));
                DynamicObject period = record.getDynamicObject("period");
                // If either period is missing the record passes; only a strictly earlier begin
                // date counts as closed.
                if (currentPeriod != null && period != null
                        && period.getDate("begindate").before(currentPeriod.getDate("begindate"))) {
                    error = ResManager.loadKDString("成本记录%1$s所在期间已结账。", "CalCostPriceServiceHelper_1",
                            "fi-cal-mservice");
                }
            }
            if (error != null) {
                illegalBills.add(record.getLong("bizbillid"));
                // Messages are joined with line breaks, and each one gets the record's billno in
                // place of %1$s.
                msg.append(msg.length() == 0 ? "" : "\n").append(String.format(error, record.getString("billno")));
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("result", illegalBills.isEmpty() ? "1" : "0");
        result.put("msg", msg.toString());
        result.put("illegalbills", illegalBills);
        return result;
    }

    /**
     * 按分录写入实际成本（数量 × 单价，按本位币金额精度）与单位实际成本，子要素明细随之改变，并重算余额；
     * 有不合法单据时不更新并抛出其原因
     */
    public void updateCalCostRecord(List<Map<String, Object>> paramList) {
        Map<String, Object> check = checkBizLegality(paramList);
        if ("0".equals(check.get("result"))) {
            throw new KDBizException((String) check.get("msg"));
        }
        Map<Long, BigDecimal> entryPrices = new HashMap<>(16);
        for (Map<String, Object> param : paramList) {
            // Prices are keyed by the business bill entry id; if the same entry id appears twice,
            // the later price is used.
            entryPrices.put(Long.valueOf(param.get("bizbillentryid").toString()), new BigDecimal(param.get("price").toString()));
        }
        List<DynamicObject> records = loadCostRecords(paramList);
        Set<Long> ids = new HashSet<>(records.size());
        for (DynamicObject record : records) {
            ids.add(record.getLong("id"));
            for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                // Entries with no price in the parameters keep their cost.
                BigDecimal price = entryPrices.get(entry.getLong("bizbillentryid"));
                if (price != null) {
                    // The amount is base quantity times price, rounded half-up to the local
                    // currency amount precision: 3 × 2.345 at precision 2 gives 7.035, stored as
                    // 7.04.
                    CostElementHelper.setActualCost(entry, entry.getBigDecimal("baseqty").multiply(price).setScale(
                            record.getInt("localcurrency.amtprecision"), RoundingMode.HALF_UP), record.getLong("localcurrency"));
                }
            }
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        // Runs after the save and takes the ids of every loaded record, including records where no
        // entry was priced.
        new BalanceOpInvoker().invokeBalReverseOp(ids, BalanceSourceEnum.OTHER);
    }

    /**
     * 各参数业务单据的已审核成本记录
     */
    private List<DynamicObject> loadCostRecords(List<Map<String, Object>> paramList) {
        Map<String, Set<Long>> bizBills = new HashMap<>(4);
        // A null list is treated as empty and yields no records, so checkBizLegality then returns
        // result 1 with no messages.
        for (Map<String, Object> param : paramList == null ? new ArrayList<Map<String, Object>>() : paramList) {
            bizBills.computeIfAbsent((String) param.get("bizentityobject"), k -> new LinkedHashSet<>(16))
                    .add(Long.valueOf(param.get("bizbillid").toString()));
        }
        List<DynamicObject> records = new ArrayList<>(16);
        for (Map.Entry<String, Set<Long>> bizBill : bizBills.entrySet()) {
            QFilter filter = new QFilter("bizentityobject", "=", bizBill.getKey());
            filter.and("bizbillid", "in", bizBill.getValue());
            filter.and("billstatus", "=", "C");
            for (DynamicObject record : BusinessDataServiceHelper.load("cal_costrecord_subentity",
                    "id,billno,bizbillid,isvoucher,costaccount,period,localcurrency.amtprecision,entry", filter.toArray())) {
                records.add(record);
            }
        }
        return records;
    }
}
