// Stand-in for the host platform's UploadEvent: files uploaded to an attachment panel (each url a Map with url and name).
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {
    private final Object[] urls;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    public Object[] getUrls() { return urls; }
}
