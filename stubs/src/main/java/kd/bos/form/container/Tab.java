// Stand-in for the host platform's Tab: tab pages; selecting a page tells the tab-select listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final Set<TabSelectListener> listeners = new LinkedHashSet<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener l) { listeners.add(l); }

    public String getCurrentTab() { return currentTab; }

    /** Activates a page; a page that is not already current is selected as by the user. */
    public void activeTab(String tabKey) {
        if (!tabKey.equals(currentTab)) {
            selectTab(tabKey);
        }
    }

    /** The user selects a page: tabSelected goes to the listeners. */
    public void selectTab(String tabKey) {
        currentTab = tabKey;
        TabSelectEvent e = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : new ArrayList<>(listeners)) {
            l.tabSelected(e);
        }
    }
}
