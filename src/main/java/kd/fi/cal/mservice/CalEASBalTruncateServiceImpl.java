/*
 * Schedules one background job whose task class is EASBalTruncateTask and returns the key passed
 * to it, so callers can refer to that run.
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
import kd.fi.cal.mservice.api.CalEASBalTruncateService;

/**
 * 派发迁移历史数据前清空余额表的任务
 **/
public class CalEASBalTruncateServiceImpl implements CalEASBalTruncateService {

    @Override
    public String dispatch() {
        // The current time in milliseconds is both the taskKey parameter and the suffix of the job
        // name. Two calls in the same millisecond get the same key.
        String taskKey = System.currentTimeMillis() + "";

        JobInfo job = new JobInfo();
        Map<String, Object> map = new HashMap<String, Object>(4);

        String content = String.format(ResManager.loadKDString("EAS-苍穹_存货核算_迁移历史数据前清空余额表主任务", "CalPrePeriodWriteoffRecordSyncServiceImpl_1", "fi-cal-mservice"));
        map.put("taskKey",taskKey);
        job.setName(getClass().getName()+":"+content+taskKey);
        // The job type comes from the cal database parameter, upper-cased before lookup, so that
        // parameter must be set.
        job.setJobType(JobType.getJobType(CalDbParamServiceHelper.getString(CalDbParamConstant.CAL_TASK_TYPE, null).toUpperCase()));
        job.setParams(map);
        job.setAppId("cal");
        job.setTaskClassname("kd.fi.cal.business.extsysupgrade.easbaltransfer.EASBalTruncateTask");
        // The job runs under the caller's current language.
        job.setRunByLang(Lang.get());
        JobClient.dispatch(job);

        return taskKey;
    }
}
