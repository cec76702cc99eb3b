// Stand-in for the host platform's schedule job description.
package kd.bos.schedule.api;

import java.util.Map;

/**
 * Only the params and the task class name are read back in this stub.
 */
public class JobInfo {
    private long runByUserId;
    private String appId;
    private String number;
    private JobType jobType;
    private Map<String, Object> params;
    private String taskClassname;
    private boolean runConcurrently;

    public void setRunByUserId(long runByUserId) { this.runByUserId = runByUserId; }
    public void setAppId(String appId) { this.appId = appId; }
    public void setNumber(String number) { this.number = number; }
    public void setJobType(JobType jobType) { this.jobType = jobType; }
    public Map<String, Object> getParams() { return params; }
    public void setParams(Map<String, Object> params) { this.params = params; }
    public String getTaskClassname() { return taskClassname; }
    public void setTaskClassname(String taskClassname) { this.taskClassname = taskClassname; }
    public void setRunConcurrently(boolean runConcurrently) { this.runConcurrently = runConcurrently; }
}
