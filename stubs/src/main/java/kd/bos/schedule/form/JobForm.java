// Stand-in for the host platform (kd.bos): runs a realtime job from a form (not a job
// scheduler). dispatch shows the job's progress form on the view, runs the task class on a
// thread of its own with the job's parameters and waits for it; the progress form then hands
// back {"taskinfo": the TaskInfo as JSON} to the view and closes, so the view's plug-in named in
// the job's CloseCallBack gets closedCallBack with it.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {
    private static final Log LOG = LogFactory.getLog(JobForm.class);

    public static void dispatch(JobFormInfo info, IFormView view) {
        JobInfo job = info.getJobInfo();
        FormShowParameter progress = new FormShowParameter();
        progress.setFormId("job_progress");
        progress.setCaption(info.getCaption() != null && !info.getCaption().isEmpty() ? info.getCaption() : job.getName());
        progress.getOpenStyle().setShowType(ShowType.Modal);
        progress.setCustomParam("jobid", job.getId());
        progress.setCloseCallBack(info.getCloseCallBack());
        if (view != null) {
            view.showForm(progress);
        }
        TaskInfo taskInfo = run(job);
        if (view != null) {
            FormView progressView = new FormView(progress);
            progressView.setParentView(view);
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("taskinfo", SerializationUtils.toJsonString(taskInfo));
            progressView.returnDataToParent(returnData);
            progressView.close();
        }
    }

    private static TaskInfo run(JobInfo job) {
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("task " + job.getTaskClassname(), e);
        }
        TaskInfo taskInfo = task.getTaskInfo();
        taskInfo.setId(UUID.randomUUID().toString());
        taskInfo.setJobId(job.getId());
        taskInfo.setStatus("RUNNING");
        Map<String, Object> params = job.getParams() == null ? new HashMap<String, Object>() : job.getParams();
        Thread thread = new Thread(() -> {
            try {
                task.execute(RequestContext.get(), params);
                taskInfo.setStatus("COMPLETED");
                taskInfo.setProgress(100);
            } catch (RuntimeException e) {
                LOG.error("job " + job.getName() + " failed", e);
                taskInfo.setStatus("FAILED");
                taskInfo.setFailureReason(String.valueOf(e.getMessage()));
            }
            taskInfo.setTaskEnd(true);
        }, "job-" + job.getId());
        thread.start();
        // The caller's thread waits here until the task has ended, so dispatch returns only after
        // the task is done. The platform's dispatch hands the job to its scheduler and returns
        // while the task is still running, and the progress form follows the task from there.
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return taskInfo;
    }
}
