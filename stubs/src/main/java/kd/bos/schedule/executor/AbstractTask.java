// Stand-in for the host platform (kd.bos): base of a job's task. The host starts it by calling
// execute(RequestContext, Map); what the task feeds back is kept in its TaskInfo.
package kd.bos.schedule.executor;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.TaskInfo;

public abstract class AbstractTask {
    private final TaskInfo taskInfo = new TaskInfo();

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    /** Hands custom data back to whoever watches the task (as JSON text in its TaskInfo). */
    protected void feedbackCustomdata(Map<String, Object> data) {
        taskInfo.setData(JSON.toJSONString(data));
    }

    /** This run's state, as the job form hands it back. */
    public TaskInfo getTaskInfo() {
        return taskInfo;
    }
}
