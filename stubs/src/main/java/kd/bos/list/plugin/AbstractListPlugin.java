// Stand-in for the host platform's AbstractListPlugin: base of list plug-ins (form plug-in callbacks plus the filter panel).
package kd.bos.list.plugin;

import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractListPlugin extends AbstractFormPlugin {
    public void filterContainerInit(FilterContainerInitArgs args) {
    }
}
