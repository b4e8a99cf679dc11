/*
 * Runs a standard cost update for one cost type in three steps. updateCost first validates the
 * input and asks getMaterialQty for the on-hand quantities of the listed materials. saveStdCosts
 * then writes the new prices and captures the old ones. Finally, each quantity row is matched to
 * an update by findUpdate, priced as quantity times the price change, and routed to a
 * difference-bill or adjustment-bill parameter built by getBillParam. Any failure is reported in
 * the returned map instead of being thrown.
 */
package kd.fi.cal.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.CostElementHelper;

/**
 * 标准成本更新：写入成本类型下物料的新标准成本（cal_stdcost），并按各核算组织的实时在库数量与新旧单价之差生成
 * 调整单据：启用标准成本的成本账簿生成标准成本差异单，其他账簿生成成本调整单。
 * <p>
 * 每个更新数据含物料 materialid 与新标准成本 price，可带 getMaterialQty 结果集的其他维度（只调整这些维度上的在库数量）。
 */
public class CalCostUpdateHelper {

    private static final Log logger = LogFactory.getLog(CalCostUpdateHelper.class);

    /**
     * 标准成本差异单上成本更新差异的差异类型（金额记在 ddiff_c）
     */
    private static final String COST_UPDATE_DIFF_TYPE = "c";

    /**
     * 在库数量结果集的维度（数量 qty 以外的键）
     */
    private static final String[] QTY_DIM_KEYS = {"accountorgid", "costaccountid", "warehouseid", "materialid",
            "matverisoinid", "auxpropid", "configuredcode", "tracknumber", "wbs", "profitcenter", "project", "lot"};

    /**
     * Both fields are set once at construction and read by every step; maps is the same set the
     * caller passed.
     */
    private final Long costTypeId;
    private final Set<Map<String, Object>> maps;

    public CalCostUpdateHelper(Long costTypeId, Set<Map<String, Object>> maps) {
        this.costTypeId = costTypeId;
        this.maps = maps;
    }

    /**
     * 更新标准成本并生成调整单据，返回 result（"1" 成功，"0" 失败）与 msg
     */
    public Map<String, Object> updateCost() {
        Map<String, Object> result = new HashMap<>(4);
        try {
            // getDimensions runs inside the argument list, so bad input throws before the quantity
            // query and before any price is saved.
            Map<String, Object> qtyResult = new CalCostUpdateServiceImpl().getMaterialQty(costTypeId, getDimensions());
            if ("0".equals(qtyResult.get("result"))) {
                throw new KDBizException((String) qtyResult.get("msg"));
            }
            Date now = TimeServiceHelper.now();
            Map<Long, BigDecimal> oldPrices = new HashMap<>(16);
            // Prices are saved before any bill is built, so the bills can name the standard cost
            // records as their source, and the old prices are already known for the differences.
            Map<Long, DynamicObject> stdCosts = saveStdCosts(now, oldPrices);
            Set<Map<String, Object>> diffBillParams = new HashSet<>(16);
            Set<Map<String, Object>> adjustBillParams = new HashSet<>(16);
            Map<Long, DynamicObject> costAccounts = new HashMap<>(16);
            @SuppressWarnings("unchecked")
            Set<Map<String, Object>> qtyRows = (Set<Map<String, Object>>) qtyResult.get("resultset");
            for (Map<String, Object> qtyRow : qtyRows) {
                Map<String, Object> update = findUpdate(qtyRow);
                if (update == null) {
                    continue;
                }
                Long material = toLong(qtyRow.get("materialid"));
                // The price change is the new minus the old standard cost of the row's material;
                // for example, qty 10, old price 5.00, new price 5.30 and amount precision 2 give
                // 3.00.
                BigDecimal priceDiff = toDecimal(update.get("price")).subtract(oldPrices.get(material));
                Long costAccountId = (Long) qtyRow.get("costaccountid");
                // Each cost account is queried once per id and reused across rows.
                DynamicObject costAccount = costAccounts.computeIfAbsent(costAccountId, id -> QueryServiceHelper.queryOne(
                        "cal_bd_costaccount", "enablestandardcost,currency,currency.amtprecision as amtprecision",
                        new QFilter("id", "=", id).toArray()));
                BigDecimal amount = ((BigDecimal) qtyRow.get("qty")).multiply(priceDiff)
                        .setScale(costAccount.getInt("amtprecision"), RoundingMode.HALF_UP);
                // Rows whose rounded amount is zero produce no bill, for example qty 1 with a
                // change of 0.004 at precision 2.
                if (amount.signum() == 0) {
                    continue;
                }
                Map<String, Object> param = getBillParam(qtyRow, stdCosts.get(material), costAccount, now);
                // Standard-cost accounts get a difference bill with the amount in ddiff_c; other
                // accounts get an adjustment bill with the amount in adjustamt.
                if (costAccount.getBoolean("enablestandardcost")) {
                    param.put("createtype", COST_UPDATE_DIFF_TYPE);
                    param.put("ddiff_" + COST_UPDATE_DIFF_TYPE, amount);
                    diffBillParams.add(param);
                } else {
                    param.put("adjustamt", amount);
                    adjustBillParams.add(param);
                }
            }
            // Both builders are called even when their parameter set is empty.
            new CalStandardCostDiffBillServiceHelper().buildDiffBill(diffBillParams);
            new CostAdjustBillServiceHelper().buildCostAdjustBill(adjustBillParams);
            result.put("result", "1");
            result.put("msg", "");
        } catch (Exception e) {
            logger.error("CalCostUpdateHelper updateCost", e);
            result.put("result", "0");
            result.put("msg", e.getMessage());
        }
        return result;
    }

    /**
     * 更新数据的维度，键名同 getMaterialQty 的查询维度
     */
    private List<Map<String, Object>> getDimensions() {
        List<Map<String, Object>> dimensions = new ArrayList<>(maps.size());
        for (Map<String, Object> map : maps) {
            // A blank material id reads as 0 and is rejected, as is a missing price; a non-numeric
            // id throws NumberFormatException from toLong.
            if (toLong(map.get("materialid")) == 0L || map.get("price") == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("成本更新数据缺少物料或新标准成本：%1$s",
                        "CalCostUpdateHelper_0", "fi-cal-mservice"), map));
            }
            Map<String, Object> dimension = new HashMap<>(4);
            // Only the material is sent to the quantity query, so rows come back for every
            // dimension of the material, and findUpdate narrows them afterwards.
            dimension.put("material", map.get("materialid"));
            dimensions.add(dimension);
        }
        return dimensions;
    }

    /**
     * 写入各物料的新标准成本（没有则新增），返回物料到标准成本的对应；更新前的单价（没有为 0）放入 oldPrices
     */
    private Map<Long, DynamicObject> saveStdCosts(Date now, Map<Long, BigDecimal> oldPrices) {
        Map<Long, BigDecimal> newPrices = new HashMap<>(16);
        for (Map<String, Object> map : maps) {
            // If two updates name the same material, the price kept is whichever of them the set
            // yields last.
            newPrices.put(toLong(map.get("materialid")), toDecimal(map.get("price")));
        }
        QFilter filter = new QFilter("costtype", "=", costTypeId);
        filter.and("material", "in", newPrices.keySet());
        Map<Long, DynamicObject> stdCosts = new HashMap<>(16);
        for (DynamicObject stdCost : BusinessDataServiceHelper.load("cal_stdcost", "id,material,price", filter.toArray())) {
            stdCosts.put(stdCost.getLong("material"), stdCost);
        }
        for (Map.Entry<Long, BigDecimal> newPrice : newPrices.entrySet()) {
            DynamicObject stdCost = stdCosts.get(newPrice.getKey());
            if (stdCost == null) {
                stdCost = BusinessDataServiceHelper.newDynamicObject("cal_stdcost");
                stdCost.set("costtype_id", costTypeId);
                stdCost.set("material_id", newPrice.getKey());
                stdCosts.put(newPrice.getKey(), stdCost);
            }
            // The old price is read before the new one is set, so oldPrices holds the value stored
            // before this update.
            oldPrices.put(newPrice.getKey(), stdCost.getBigDecimal("price"));
            stdCost.set("price", newPrice.getValue());
            stdCost.set("effectivetime", now);
        }
        // All standard costs, both new and existing, are saved in one call under TX.required.
        try (TXHandle h = TX.required()) {
            SaveServiceHelper.save(stdCosts.values().toArray(new DynamicObject[0]));
        }
        return stdCosts;
    }

    /**
     * 在库数量行对应的更新数据：其给出的维度（非空、非 0）都与该行相同
     */
    private Map<String, Object> findUpdate(Map<String, Object> qtyRow) {
        Map<String, Object> found = null;
        for (Map<String, Object> map : maps) {
            boolean match = true;
            for (String key : QTY_DIM_KEYS) {
                Object value = map.get(key);
                if ("lot".equals(key)) {
                    // Lot is compared as a string, and a null or empty lot matches any row; every
                    // other dimension is compared as a long, where 0 or blank matches any value.
                    match &= value == null || StringUtils.isEmpty(value.toString()) || value.toString().equals(qtyRow.get(key));
                } else {
                    match &= toLong(value) == 0L || toLong(value) == toLong(qtyRow.get(key));
                }
            }
            // When several updates match, the last matching one in set iteration wins; for
            // example, an update giving only materialid 7 matches every row of material 7.
            found = match ? map : found;
        }
        return found;
    }

    /**
     * 调整单据的单据头、分录与核算要素参数（标准成本记录为源单）
     */
    private Map<String, Object> getBillParam(Map<String, Object> qtyRow, DynamicObject stdCost, DynamicObject costAccount,
                                             Date now) {
        // Index 1 is used as the cost element and index 0 as its sub element.
        Long[] materialElements = CostElementHelper.getDefaultMaterialElements();
        Map<String, Object> param = new HashMap<>(32);
        param.put("calorg", qtyRow.get("accountorgid"));
        param.put("costaccount", qtyRow.get("costaccountid"));
        param.put("bizdate", now);
        param.put("bookdate", now);
        param.put("currency", costAccount.getLong("currency"));
        param.put("isupdatecost", Boolean.TRUE);
        param.put("material", qtyRow.get("materialid"));
        param.put("warehouse", qtyRow.get("warehouseid"));
        param.put("mversion", qtyRow.get("matverisoinid"));
        param.put("assist", qtyRow.get("auxpropid"));
        for (String key : new String[]{"lot", "project", "tracknumber", "wbs", "profitcenter", "configuredcode"}) {
            param.put(key, qtyRow.get(key));
        }
        param.put("srcbizentityobject", "cal_stdcost");
        // The bill's source is the standard cost record just saved for this material.
        param.put("srcbillid", stdCost.getPkValue());
        param.put("costelement", materialElements[1]);
        param.put("costsubelement", materialElements[0]);
        param.put("sub_material", qtyRow.get("materialid"));
        param.put("sub_currency", costAccount.getLong("currency"));
        return param;
    }

    private static long toLong(Object value) {
        return value == null || StringUtils.isEmpty(value.toString().trim()) ? 0L : Long.parseLong(value.toString().trim());
    }

    private static BigDecimal toDecimal(Object value) {
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }
}
