// Stand-in for the host platform's AfterBindDataEvent: a control (the bill list) has bound its data.
package kd.bos.form.events;

import java.util.EventObject;

public class AfterBindDataEvent extends EventObject {
    public AfterBindDataEvent(Object source) { super(source); }
}
