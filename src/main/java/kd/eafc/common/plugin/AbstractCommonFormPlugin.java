package kd.eafc.common.plugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Base of the application's form plug-ins: registers click listeners on the controls a subclass
 * names, and is the F7 listener that subclasses hand to their basedata fields.
 */
public abstract class AbstractCommonFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Keys of the controls whose clicks this plug-in listens to; null or empty for none.
     */
    protected abstract List<String> getListenerCustomKeys();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        List<String> keys = getListenerCustomKeys();
        if (keys != null && !keys.isEmpty()) {
            addClickListeners(keys.toArray(new String[0]));
        }
    }

    /**
     * Does nothing; subclasses filter their F7 lists here.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
    }
}
