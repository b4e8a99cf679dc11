/*
 * Submits the main scheduled job that creates historical write-off records and returns its key.
 * The job is built the same way as the inventory-bill sync; only the name resource and the task
 * class differ.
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
import kd.fi.cal.mservice.api.CalPrePeriodWriteoffRecordSyncService;

public class CalPrePeriodWriteoffRecordSyncServiceImpl implements CalPrePeriodWriteoffRecordSyncService {

    @Override
    public String dispatch() {
        //只负责创建调度任务和提交，校验等由主任务控制
        String taskKey=System.currentTimeMillis()+"";
        JobInfo job = new JobInfo();

        // Only taskKey is put into the job parameters, so the task class below receives nothing
        // else from this call.
        Map<String,Object> map=new HashMap<>(4);
        String content=String.format(ResManager.loadKDString("EAS-苍穹_存货核算_历史核销记录同步生成主任务","CalPrePeriodWriteoffRecordSyncServiceImpl_0","fi-cal-mservice"));
        map.put("taskKey",taskKey);
        job.setName(content+taskKey);
        job.setJobType(JobType.getJobType(CalDbParamServiceHelper.getString(CalDbParamConstant.CAL_TASK_TYPE,null).toUpperCase()));
        job.setParams(map);
        job.setAppId("cal");
        job.setTaskClassname("kd.fi.cal.business.extsysupgrade.easwriteoffrecord.EASWriteoffRecordCreateMainTask");
        // The job runs in the caller's current language, taken from Lang.get().
        job.setRunByLang(Lang.get());

        JobClient.dispatch(job);
        return taskKey;
    }
}
