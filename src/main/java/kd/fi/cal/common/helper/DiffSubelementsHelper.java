/*
 * Writes cost adjustment element detail rows from amounts the caller supplies, one row per input
 * array. isEnableDiffSubParam reports the enable_diff_subelement database flag.
 * insertCostElements4CostAdjust generates ids for the rows, fills material and currency from the
 * per-entry maps, and inserts them in one batch.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 差异子要素：成本调整单按传入的核算子要素生成核算要素明细
 */
public class DiffSubelementsHelper {

    private DiffSubelementsHelper() {
    }

    /**
     * 是否启用差异子要素（数据库参数 enable_diff_subelement）
     */
    public static boolean isEnableDiffSubParam() {
        return CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENABLE_DIFF_SUBELEMENT);
    }

    /**
     * 每行 {调整金额, 分录ID, 子要素ID, 要素ID} 插入一条核算要素明细，带分录的物料与币别
     */
    public static void insertCostElements4CostAdjust(List<Object[]> rows, Map<Long, Long> entryId2Material,
                                                     Map<Long, Long> entryId2Currency) {
        long[] ids = DBServiceHelper.genLongIds("t_cal_costadjust_detail", rows.size());
        List<Object[]> params = new ArrayList<>(rows.size());
        for (int i = 0; i < ids.length; i++) {
            Object[] row = rows.get(i);
            // Input rows are ordered {amount, entry id, sub-element id, element id}, while the
            // insert expects the element before the sub-element, hence row[3] and then row[2];
            // material and currency are looked up by entry id and are null for an entry absent
            // from the maps.
            params.add(new Object[]{ids[i], row[1], row[3], row[2], entryId2Material.get(row[1]),
                    entryId2Currency.get(row[1]), row[0]});
        }
        // No insert runs for an empty list.
        if (!params.isEmpty()) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), "insert into t_cal_costadjust_detail (fdetailid, fentryid,"
                    + " fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fadjustamt) values (?, ?, ?, ?, ?, ?, ?)",
                    params);
        }
    }
}
