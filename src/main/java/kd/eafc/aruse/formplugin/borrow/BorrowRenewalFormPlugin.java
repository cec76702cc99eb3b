/*
 * Renewal dialog that moves the due date of the borrow applications passed in by its opener. The
 * OK button checks that a new due date was entered and writes it to every selected application. It
 * resets an application's status to approved when more than three days remain, then returns
 * borrow_callback to the parent and closes.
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
import kd.bos.form.field.DateEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.aruse.common.enuz.BorrowStatusEnum;
import kd.eafc.common.util.DateUtils;

/**
 * @description:  档案续借
 **/
public class BorrowRenewalFormPlugin extends AbstractFormPlugin {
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
            // A missing date stops the renewal with an error and leaves the records unchanged.
            Date time = (Date) this.getModel().getValue("eafc_end_time");
            if(time == null){
                this.getView().showErrorNotification("请输入续期到期日");
                return;
            }
            //获取借阅单id
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // The opener supplies the chosen application ids in the successPkIds custom parameter.
            List<Object> successPkIds = (List<Object>)formShowParameter.getCustomParam("successPkIds");
            QFilter qFilter = new QFilter("id","in",successPkIds);
            DynamicObject[] borrowApplies = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply", "id, billstatus,eafc_end_time", qFilter.toArray());
            //更改所有借阅单到期时间
            SaveServiceHelper.save(Arrays.stream(borrowApplies).map(dynamicObject -> {
                // 设置到期时间，剩余超过3天时设置单据状态
                dynamicObject.set("eafc_end_time", time);
                long endDate = time.getTime();
                long now = System.currentTimeMillis();
                // Three days is 259,200,000 ms. A due date five days ahead leaves about
                // 432,000,000 ms and sets the status to approved; one two days ahead leaves the
                // status as it was.
                if(endDate-now > 3*24*60*60*1000){
                    dynamicObject.set("billstatus", BorrowStatusEnum.APPROVED.getStatus());
                }
                return dynamicObject;
            }).collect(Collectors.toList()).toArray(new DynamicObject[0]));
            //return back parent
            this.getView().returnDataToParent("borrow_callback");
            this.getView().close();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Adding zero days defaults the due date to the current moment, and the date picker
        // refuses anything earlier than now.
        this.getModel().setValue("eafc_end_time",DateUtils.addDays(new Date(),0));
        DateEdit headFieldEdit = (DateEdit) this.getView().getControl("eafc_end_time");
        headFieldEdit.setMinDate(new Date());
    }
}
