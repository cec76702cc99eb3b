/*
 * Copies the address the opener passes as custom parameter eafc_address into the eafc_hyperlink
 * field when the form's new data is created.
 */
package kd.eafc.aruse.formplugin.borrow;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 *description: 借阅地址查看页面
 */
public class BorrowAddressFormPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        String borrowAddress = (String) this.getView().getFormShowParameter().getCustomParam("eafc_address");
        this.getModel().setValue("eafc_hyperlink", borrowAddress);
    }
}
