package kd.eafc.common.plugin;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * Base of the application's list plug-ins.
 */
public abstract class AbstractCommonListPlugin extends AbstractListPlugin {
}
