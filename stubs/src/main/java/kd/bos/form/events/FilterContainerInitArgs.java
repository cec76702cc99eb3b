// Stand-in for the host platform's FilterContainerInitArgs: the list's filter panel is being set up.
package kd.bos.form.events;

public class FilterContainerInitArgs {
}
