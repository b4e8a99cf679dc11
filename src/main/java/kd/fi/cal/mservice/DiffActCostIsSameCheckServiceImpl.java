/*
 * Runs a data check for one costing org, one cost account and a set of materials, then reports
 * whether every stored result of that check passed. checkActCostIsSame fills a DataCheckParam
 * filter and turns the configured check item into a task entry. It stamps the task with the report
 * id, a fixed task id, and the org and cost-account names built by getNamesString, then passes it
 * to DataCheckTaskExecutor.commitSync. Only after that call does getCheckStatus read
 * cal_datacheck_result for the same report and task id. triggerGroupCheck builds the same kind of
 * task from two other check items and another task id.
 */
package kd.fi.cal.mservice;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.datacheck.AlarmLevel;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.DataCheckTask;
import kd.fi.cal.business.datacheck.DataCheckTaskEntry;
import kd.fi.cal.business.datacheck.DataCheckTaskExecutor;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.mservice.api.DiffActCostIsSameCheckService;

public class DiffActCostIsSameCheckServiceImpl implements DiffActCostIsSameCheckService {

    /**
     * Id of the cal_datacheck_item record loaded in checkActCostIsSame. actCostTaskId is both
     * written onto that task and used by getCheckStatus to select its results, so the two uses
     * must stay in step.
     */
    public static final Long actCostItemId = 1700755030392542208L;
    public static final Long actCostTaskId = 1701567723173311488L;

    /**
     * Check item ids and task id used by triggerGroupCheck in the same roles.
     */
    public static final List<Long> groupItemIds = Lists.newArrayList(1700758642074163200L, 1700759221307544576L);
    public static final Long groupTaskId = 1700776738197444608L;

    /**
     * Returns a map with the single key "success", whose value is the string "true" or "false"
     * from getCheckStatus. No details of failing entries are returned.
     */
    @Override
    public Map<String, String> checkActCostIsSame(Long reportId, Long orgId, Long costAccount, Set<Long> materialIds) {
        Map<String, String> resultMap = new HashMap<>(16);

        DataCheckParam checkParam = new DataCheckParam();
        // Each filter set holds exactly one org and one cost account; materialIds is passed
        // through as given.
        checkParam.setCalorg(Sets.newHashSet(orgId));
        checkParam.setCostAccount(Sets.newHashSet(costAccount));
        checkParam.setMaterial(materialIds);

        DataCheckTask task = new DataCheckTask();

        // The returned map is keyed by item id, which is cast to Long below. If no record matches
        // actCostItemId, no entry is added and the executor gets a task with no check items.
        Map<Object, DynamicObject> checkItemMap = BusinessDataServiceHelper.loadFromCache("cal_datacheck_item", "plugin,tips",
                new QFilter[]{new QFilter("id", "=", actCostItemId)});
        for (Map.Entry<Object, DynamicObject> checkItemEntry : checkItemMap.entrySet()) {
            DynamicObject checkItem = checkItemEntry.getValue();
            Long checkItemId = (Long) checkItemEntry.getKey();
            // Every entry gets WARNING level whatever the item record holds; only plugin and tips
            // come from the record.
            DataCheckTaskEntry taskEntry = new DataCheckTaskEntry(checkItemId, checkItem.getString("plugin"), checkItem.getString("tips"), AlarmLevel.WARNING);
            task.addDataCheckTaskEntry(taskEntry);
        }

        // Each query filters on a single id, so each name string normally holds one name. The try
        // block closes both DataSets once the names have been copied onto the task.
        try (DataSet calOrgSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_org", "id,name", new QFilter("id", "=", orgId).toArray(), null);
             DataSet costAccountSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount", "id,name", new QFilter("id", "=", costAccount).toArray(), null)) {
            task.setPlanId(reportId);
            // planId (the report id) and the task id set below are the same two values
            // getCheckStatus later filters results on.
            task.setPlanType("cal_task");
            task.setTaskId(actCostTaskId);
            task.setCalorg(getNamesString(calOrgSet));
            task.setCostaccount(getNamesString(costAccountSet));
        }
        task.setPurpose("E");
        DataCheckTaskExecutor executor = new DataCheckTaskExecutor();
        // The status read that follows relies on this call having already stored the check results
        // for the report.
        executor.commitSync(task, checkParam);

        resultMap.put("success", getCheckStatus(reportId));

        return resultMap;
    }

    /**
     * Same steps as checkActCostIsSame, but it loads both groupItemIds through an "in" filter,
     * sets groupTaskId, applies no material filter, and reads no results back.
     */
    private void triggerGroupCheck(Long reportId, Long orgId, Long costAccount) {
        DataCheckParam checkParam = new DataCheckParam();
        checkParam.setCalorg(Sets.newHashSet(orgId));
        checkParam.setCostAccount(Sets.newHashSet(costAccount));

        DataCheckTask task = new DataCheckTask();

        Map<Object, DynamicObject> checkItemMap = BusinessDataServiceHelper.loadFromCache("cal_datacheck_item", "plugin,tips",
                new QFilter[]{new QFilter("id", "in", groupItemIds)});
        for (Map.Entry<Object, DynamicObject> checkItemEntry : checkItemMap.entrySet()) {
            DynamicObject checkItem = checkItemEntry.getValue();
            Long checkItemId = (Long) checkItemEntry.getKey();
            DataCheckTaskEntry taskEntry = new DataCheckTaskEntry(checkItemId, checkItem.getString("plugin"), checkItem.getString("tips"), AlarmLevel.WARNING);
            task.addDataCheckTaskEntry(taskEntry);
        }

        try (DataSet calOrgSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_org", "id,name", new QFilter("id", "=", orgId).toArray(), null);
             DataSet costAccountSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount", "id,name", new QFilter("id", "=", costAccount).toArray(), null)) {
            task.setPlanId(reportId);
            task.setPlanType("cal_task");
            task.setTaskId(groupTaskId);
            task.setCalorg(getNamesString(calOrgSet));
            task.setCostaccount(getNamesString(costAccountSet));
        }
        task.setPurpose("E");
        DataCheckTaskExecutor executor = new DataCheckTaskExecutor();
        executor.commitSync(task, checkParam);
    }

    /**
     * Appends each row's "name" followed by a comma and passes the text to CommonUtils.trimComma.
     * For rows "Org A" and "Org B" the builder holds "Org A,Org B," before trimming. The result is
     * capped at 254 characters.
     */
    private String getNamesString(DataSet dataSet) {
        StringBuilder names = new StringBuilder();
        for (Row row : dataSet) {
            names.append(row.getString("name"));
            names.append(',');
        }
        String nameString = CommonUtils.trimComma(names.toString());
        // Cutting to 254 characters may leave a comma at the end, so trimComma is applied a second
        // time.
        if (nameString.length() > 254) {
            nameString = nameString.substring(0, 254);
            nameString = CommonUtils.trimComma(nameString);
        }
        return nameString;
    }

    /**
     * 查询校验日志是否全部通过校验
     */
    private String getCheckStatus(Long reportId) {
        // Starts as "true", so if no result rows exist for this report and task, the check counts
        // as passed.
        String flag = "true";
        QFilter q = new QFilter("checkplan", "=", reportId);
        q.and("checktask", "=", actCostTaskId);
        try (DataSet checkResultDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_datacheck_result", "id,entryentity.entrystatus", q.toArray(), null)) {
            for (Row row : checkResultDataSet) {
                String status = row.getString("entryentity.entrystatus");
                // Any status other than "D", including null, makes the whole check "false". The
                // loop stops at the first such row.
                if (! "D".equals(status)) {
                    flag = "false";
                    break;
                }
            }
        }
        return flag;
    }

}
