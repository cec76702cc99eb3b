// Stand-in for the host platform's IFormPlugin: marker of form and list plug-ins (target of a CloseCallBack).
package kd.bos.form.plugin;

public interface IFormPlugin {
}
