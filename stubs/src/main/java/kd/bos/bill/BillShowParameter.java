// Stand-in for the host platform's BillShowParameter: opens a bill form, with the pk of a stored bill.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() { return pkId; }

    public void setPkId(Object pkId) { this.pkId = pkId; }
}
