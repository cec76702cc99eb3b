// Stand-in for the host platform's export progress callback.
package kd.bos.mvc.export;

public interface ExportProgress {
    void feedbackProgress(int progress);

    void feedbackFileUrl(String url);

    void complete();

    void fail(String message);
}
