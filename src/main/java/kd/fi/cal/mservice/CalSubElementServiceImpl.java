/*
 * Queues a background job that updates inventory costing data for newly added sub-elements,
 * passing the whole element map as the job parameter.
 */
package kd.fi.cal.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.mservice.api.ICalSubElementService;

public class CalSubElementServiceImpl implements ICalSubElementService {
    /**
     * Dispatches one job per call, whatever the map size; the run language is taken from the
     * current request.
     */
    @Override
    public void insertCalSubElement(Map<Long,Long> elementMap) {
        // Nothing is dispatched for a null or empty map.
        if (null == elementMap || elementMap.isEmpty()){
            return;
        }
        JobInfo job = new JobInfo();
        Map<String, Object> paramMap = new HashMap<>(8);
        paramMap.put("elementMap", elementMap);

        // Only the first key in the map's iteration order is used, and only in the job name.
        Long subElementId = elementMap.keySet().iterator().next();

        String content = ResManager.loadKDString("新增子要素更新存货核算数据", "CalSubElementUpdateOp_2", "fi-cal-opplugin");
        job.setName(content + ":" + subElementId);
        // 任务定义id
        job.setTaskDefineId("2TEF54P37QZY");
        // 任务执行类型，使用配置出来的值
        job.setJobType(JobType
                .getJobType(CalDbParamServiceHelper
                        .getString(CalDbParamConstant.CAL_TASK_TYPE, null).toUpperCase()));
        // 处理任务的业务参数
        job.setParams(paramMap);
        // 处理任务的应用ID
        job.setAppId("cal");
        job.setTaskClassname("kd.fi.cal.business.task.CalSubElementUpdateTask");
        // The job type comes from the configured task-type parameter, upper-cased, so that
        // parameter must be present.
        job.setRunByLang(Lang.get());
        // 提交任务调度
        JobClient.dispatch(job);
    }
}
