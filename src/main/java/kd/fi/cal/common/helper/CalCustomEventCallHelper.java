/*
 * Records an API cost-update event by inserting one row into t_cal_customevent with the event
 * code, the affected cost record ids joined as text, and the current time; nothing is written for
 * null or empty input.
 */
package kd.fi.cal.common.helper;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 核算自定义事件：事件写入事件表 t_cal_customevent，由订阅方读取
 */
public class CalCustomEventCallHelper {

    /** 接口更新成本事件 */
    public static final String API_COST_UPDATE_EVENT = "cal_apicostupdate";

    private CalCustomEventCallHelper() {
    }

    /**
     * 触发接口更新成本事件
     *
     * @param costRecordIds 更新了成本的核算成本记录id
     */
    public static void calApiCostUpdateEventCall(List<Long> costRecordIds) {
        if (costRecordIds == null || costRecordIds.isEmpty()) {
            return;
        }
        // Duplicates are dropped and first-seen order is kept, so ids [5, 3, 5] are stored as
        // "5,3".
        String ids = costRecordIds.stream().distinct().map(String::valueOf).collect(Collectors.joining(","));
        DB.execute(CommonUtils.getCalDBRouteKey(), "insert into t_cal_customevent (fevent, fcostrecordids, ftime) values (?, ?, ?)",
                new Object[]{API_COST_UPDATE_EVENT, ids, new Date()});
    }
}
