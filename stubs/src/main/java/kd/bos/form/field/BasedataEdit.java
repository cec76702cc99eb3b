// Stand-in for the host platform's BasedataEdit: a basedata field; click() opens its selection list (F7).
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.form.FormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    private final Set<BeforeF7SelectListener> f7Listeners = new LinkedHashSet<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener l) { f7Listeners.add(l); }

    /** Tells the before-F7 listeners (called by the view before it opens the selection list). */
    public void fireBeforeF7Select(BeforeF7SelectEvent e) {
        for (BeforeF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(e);
        }
    }

    /** Opens the F7 selection list of the referenced entity, as the host does when the field's button is clicked. */
    @Override
    public void click() {
        ((FormView) view).showF7(this);
    }
}
