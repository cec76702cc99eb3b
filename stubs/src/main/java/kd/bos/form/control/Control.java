// Stand-in for the host platform's Control: a keyed element of a form view; click() acts as the user clicking it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    private final Set<ClickListener> clickListeners = new LinkedHashSet<>();

    public String getKey() { return key; }

    public void setKey(String key) { this.key = key; }

    public IFormView getView() { return view; }

    public void setView(IFormView view) { this.view = view; }

    public void addClickListener(ClickListener l) { clickListeners.add(l); }

    /** The user clicks the control: click(EventObject) goes to the registered listeners. */
    public void click() {
        EventObject e = new EventObject(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(e);
        }
    }
}
