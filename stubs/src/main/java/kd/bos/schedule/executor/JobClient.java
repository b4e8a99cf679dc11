// Stands in for the platform scheduler's client: dispatch runs the job's task class (AbstractTask.execute) with
// the job's params at once, in-process, under the stand-in's request context. A job that names no class runs the
// class the app registered for its task define id (schedule.<id> in the app's cal-tasks.properties).
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Properties;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.host.Host;
import kd.bos.schedule.api.JobInfo;

public final class JobClient {

    private JobClient() {
    }

    public static void dispatch(JobInfo job) {
        String className = job.getTaskClassname();
        AbstractTask task;
        try {
            if (className == null) {
                className = registrations().getProperty("schedule." + job.getTaskDefineId());
            }
            task = (AbstractTask) Class.forName(String.valueOf(className)).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException(e, "cannot create task " + className + " of job " + job.getName() + ": " + e);
        }
        task.execute(RequestContext.get(), job.getParams() == null ? new HashMap<>() : job.getParams());
    }

    /** The app's registrations with the scheduler and upgrade. */
    public static Properties registrations() {
        return Host.settings("cal-tasks.properties");
    }
}
