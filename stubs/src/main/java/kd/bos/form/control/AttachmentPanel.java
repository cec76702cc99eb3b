// Stand-in for the host platform's AttachmentPanel: upload(...) acts as the user uploading files.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final Set<UploadListener> listeners = new LinkedHashSet<>();

    public void addUploadListener(UploadListener l) { listeners.add(l); }

    /** The user uploads files (each a Map with "url" and "name"): upload, then afterUpload, go to the listeners. */
    public void upload(Object... urls) {
        UploadEvent e = new UploadEvent(this, urls);
        List<UploadListener> ls = new ArrayList<>(listeners);
        ls.forEach(l -> l.upload(e));
        ls.forEach(l -> l.afterUpload(e));
    }
}
