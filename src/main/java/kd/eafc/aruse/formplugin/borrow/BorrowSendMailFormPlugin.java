/*
 * Dialog that emails the access links of the chosen borrow applications to one address. The
 * address starts as the oldMailAddress custom parameter and is checked for presence and format. A
 * shared distributed cache then blocks a second send to the same address within 60 seconds. One
 * HTML mail lists each application's number and guest URL; on success the address is written back
 * to the applications when any differed, and the result is shown on the parent view. Either way
 * the dialog returns borrow_callback and closes.
 */
package kd.eafc.aruse.formplugin.borrow;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.EmailInfo;
import kd.bos.message.service.handler.EmailHandler;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.aruse.utils.EmailUtil;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @description:  档案邮箱送阅
 **/
public class BorrowSendMailFormPlugin extends AbstractFormPlugin {
    private static Log logger = LogFactory.getLog(BorrowSendMailFormPlugin.class);
    /**
     * Shared cache keyed by email address; an entry marks a recent send to that address.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button button = this.getControl("btnok");
        button.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Prefills the input with the address the opener supplied.
        Object text = formShowParameter.getCustomParam("oldMailAddress");
        this.getModel().setValue("eafc_borrow_email",text);
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control control = (Control)e.getSource();
        if("btnok".equalsIgnoreCase(control.getKey())){
            String borrowEmail = (String) this.getModel().getValue("eafc_borrow_email");
            if(StringUtils.isEmpty(borrowEmail)){
                this.getView().showErrorNotification("请输入邮箱");
                return;
            }
            // Presence is checked first, so the format check only ever sees a non-empty address.
            if(!EmailUtil.checkEmail(borrowEmail)){
                this.getView().showErrorNotification("请输入正确邮箱");
                return;
            }
            // A cached entry means a mail went to this address within the last 60 seconds.
            String sentAddress = (String) CACHE.get(borrowEmail);
            if(null != sentAddress){
                this.getView().showTipNotification("同一邮箱60秒内只能发送一次。");
                return;
            }
            // Stored before sending with a 60 second lifetime, so the address stays blocked for
            // that window even when the send then fails.
            CACHE.put(borrowEmail,borrowEmail,60);
            //获取借阅单id
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            List<Object> successPkIds = (List<Object>)formShowParameter.getCustomParam("successPkIds");
            QFilter qFilter = new QFilter("id","in",successPkIds);
            DynamicObject[] borrowApplies = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply", "id, billstatus,eafc_borrow_email,eafc_borrow_no", qFilter.toArray());

            // 邮件内容
            String content = StringUtil.join(Arrays.stream(borrowApplies).map(apply -> String.format("您的借阅单号：%s申请已通过，请使用 %s 进行查看。", apply.getString("eafc_borrow_no"),
                    EafcUtil.getGuestUrl(null, "eafc_aruse_borrow_apply", apply.getString("id")))).collect(Collectors.toList()), "<br>");

            // Each application yields one sentence, joined by <br> because the mail is sent as
            // HTML; two selected applications give two lines in one mail.
            EmailInfo emailInfo = new EmailInfo();
            emailInfo.setTitle("档案借阅");
            emailInfo.setContentMimeType("HTML");
            emailInfo.setContent(content);
            // 收件人
            List<String> address= Lists.newArrayList(borrowEmail);
            emailInfo.setReceiver(address);

            // Borrow numbers joined by commas, used only in log lines and notifications, e.g.
            // B001,B002.
            String borrowNo = StringUtil.join(Arrays.stream(borrowApplies).map(apply -> apply.getString("eafc_borrow_no")).collect(Collectors.toList()),",");

            logger.info(String.format("发送借阅邮件,借阅单号:%s", borrowNo));
            Map<String, Object> result = EmailHandler.sendEmail(emailInfo);
            // The handler's result map signals success with code "0"; any other code is treated as
            // a failure and its description is reported.
            if("0".equals(result.get("code").toString())){
                // Messages go to the parent view because this dialog closes right after.
                this.getView().getParentView().showSuccessNotification(String.format("发送借阅邮件成功,借阅单号:%s", borrowNo));
                //当前输入邮箱和单子邮箱不同，更改单子邮箱
                if(Arrays.stream(borrowApplies).anyMatch(apply -> !borrowEmail.equals(apply.getString("eafc_borrow_email")))){
                    // Every selected application is overwritten and saved in one call, including
                    // those that already held this address.
                    Arrays.stream(borrowApplies).forEach(dynamicObject -> {
                        dynamicObject.set("eafc_borrow_email",borrowEmail);
                    });
                    SaveServiceHelper.save(borrowApplies);
                }
            }else{
                logger.error(String.format("发送借阅邮件失败:%s,借阅单号:%s", result.get("description"), borrowNo));
                this.getView().getParentView().showErrorNotification(String.format("发送借阅邮件失败:%s,借阅单号:%s", result.get("description"), borrowNo));
            }
            //return back parent
            this.getView().returnDataToParent("borrow_callback");
            this.getView().close();
        }
    }
}
