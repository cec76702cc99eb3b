// Stand-in for the host platform's BeforeClosedEvent: a view is about to close; may be cancelled.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {
    private boolean checkDataChange = true;
    private boolean cancel;

    public BeforeClosedEvent(Object source) { super(source); }

    public boolean isCheckDataChange() { return checkDataChange; }

    public void setCheckDataChange(boolean checkDataChange) { this.checkDataChange = checkDataChange; }

    public boolean isCancel() { return cancel; }

    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
