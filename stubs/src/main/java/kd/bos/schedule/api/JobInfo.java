// Stands in for the platform scheduler's job description: what JobClient.dispatch is given. The stand-in runs each
// job at once, so the job type, app and language are not kept.
package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.lang.Lang;

public class JobInfo {

    private String name;
    private Map<String, Object> params;
    private String taskClassname;
    private String taskDefineId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setJobType(JobType jobType) {
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public void setAppId(String appId) {
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public String getTaskDefineId() {
        return taskDefineId;
    }

    public void setTaskDefineId(String taskDefineId) {
        this.taskDefineId = taskDefineId;
    }

    public void setRunByLang(Lang runByLang) {
    }
}
