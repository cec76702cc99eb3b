// Stand-in for the host platform's Toolbar: itemClick(itemKey) acts as the user clicking one of its items.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final Set<ItemClickListener> listeners = new LinkedHashSet<>();

    public void addItemClickListener(ItemClickListener l) { listeners.add(l); }

    /** The user clicks an item of this toolbar: itemClick goes to the registered listeners. */
    public void itemClick(String itemKey) {
        ItemClickEvent e = new ItemClickEvent(this, itemKey);
        for (ItemClickListener l : new ArrayList<>(listeners)) {
            l.itemClick(e);
        }
    }
}
