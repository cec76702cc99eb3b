// Stand-in for the host platform's ClickListener: told when a control (button, text edit button) is clicked.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void click(EventObject evt) {
    }
}
