// Stand-in for the host platform's ListShowParameter: opens the list ("bos_list", F7 "bos_listf7") of an entity.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean lookUp;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() { return billFormId; }

    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }

    public boolean isLookUp() { return lookUp; }

    public void setLookUp(boolean lookUp) { this.lookUp = lookUp; }

    public ListFilterParameter getListFilterParameter() { return listFilterParameter; }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) { this.listFilterParameter = listFilterParameter; }
}
