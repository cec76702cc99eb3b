/*
 * Dialog that terminates the borrow applications chosen by its opener. The OK button requires a
 * reason of at most 50 characters and marks each selected application terminated, with that reason
 * and the current time as return date. It then makes the same status and date change on management
 * records loaded with the same id filter, returns borrow_callback to the parent and closes.
 */
package kd.eafc.aruse.formplugin.borrow;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.aruse.common.enuz.BorrowStatusEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * @description:  终止借阅
 **/
public class StopBorrowFormPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button button = this.getControl("btnok");
        button.addClickListener(this);
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control control = (Control)e.getSource();
        if("btnok".equalsIgnoreCase(control.getKey())){
            String reason = (String) this.getModel().getValue("eafc_reason_desc");
            if(StringUtils.isEmpty(reason)){
                this.getView().showErrorNotification("请输入原因说明");
                return;
            }
            // length counts characters, so a reason of 50 Chinese characters passes and one of 51
            // is rejected.
            if(reason.length()>50){
                this.getView().showErrorNotification("原因说明不得超过50字数");
                return;
            }
            //获取借阅单id
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // Ids come from the successPkIds custom parameter set by the opener; the same filter
            // is reused for the management records below.
            List<Object> successPkIds = (List<Object>)formShowParameter.getCustomParam("successPkIds");
            QFilter qFilter = new QFilter("id","in",successPkIds);
            DynamicObject[] borrowApplies = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply", "id, billstatus,eafc_stop_reason,eafc_return_date", qFilter.toArray());

            //更改所有借阅单状态为终止
            SaveServiceHelper.save(Arrays.stream(borrowApplies).map(dynamicObject -> {
                // 设置单据状态
                dynamicObject.set("billstatus", BorrowStatusEnum.TERMINATED.getStatus());
                dynamicObject.set("eafc_stop_reason", reason);
                // Each record gets its own new Date, so return dates within one batch can differ
                // by milliseconds.
                dynamicObject.set("eafc_return_date",new Date());
                return dynamicObject;
            }).collect(Collectors.toList()).toArray(new DynamicObject[0]));

            //加载借阅管理记录并置为终止
            DynamicObject[] borrowManageApplies = BusinessDataServiceHelper.load("fpy_borrow_manage", "id, billstatus,eafc_return_date", qFilter.toArray());

            // This pass terminates the loan records (fpy_borrow_manage) among the selected ids and
            // sets their return date.
            SaveServiceHelper.save(Arrays.stream(borrowManageApplies).map(dynamicObject -> {
                // 设置单据状态
                dynamicObject.set("billstatus", BorrowStatusEnum.TERMINATED.getStatus());
                // Management records get the termination status and time but no reason.
                dynamicObject.set("eafc_return_date",new Date());
                return dynamicObject;
            }).collect(Collectors.toList()).toArray(new DynamicObject[0]));
            //return back parent
            this.getView().returnDataToParent("borrow_callback");
            // Reached only after both saves have run.
            this.getView().close();
        }
    }
}
