// Stands in for the platform scheduler's task base class: JobClient.dispatch runs a job's task through execute.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public boolean isSupportReSchedule() {
        return true;
    }
}
