/*
 * Submits the main scheduled job that syncs historical inventory bills and returns a key for it.
 * The key is the current time in milliseconds, used as the job name suffix, as the only job
 * parameter and as the return value.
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
import kd.fi.cal.mservice.api.CalPrePeriodImBillSyncService;

public class CalPrePeriodImBillSyncServiceImpl implements CalPrePeriodImBillSyncService {

    @Override
    public String dispatch() {
        //只负责创建调度任务和提交。校验、历史库存订单是否完成等由主任务控制
        String taskKey=System.currentTimeMillis()+"";
        JobInfo job = new JobInfo();

        Map<String,Object> map=new HashMap<>(4);
        String content=String.format(ResManager.loadKDString("EAS-苍穹_存货核算_历史库存单据同步生成主任务","CalPrePeriodImBillSyncServiceImpl_0","fi-cal-mservice"));
        map.put("taskKey",taskKey);
        job.setName(content+taskKey);
        // The job type is looked up by the upper-cased value of the CAL_TASK_TYPE database
        // parameter.
        job.setJobType(JobType.getJobType(CalDbParamServiceHelper.getString(CalDbParamConstant.CAL_TASK_TYPE,null).toUpperCase()));
        job.setParams(map);
        job.setAppId("cal");
        job.setTaskClassname("kd.fi.cal.business.extsysupgrade.PrePeriodImBillSyncMainTask");

        job.setRunByLang(Lang.get());

        // The caller gets the same key that ends the job name, e.g. 1234567890123, so it can match
        // the two.
        JobClient.dispatch(job);
        return taskKey;
    }
}
