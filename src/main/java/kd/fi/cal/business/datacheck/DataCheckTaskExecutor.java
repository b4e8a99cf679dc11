/*
 * Runs each task entry's plugin in list order and builds one result document from the findings.
 * The header copies the task fields and the check time. A single save happens only after all
 * plugins finish, so an exception from any plugin leaves no result saved.
 */
package kd.fi.cal.business.datacheck;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.ext.macc.thread.MaccTaskType;
import kd.bos.ext.macc.thread.MaccThreadHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 执行数据检查：逐个检查项运行其插件，结果存为一张检查结果（cal_datacheck_result），每个不符之处一行分录，
 * 通过的检查项一行状态为 D 的分录；有未通过的分录时结果状态为 B，否则为 A
 */
public class DataCheckTaskExecutor {

    private static final String PASSED = "D";

    /**
     * 在后台执行
     */
    public void commit(DataCheckTask task, DataCheckParam param) {
        MaccThreadHelper.execute(() -> commitSync(task, param), MaccTaskType.CAL_DATACHECK, RequestContext.get());
    }

    /**
     * 执行完并保存结果后返回
     */
    public void commitSync(DataCheckTask task, DataCheckParam param) {
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject("cal_datacheck_result");
        result.set("checkplan", task.getPlanId());
        result.set("plantype", task.getPlanType());
        result.set("checktask_id", task.getTaskId());
        result.set("calorg", task.getCalorg());
        result.set("costaccount", task.getCostaccount());
        result.set("purpose", task.getPurpose());
        result.set("checktime", new Date());
        // Status starts at A and turns to B on the first finding; nothing sets it back to A.
        String status = "A";
        DynamicObjectCollection rows = result.getDynamicObjectCollection("entryentity");
        for (DataCheckTaskEntry entry : task.getEntries()) {
            // A new plugin instance is made for every entry. check must return a non-null list,
            // and each string in it becomes one finding.
            List<String> findings = newPlugin(entry.getPlugin()).check(param);
            if (findings.isEmpty()) {
                // A passing item still leaves a row with its tips as the message, so every item
                // shows in the result. For example, item X passing and item Y with two findings
                // give three rows: X D, Y B, Y B.
                addRow(rows, entry, PASSED, entry.getTips());
            }
            for (String finding : findings) {
                addRow(rows, entry, entry.getLevel().getValue(), finding);
                status = "B";
            }
        }
        result.set("status", status);
        SaveServiceHelper.save(new DynamicObject[]{result});
    }

    private static void addRow(DynamicObjectCollection rows, DataCheckTaskEntry entry, String entryStatus, String message) {
        DynamicObject row = rows.addNew();
        row.set("checkitem_id", entry.getCheckItemId());
        row.set("entrystatus", entryStatus);
        row.set("message", message);
    }

    private static IDataCheckPlugin newPlugin(String plugin) {
        try {
            return (IDataCheckPlugin) Class.forName(plugin).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // A missing class, no accessible no-arg constructor, or an exception thrown by the
            // constructor becomes a KDBizException. A class that does not implement
            // IDataCheckPlugin fails with ClassCastException instead.
            throw new KDBizException(e.getMessage());
        }
    }
}
