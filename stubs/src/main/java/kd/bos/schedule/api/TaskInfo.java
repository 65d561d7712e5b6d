// Stand-in for the host platform (kd.bos): the state of one run of a job's task: its progress,
// whether it has ended (completed or failed), and the custom data it fed back (JSON text).
package kd.bos.schedule.api;

public class TaskInfo {
    private String id;
    private String jobId;
    private String status = "SCHEDULED";
    private int progress;
    private boolean taskEnd;
    private String data;
    private String failureReason;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    /** SCHEDULED, RUNNING, COMPLETED or FAILED. */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }
}
