// Stands in for the platform's management-accounting thread helper: runs the task at once in the caller's thread
// (the request context is the stand-in's one context).
package kd.bos.ext.macc.thread;

import kd.bos.context.RequestContext;

public final class MaccThreadHelper {

    private MaccThreadHelper() {
    }

    public static void execute(Runnable task, MaccTaskType taskType, RequestContext requestContext) {
        // taskType and requestContext are ignored, and the task finishes before execute returns,
        // so any exception it throws reaches the caller here, unlike the platform helper, which
        // hands the task to a pool thread.
        task.run();
    }
}
