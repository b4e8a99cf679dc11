/*
 * Works with cost elements in four ways. It finds the default sub-element for an element type. It
 * rewrites a cost record entry's actual cost while keeping the entry's sub-element details summing
 * to it. It seeds zero-amount element detail rows for saved cost adjustment bills. It recomputes
 * each adjustment entry's amount from those detail rows. The default lookups feed setActualCost
 * and getDefMatEleId4MatWf. insertCostElements and calCostAdjustCost write straight through the
 * calculation database route, and calCostAdjustCost sums whatever detail amounts exist when it
 * runs.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 核算要素：默认材料要素，成本记录分录的子要素明细（subentrycostelement），成本调整单的核算要素明细（t_cal_costadjust_detail）
 */
public class CostElementHelper {

    /**
     * 材料要素的要素类型
     */
    private static final String MATERIAL_ELEMENT_TYPE = "1";

    /**
     * 加工费要素的要素类型
     */
    private static final String PROCESS_ELEMENT_TYPE = "5";

    private CostElementHelper() {
    }

    /**
     * 默认材料要素：0 为子要素ID，1 为要素ID；未设置时均为 0
     */
    public static Long[] getDefaultMaterialElements() {
        return getDefaultElements(MATERIAL_ELEMENT_TYPE);
    }

    /**
     * 默认委外加工费要素：0 为子要素ID，1 为要素ID；未设置时均为 0
     */
    public static Long[] getOutSourceProcessElements() {
        return getDefaultElements(PROCESS_ELEMENT_TYPE);
    }

    /**
     * Queries one cal_bd_costsubelement marked as default whose element has the given type; the
     * result is {sub-element id, element id}, or {0, 0} when none exists.
     */
    private static Long[] getDefaultElements(String elementType) {
        QFilter filter = new QFilter("isdefault", "=", true);
        filter.and("element.type", "=", elementType);
        DynamicObject subElement = QueryServiceHelper.queryOne("cal_bd_costsubelement", "id,element",
                filter.toArray());
        if (subElement == null) {
            return new Long[]{0L, 0L};
        }
        return new Long[]{subElement.getLong("id"), subElement.getLong("element")};
    }

    /**
     * 默认材料要素的子要素ID，未设置时为 null
     */
    public static Long getDefMatEleId4MatWf() {
        Long subElementId = getDefaultMaterialElements()[0];
        // The 0 placeholder from getDefaultElements is turned into null here.
        return subElementId == 0L ? null : subElementId;
    }

    /**
     * 成本记录分录的实际成本改为 actualCost，单位实际成本随之重算；子要素明细随之改变：默认材料子要素的明细
     * （没有时新增一行）记实际成本减去其他明细的实际成本，使明细合计等于分录实际成本
     *
     * @param entry 成本记录分录
     * @param actualCost 新实际成本
     * @param currencyId 新增明细的币别（成本记录的本位币）
     */
    public static void setActualCost(DynamicObject entry, BigDecimal actualCost, long currencyId) {
        entry.set("actualcost", actualCost);
        entry.set("unitactualcost", unitCost(actualCost, entry.getBigDecimal("baseqty")));
        Long[] elements = getDefaultMaterialElements();
        DynamicObjectCollection details = entry.getDynamicObjectCollection("subentrycostelement");
        DynamicObject materialDetail = null;
        BigDecimal otherCost = BigDecimal.ZERO;
        for (DynamicObject detail : details) {
            // Only the first detail carrying the default material sub-element becomes the material
            // line; any further such lines are added to other cost.
            if (materialDetail == null && detail.getLong("costsubelement") == elements[0]) {
                materialDetail = detail;
            } else {
                otherCost = otherCost.add(detail.getBigDecimal("sub_actualcost"));
            }
        }
        // A newly added detail row copies the material, unit and quantity from the entry and takes
        // the caller's currency.
        if (materialDetail == null) {
            materialDetail = details.addNew();
            materialDetail.set("costelement_id", elements[1]);
            materialDetail.set("costsubelement_id", elements[0]);
            materialDetail.set("material_id", entry.getLong("material"));
            materialDetail.set("baseunit", entry.getLong("baseunit"));
            materialDetail.set("baseqty", entry.getBigDecimal("baseqty"));
            materialDetail.set("currency", currencyId);
        }
        // The material line absorbs the remainder: an actual cost of 100 with other details
        // totalling 30 sets it to 70, and if the other details exceed the new cost the result is
        // negative.
        BigDecimal cost = actualCost.subtract(otherCost);
        materialDetail.set("sub_actualcost", cost);
        materialDetail.set("sub_unitactualcost", unitCost(cost, materialDetail.getBigDecimal("baseqty")));
    }

    /**
     * 单位成本：成本 / 数量（10 位小数），数量为 0 时为 0
     */
    public static BigDecimal unitCost(BigDecimal cost, BigDecimal qty) {
        // Example: 10 / 3 gives 3.3333333333; a zero quantity returns 0 instead of dividing.
        return qty.signum() == 0 ? BigDecimal.ZERO : cost.divide(qty, 10, RoundingMode.HALF_UP);
    }

    /**
     * 为已保存的成本调整单的每个分录插入各核算子要素的明细行（调整金额为 0）
     */
    public static void insertCostElements(DynamicObject[] bills) {
        // All sub-elements are loaded without a filter, so every entry gets one row per
        // sub-element; 2 entries and 5 sub-elements give 10 rows.
        DynamicObjectCollection subElements = QueryServiceHelper.query("cal_bd_costsubelement", "id,element", null);
        List<Object[]> rows = new ArrayList<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                for (DynamicObject subElement : subElements) {
                    rows.add(new Object[]{0L, entry.getPkValue(), subElement.getLong("element"), subElement.getLong("id"),
                            entry.getLong("material"), bill.getLong("currency")});
                }
            }
        }
        // Ids for all rows are generated in one batch and written into slot 0 of each parameter
        // array before the insert.
        long[] ids = DBServiceHelper.genLongIds("t_cal_costadjust_detail", rows.size());
        for (int i = 0; i < ids.length; i++) {
            rows.get(i)[0] = ids[i];
        }
        // The batch insert is skipped when there are no entries or no sub-elements.
        if (!rows.isEmpty()) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), "insert into t_cal_costadjust_detail (fdetailid, fentryid,"
                    + " fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fadjustamt) values (?, ?, ?, ?, ?, ?, 0)",
                    rows);
        }
    }

    /**
     * 按核算要素明细重算成本调整单分录的调整金额
     */
    public static void calCostAdjustCost(Long[] entryIds) {
        List<Object[]> params = new ArrayList<>(entryIds.length);
        for (Long entryId : entryIds) {
            params.add(new Object[]{entryId, entryId});
        }
        // Each entry id is bound twice, once for the subquery and once for the where clause;
        // coalesce turns an entry with no detail rows into 0 instead of null.
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), "update t_cal_costadjustentry set fadjustamt = coalesce((select"
                + " sum(d.fadjustamt) from t_cal_costadjust_detail d where d.fentryid = ?), 0) where fentryid = ?", params);
    }
}
