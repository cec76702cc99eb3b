// Stand-in for the host platform's scheduler: a dispatched job runs at once, in the caller's thread.
package kd.bos.servicehelper.schedule;

import java.util.UUID;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;

public class ScheduleServiceHelper {
    private static final Log LOG = LogFactory.getLog(ScheduleServiceHelper.class);

    /**
     * Runs the job's task class with a new task id and the job's params, and returns the task id.
     * As on the host, a failing task does not reach the dispatcher; it is logged.
     */
    public static String dispatch(JobInfo jobInfo) {
        String taskId = UUID.randomUUID().toString();
        try {
            AbstractTask task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.setTaskId(taskId);
            task.execute(RequestContext.get(), jobInfo.getParams());
        } catch (Exception e) {
            LOG.warn(e);
        }
        return taskId;
    }
}
