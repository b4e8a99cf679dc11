/*
 * Records, for each calculation org, warehouse and material, whether business-bill sync is
 * stopped, by loading or creating rows of cal_stopsyncsetting and saving them all in one call at
 * the end. Each combination of the three id sets is looked up separately, together with the fixed
 * storage org and type. A row that is found is updated. A missing row is created only when
 * stopping and is skipped when starting.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 停止同步业务单据设置（cal_stopsyncsetting）：按核算组织、库存组织、类型、仓库、物料记录停止或解除
 */
public class StopSyncSettingModifyHelper {

    /**
     * 停止（isStop 为 true）或启动各物料的业务单据同步。停止时没有设置行则新增；启动只解除已有的设置行。
     *
     * @param calOrgIds    核算组织
     * @param storageOrgId 库存组织，null 为不区分
     * @param type         停止类型
     * @param warehouseIds 仓库，null 为不区分
     * @param matIds       物料
     * @param isStop       是否停止
     * @param time         停止或启动时间
     */
    public void modifySetting(Set<Long> calOrgIds, Long storageOrgId, String type, Set<Long> warehouseIds,
                              Set<Long> matIds, boolean isStop, Date time) {
        // A null warehouse set becomes the single id 0, so rows with no warehouse are both matched
        // and created with warehouse 0; the storage org on the next line follows the same rule.
        Set<Long> warehouses = warehouseIds == null ? Collections.singleton(0L) : warehouseIds;
        Long storageOrg = storageOrgId == null ? 0L : storageOrgId;
        List<DynamicObject> settings = new ArrayList<>(16);
        for (Long calOrgId : calOrgIds) {
            for (Long warehouseId : warehouses) {
                for (Long matId : matIds) {
                    QFilter filter = new QFilter("calorg", "=", calOrgId);
                    filter.and("storageorgunit", "=", storageOrg);
                    filter.and("stoptype", "=", type);
                    filter.and("warehouse", "=", warehouseId);
                    filter.and("material", "=", matId);
                    // One query runs per combination, so 2 calculation orgs, 3 warehouses and 10
                    // materials make 60 loads; if several rows match, only the first is updated.
                    DynamicObject[] found = BusinessDataServiceHelper.load("cal_stopsyncsetting", "id", filter.toArray());
                    DynamicObject setting;
                    if (found.length > 0) {
                        setting = found[0];
                    } else if (isStop) {
                        setting = BusinessDataServiceHelper.newDynamicObject("cal_stopsyncsetting");
                        setting.set("calorg_id", calOrgId);
                        setting.set("storageorgunit", storageOrg);
                        setting.set("stoptype", type);
                        setting.set("warehouse", warehouseId);
                        setting.set("material_id", matId);
                    } else {
                        continue;
                    }
                    setting.set("isstop", isStop);
                    // Only the time field of the current action is written, so starting a row
                    // leaves its earlier stoptime in place.
                    setting.set(isStop ? "stoptime" : "starttime", time);
                    settings.add(setting);
                }
            }
        }
        // Nothing is saved before this point, so an exception inside the loops leaves the table
        // unchanged; the array may be empty when starting matched no row.
        SaveServiceHelper.save(settings.toArray(new DynamicObject[0]));
    }
}
