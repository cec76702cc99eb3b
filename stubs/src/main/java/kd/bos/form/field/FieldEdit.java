// Stand-in for the host platform's FieldEdit: the control of a field, with its must-input flag.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private boolean mustInput;

    public boolean isMustInput() { return mustInput; }

    public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }
}
