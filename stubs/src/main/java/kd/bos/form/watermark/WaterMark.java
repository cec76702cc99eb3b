// Stand-in for the host platform's WaterMark: the watermark setting, serialised to JSON for the download task.
package kd.bos.form.watermark;

public class WaterMark {
    private String text;

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }
}
