/*
 * Workflow plugin that, when notified for a borrow application, emails its borrower the access
 * link and records the outcome. The application is loaded by the execution's business key, and
 * without an email address nothing else happens. Otherwise it sends one HTML mail and builds a
 * message-notice record with the borrower as its single recipient row. It sets status 2 on success
 * or 3 on failure on both that record and the first matching borrow management record before
 * saving them.
 */
package kd.eafc.aruse.formplugin.borrow;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.EmailInfo;
import kd.bos.message.service.handler.EmailHandler;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.eafc.common.util.EafcUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @description:  档案借阅邮件
 **/
public class BorrowWFPlugin implements IWorkflowPlugin {
    private static Log logger = LogFactory.getLog(BorrowWFPlugin.class);

    @Override
    public void notify(AgentExecution execution) {
        String pkId = execution.getBusinessKey();
        // The workflow business key is used as the id of the borrow application.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, "eafc_aruse_borrow_apply");
        String borrowEmail = dynamicObject.getString("eafc_borrow_email");
        if(StringUtils.isEmpty(borrowEmail)){
            logger.info("邮箱为空");
            // Returning here writes no notice record and leaves the management records untouched.
            return;
        }
        // The borrow number links the application to its management records; only the first match
        // is ever updated.
        String borrowNo = dynamicObject.getString("eafc_borrow_no");
        // 查询档案借阅管理单
        DynamicObject[] borrowManagerArr =  BusinessDataServiceHelper.load("fpy_borrow_manage", "id,fpy_notice_status", new QFilter("eafc_borrow_no", "=", borrowNo).toArray());

        String userName = dynamicObject.getString("eafc_borrow_user");
        String phone = dynamicObject.getString("eafc_borrow_phone");
        String remake = dynamicObject.getString("eafc_remake");

        EmailInfo emailInfo = new EmailInfo();
        String title = "档案借阅";
        // Same sentence as the mail dialog: borrow number plus a guest URL to this application.
        String content = String.format("您的借阅单号：%s申请已通过，请使用 %s 进行查看。",borrowNo, EafcUtil.getGuestUrl(null, "eafc_aruse_borrow_apply", dynamicObject.getString("id")));
        emailInfo.setTitle(title);
        emailInfo.setContentMimeType("HTML");
        emailInfo.setContent(content);

        // 收件人
        List<String> address= Lists.newArrayList(borrowEmail);
        emailInfo.setReceiver(address);

        // 消息通知表
        DynamicObject msgObj = BusinessDataServiceHelper.newDynamicObject("fpy_message_notice");
        // The notice's creator is the current user of the request context running this step.
        long userId = RequestContext.get().getCurrUserId();
        DynamicObjectCollection entryentitys = msgObj.getDynamicObjectCollection("entryentity");

        // Status 1 is the starting value; it is replaced with 2 or 3 once the send result is
        // known.
        msgObj.set("fpy_notice_title",title);
        msgObj.set("fpy_notice_content",content);
        msgObj.set("fpy_notice_channel","1");
        msgObj.set("fpy_notice_type","4");
        msgObj.set("fpy_related_id",pkId);
        msgObj.set("fpy_apply_no",borrowNo);
        msgObj.set("billstatus","1");
        msgObj.set("creator",userId);
        msgObj.set("createtime",new Date());

        // A single entry row carries the borrower's name, phone, address and remark.
        DynamicObject firstEntry = entryentitys.addNew();
        firstEntry.set("fpy_recipient",userName);
        firstEntry.set("fpy_phone",phone);
        firstEntry.set("fpy_email",borrowEmail);
        firstEntry.set("fpy_remark",remake);


        logger.info(String.format("发送借阅邮件,借阅单号:%s", borrowNo));
        Map<String, Object> result = EmailHandler.sendEmail(emailInfo);
        // Code "0" counts as success; any other code is a failure.
        if("0".equals(result.get("code").toString())){
            logger.error(String.format("发送借阅邮件成功:%s,借阅单号:%s", result.get("description"), borrowNo));
            if(borrowManagerArr.length > 0){
                borrowManagerArr[0].set("fpy_notice_status","2");
            }
            msgObj.set("billstatus","2");
        }else{
            logger.error(String.format("发送借阅邮件失败:%s,借阅单号:%s", result.get("description"), borrowNo));
            if(borrowManagerArr.length > 0){
                borrowManagerArr[0].set("fpy_notice_status","3");
            }
            msgObj.set("billstatus","3");
        }
        // The management record is updated only when one was found, while the notice record is
        // saved on every path that reaches the send.
        if(borrowManagerArr.length > 0) {
            SaveServiceHelper.update(borrowManagerArr[0]);
        }
        SaveServiceHelper.save(new DynamicObject[]{msgObj});
    }
}
