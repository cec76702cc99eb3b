// Stand-in for the host platform's TextEdit: a text field; clickButton() acts as the user clicking its button.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {
    private final Set<ClickListener> buttonListeners = new LinkedHashSet<>();

    public void addButtonClickListener(ClickListener l) { buttonListeners.add(l); }

    /** The user clicks the field's button: click(EventObject) with this field as source. */
    public void clickButton() {
        EventObject e = new EventObject(this);
        for (ClickListener l : new ArrayList<>(buttonListeners)) {
            l.click(e);
        }
    }
}
