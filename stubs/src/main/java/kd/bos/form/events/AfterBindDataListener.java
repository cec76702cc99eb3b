// Stand-in for the host platform's AfterBindDataListener: told after a control has bound its data.
package kd.bos.form.events;

public interface AfterBindDataListener {
    void afterBindData(AfterBindDataEvent e);
}
