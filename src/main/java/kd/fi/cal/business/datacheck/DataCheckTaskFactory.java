/*
 * Builds a DataCheckTask from a stored cal_datacheck_task record, turning each entry's check item
 * into one task entry; the class only offers this static factory.
 */
package kd.fi.cal.business.datacheck;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 由检查任务（cal_datacheck_task）的定义建立数据检查：每个分录的检查项一个检查项
 */
public class DataCheckTaskFactory {

    private DataCheckTaskFactory() {
    }

    /**
     * Only entryentity.checkitem is loaded; each item gives its id, plugin and tips, entries are
     * added in entry order, and every entry gets AlarmLevel.WARNING whatever the item is.
     */
    public static DataCheckTask createDataCheckTask(long checkTaskId) {
        DynamicObject checkTask = BusinessDataServiceHelper.loadSingle(checkTaskId, "cal_datacheck_task",
                "entryentity.checkitem");
        DataCheckTask task = new DataCheckTask();
        task.setTaskId(checkTaskId);
        for (DynamicObject entry : checkTask.getDynamicObjectCollection("entryentity")) {
            DynamicObject item = entry.getDynamicObject("checkitem");
            task.addDataCheckTaskEntry(new DataCheckTaskEntry(item.getLong("id"), item.getString("plugin"),
                    item.getString("tips"), AlarmLevel.WARNING));
        }
        return task;
    }
}
