/*
 * Scheduled task that processes each sub element to cost element pair in the elementMap parameter.
 * For each pair it inserts the element detail row if it is missing, then repoints every cost
 * record detail row of that sub element to the cost element with a direct SQL update on the cal
 * route. A missing elementMap makes the task a no-op.
 */
package kd.fi.cal.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 新增子要素更新存货核算数据：参数 elementMap 为 子要素id -> 成本要素id。
 * 没有的要素明细（cad_elementdetail）补上，成本记录的成本要素明细行按子要素取其成本要素。
 */
public class CalSubElementUpdateTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Map<?, ?> elementMap = (Map<?, ?>) map.get("elementMap");
        if (elementMap == null) {
            return;
        }
        for (Map.Entry<?, ?> pair : elementMap.entrySet()) {
            // Keys and values go through String.valueOf, so both numbers and numeric strings work.
            // A non-numeric or null entry throws NumberFormatException and stops the remaining
            // pairs.
            Long subElementId = Long.valueOf(String.valueOf(pair.getKey()));
            Long elementId = Long.valueOf(String.valueOf(pair.getValue()));
            QFilter filter = new QFilter("element", "=", elementId);
            filter.and("subelement", "=", subElementId);
            // The existence check keeps the detail row unique for each element and sub element
            // pair.
            if (!QueryServiceHelper.exists("cad_elementdetail", filter.toArray())) {
                DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("cad_elementdetail");
                detail.set("element", elementId);
                detail.set("subelement", subElementId);
                SaveServiceHelper.save(new DynamicObject[]{detail});
            }
            // Runs for every pair even when the detail already existed, and overwrites whatever
            // cost element the rows held.
            DB.update(DBRoute.of("cal"), "update t_cal_costrecord_detail set fcostelementid = ? where fcostsubelementid = ?",
                    new Object[]{elementId, subElementId});
        }
    }
}
