// Stand-in for the host platform's scheduled task base class.
package kd.bos.schedule.executor;

import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;

public abstract class AbstractTask {
    /** Id of the running task, set by the scheduler before execute. */
    protected String taskId;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    /** No message handler: the stand-in scheduler sends no task messages. */
    public MessageHandler getMessageHandle() {
        return null;
    }
}
