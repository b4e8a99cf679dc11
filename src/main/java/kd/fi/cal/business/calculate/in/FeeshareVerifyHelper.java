/*
 * Checks the parameters and refuses a fee bill number that already has a share record. It then
 * loads the audited cost records of the target bills, sums their entry quantities and walks the
 * entries once to spread the amount pro rata, with the last entry taking the remainder. The cost
 * records are saved before the balance reverse operation runs on their ids. The share record is
 * saved last, and its id is read into the result only after that.
 */
package kd.fi.cal.business.calculate.in;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.common.helper.CostElementHelper;

/**
 * 费用自动分摊：把费用单据的金额按数量（按成本记录本位币的金额精度）分摊到目标库存单据已审核的成本记录上，
 * 分录的费用、实际成本、单位成本与子要素明细随之改变，重算余额，并记下分摊记录（cal_feeshare_newrecord）。
 * 参数：billno 费用单据编号，amount 分摊金额，invbillids 目标库存单据id。
 * 结果：success 是否成功，message 说明，成功时 recordid 分摊记录id。
 */
public class FeeshareVerifyHelper {

    public Map<String, Object> doFeeShare(Map<String, Object> params) {
        String feeBillNo = (String) params.get("billno");
        // The amount is read through toString, so Integer, Double or String input all work. A
        // missing amount becomes zero and is rejected just below.
        BigDecimal amount = params.get("amount") == null ? BigDecimal.ZERO : new BigDecimal(params.get("amount").toString());
        Collection<?> invBillIds = (Collection<?>) params.get("invbillids");
        if (feeBillNo == null || amount.signum() == 0 || invBillIds == null || invBillIds.isEmpty()) {
            return result(false, ResManager.loadKDString("分摊参数不完整：需要费用单据编号、分摊金额和目标库存单据。",
                    "FeeshareVerifyHelper_0", "fi-cal-business"));
        }
        // This is the duplicate guard: one share record per fee bill number, checked before any
        // cost record is touched.
        if (QueryServiceHelper.exists("cal_feeshare_newrecord", new QFilter("billno", "=", feeBillNo).toArray())) {
            return result(false, ResManager.loadKDString("费用单据%s已分摊。", "FeeshareVerifyHelper_1", "fi-cal-business", feeBillNo));
        }
        List<Long> billIds = new ArrayList<>();
        for (Object id : invBillIds) {
            // Ids may arrive as any type whose text is a number; non-numeric text throws
            // NumberFormatException.
            billIds.add(Long.valueOf(id.toString()));
        }
        QFilter filter = new QFilter("bizbillid", "in", billIds);
        filter.and("billstatus", "=", "C");
        DynamicObject[] costRecords = BusinessDataServiceHelper.load("cal_costrecord",
                "id,billno,localcurrency.amtprecision,entry", filter.toArray());
        BigDecimal totalQty = BigDecimal.ZERO;
        for (DynamicObject record : costRecords) {
            for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                totalQty = totalQty.add(entry.getBigDecimal("baseqty"));
            }
        }
        // A zero total would make the division below throw, so it is rejected before anything is
        // created.
        if (totalQty.signum() == 0) {
            return result(false, ResManager.loadKDString("目标库存单据没有可分摊数量的成本记录。", "FeeshareVerifyHelper_2", "fi-cal-business"));
        }
        DynamicObject shareRecord = BusinessDataServiceHelper.newDynamicObject("cal_feeshare_newrecord");
        shareRecord.set("billno", feeBillNo);
        shareRecord.set("amount", amount);
        DynamicObjectCollection shareEntries = shareRecord.getDynamicObjectCollection("entry");
        BigDecimal rest = amount;
        BigDecimal restQty = totalQty;
        Set<Long> ids = new HashSet<>(costRecords.length);
        for (DynamicObject record : costRecords) {
            ids.add(record.getLong("id"));
            for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                BigDecimal qty = entry.getBigDecimal("baseqty");
                // 最后一行分摊余额，使分摊合计等于费用金额
                BigDecimal share = qty.compareTo(restQty) == 0 ? rest : amount.multiply(qty).divide(totalQty,
                        record.getInt("localcurrency.amtprecision"), RoundingMode.HALF_UP);
                rest = rest.subtract(share);
                restQty = restQty.subtract(qty);
                // The share is added to any fee already on the entry, and the unit fee is
                // recomputed from that new total and the entry quantity.
                entry.set("fee", entry.getBigDecimal("fee").add(share));
                entry.set("unitfee", CostElementHelper.unitCost(entry.getBigDecimal("fee"), qty));
                // Actual cost rises by the same share, and the record's local currency id is
                // passed along with it.
                CostElementHelper.setActualCost(entry, entry.getBigDecimal("actualcost").add(share),
                        record.getLong("localcurrency"));
                DynamicObject shareEntry = shareEntries.addNew();
                shareEntry.set("billno", record.getString("billno"));
                // Each share entry keeps the cost record entry's primary key, so the share can be
                // traced to the entry it changed.
                shareEntry.set("costrecordentryid", entry.getPkValue());
                shareEntry.set("baseqty", qty);
                shareEntry.set("shareamount", share);
            }
        }
        // All changed cost records are saved in one call before the balance operation, which is
        // given only their ids.
        SaveServiceHelper.save(costRecords);
        new BalanceOpInvoker().invokeBalReverseOp(ids, BalanceSourceEnum.OTHER);
        SaveServiceHelper.save(new DynamicObject[]{shareRecord});
        Map<String, Object> result = result(true, ResManager.loadKDString("分摊成功。", "FeeshareVerifyHelper_3", "fi-cal-business"));
        result.put("recordid", shareRecord.getPkValue());
        return result;
    }

    /**
     * Every result carries success and message; recordid is added only on success.
     */
    private Map<String, Object> result(boolean success, String message) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", success);
        result.put("message", message);
        return result;
    }
}
