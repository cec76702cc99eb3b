// Stand-in for the host platform's export progress: progress, file url and outcome are kept per task id in memory.
package kd.bos.mvc.export;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ExportProgressImpl implements ExportProgress {
    /** State of every task that reported, by task id. */
    public static final Map<String, ExportProgressImpl> TASKS = Collections.synchronizedMap(new HashMap<>());

    private int progress;
    private String fileUrl;
    /** null while running, then "complete" or "fail". */
    private String outcome;
    private String message;

    public ExportProgressImpl(String taskId) {
        TASKS.put(taskId, this);
    }

    public void feedbackProgress(int progress) { this.progress = progress; }
    public void feedbackFileUrl(String url) { this.fileUrl = url; }

    public void complete() {
        progress = 100;
        outcome = "complete";
    }

    public void fail(String message) {
        outcome = "fail";
        this.message = message;
    }

    public int getProgress() { return progress; }
    public String getFileUrl() { return fileUrl; }
    public String getOutcome() { return outcome; }
    public String getMessage() { return message; }
}
