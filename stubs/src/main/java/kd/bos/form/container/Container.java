// Stand-in for the host platform's Container: a panel of controls.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
}
