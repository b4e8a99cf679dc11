// Stands in for the platform scheduler's client: dispatch runs the job's task class (AbstractTask.execute) with
// the job's params at once, in-process, under the stand-in's request context.
package kd.bos.schedule.executor;

import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.JobInfo;

public final class JobClient {

    private JobClient() {
    }

    public static void dispatch(JobInfo job) {
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException(e, "cannot create task " + job.getTaskClassname() + ": " + e);
        }
        task.execute(RequestContext.get(), job.getParams() == null ? new HashMap<>() : job.getParams());
    }
}
