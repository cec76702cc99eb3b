/*
 * A scheduled job that moves borrow records in eafc_aruse_borrow_apply and fpy_borrow_manage
 * through four passes in a fixed order. Overdue approved or due records are closed, and approved
 * records within 72 hours of their end are marked due. Due borrow applications get a message and,
 * on their last day, an email, and overdue records get their day count refreshed. The order
 * matters: the first pass removes past-end records before the second looks only at future end
 * times, and the second marks records due before the third reads them, so one record can move and
 * be notified in a single run.
 */
package kd.eafc.aruse.task;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.EmailInfo;
import kd.bos.message.service.handler.EmailHandler;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.eafc.aruse.common.enuz.BorrowStatusEnum;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;

import org.apache.commons.lang3.StringUtils;

public class ExpireAutoReturnTask extends AbstractTask {
    private static Log logger = LogFactory.getLog(ExpireAutoReturnTask.class);
    /**
     * A day-level pattern, so comparing two formatted dates as strings tests whether they fall on
     * the same day.
     */
    private static final String FORMAT="yyyy-MM-dd";
    
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //逾期
        QFilter qFilter = new QFilter("eafc_end_time","<",new Date())
                .and(new QFilter("billstatus","=",BorrowStatusEnum.APPROVED.getStatus())
                        .or("billstatus","=",BorrowStatusEnum.DUE.getStatus()));
        // The exists checks cover eafc_aruse_borrow_apply and fpy_borrow_manage, so each is updated
        // even when only the other has matching records, in all three blocks.
        boolean exists = ORM.create().exists("eafc_aruse_borrow_apply", qFilter.toArray()) || ORM.create().exists("fpy_borrow_manage", qFilter.toArray());
        if(exists){            
            // Loads records whose end time has passed while APPROVED or DUE. Borrow type "1" is
            // closed as RETURNED, and any other value, null included, becomes OVERDUE.
            DynamicObject[] borrowApplies = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply", "id, billstatus,eafc_end_time,eafc_borrow_type", qFilter.toArray());
            for(DynamicObject apply:borrowApplies){
                String borrowType = apply.getString("eafc_borrow_type");
                if ("1".equals(borrowType)){
                    //如果是电子稿,状态为 逾期自动归还 
                    apply.set("billstatus",BorrowStatusEnum.RETURNED.getStatus());
                }else{
                    apply.set("billstatus",BorrowStatusEnum.OVERDUE.getStatus());
                }
            }
            // Saved as one batch after every record is changed; the array is empty when only the
            // other entity matched.
            SaveServiceHelper.save(borrowApplies);

            //借阅管理
            DynamicObject[] borrowManageApplies = BusinessDataServiceHelper.load("fpy_borrow_manage","id, billstatus,eafc_end_time,eafc_borrow_type",qFilter.toArray());
            for(DynamicObject apply:borrowManageApplies){
                String borrowType = apply.getString("eafc_borrow_type");
                if ("1".equals(borrowType)){
                    //如果是电子稿,状态为 逾期自动归还 
                    apply.set("billstatus",BorrowStatusEnum.RETURNED.getStatus());
                }else{
                    apply.set("billstatus",BorrowStatusEnum.OVERDUE.getStatus());
                }
            }
            SaveServiceHelper.save(borrowManageApplies);
        }
        //即将到期
        QFilter qFilter1 = new QFilter("billstatus","=",BorrowStatusEnum.APPROVED.getStatus()).and("eafc_end_time",">",new Date());
        // Only APPROVED records with a future end time are checked, so records already handled by
        // the first pass are not picked up again.
        boolean exists1 = ORM.create().exists("eafc_aruse_borrow_apply", qFilter1.toArray()) || ORM.create().exists("fpy_borrow_manage", qFilter1.toArray());
        if(exists1){
            DynamicObject[] borrowApplies = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply","id,billstatus,eafc_end_time",qFilter1.toArray());
            for(DynamicObject apply:borrowApplies){
                // The end time is non-null here because the filter required it to be after now.
                long endDate = apply.getDate("eafc_end_time").getTime();
                long now = System.currentTimeMillis();
                //如果距离到期时间小于等于72小时则更改状态为即将到期
                if(endDate - now <= 259200000L){
                    apply.set("billstatus",BorrowStatusEnum.DUE.getStatus());
                }
            }
            // Unchanged records are saved too, since the whole loaded array is passed.
            SaveServiceHelper.save(borrowApplies);

            //管理借阅
            DynamicObject[] borrowManageApplies = BusinessDataServiceHelper.load("fpy_borrow_manage","id,billstatus,eafc_end_time",qFilter1.toArray());
            for(DynamicObject apply:borrowManageApplies){
                long endDate = apply.getDate("eafc_end_time").getTime();
                long now = System.currentTimeMillis();
                //如果距离到期时间小于等于72小时则更改状态为即将到期
                if(endDate - now <= 259200000L){
                    apply.set("billstatus",BorrowStatusEnum.DUE.getStatus());
                }
            }
            SaveServiceHelper.save(borrowManageApplies);
        }
        //即将到期发消息和邮件
        QFilter mailFilter = new QFilter("billstatus", "=", BorrowStatusEnum.DUE.getStatus()).and("eafc_end_time",">", new Date());
        // Only borrow applications are notified; DUE records of fpy_borrow_manage get no message
        // or email.
        boolean mailExists = ORM.create().exists("eafc_aruse_borrow_apply", mailFilter.toArray());
        if(mailExists){
            DynamicObject[] borrowApplies = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply", "id, billstatus,eafc_end_time,eafc_borrow_email,eafc_start_time,eafc_borrow_no,eafc_borrow_address,creator", mailFilter.toArray());
            for(DynamicObject apply:borrowApplies){
                // The creator's primary key is cast to Long, so it must be stored as a Long.
                Long receiver = (Long)apply.getDynamicObject("creator").getPkValue();
                String borrowNo = apply.getString("eafc_borrow_no");
                Date endTime = apply.getDate("eafc_end_time");
                // A creator id of zero gets no message. The message repeats on every run while the
                // record stays DUE with a future end time.
                if(receiver!=0){
                    sendNotifyMsg(Arrays.asList(receiver),borrowNo,endTime);
                }
                //发送邮件信息
                String mailAddress = apply.getString("eafc_borrow_email");
                Date endDate = apply.getDate("eafc_end_time");
                String today = DateUtils.format(new Date(), FORMAT);
                //如果邮件地址不为空并且到期时间为当天的话则提交一封提醒邮件
                if(org.apache.commons.lang3.StringUtils.isNotEmpty(mailAddress) && today.equalsIgnoreCase(DateUtils.format(endDate, FORMAT))){
                	String startDate = DateUtils.format(apply.getDate("eafc_start_time"), FORMAT);
                	EmailInfo emailInfo = new EmailInfo();
                    emailInfo.setTitle("档案借阅");
                    emailInfo.setContentMimeType("HTML");
                    // The link comes from EafcUtil.getGuestUrl with the record's address, the form
                    // id and the record id, and sits beside the start date.
                    emailInfo.setContent(String.format("您于%s在档案系统中提交的借阅单%s即将到期，请及时关注到期时间。",startDate,EafcUtil.getGuestUrl(apply.getString("eafc_borrow_address"), "eafc_aruse_borrow_apply", apply.getString("id"))));
                    emailInfo.setReceiver(Lists.newArrayList(mailAddress));
                    Map<String, Object> result = EmailHandler.sendEmail(emailInfo);
                    // A code of "0" counts as sent. Either way the outcome is only logged, so a
                    // failed email is not resent in this run.
                    if("0".equals(result.get("code").toString())){
                        logger.info(String.format("发送借阅邮件成功:%s,借阅单号:%s",result.get("description"),borrowNo));
                    }else {
                        logger.info(String.format("发送借阅邮件失败:%s,借阅单号:%s",result.get("description"),borrowNo));
                    }
                }
            }
        }
        //借阅逾期时间
        QFilter qFilter2 = new QFilter("billstatus", "=", BorrowStatusEnum.OVERDUE.getStatus());
        // Selects every OVERDUE record regardless of end time, so the day count is refreshed on
        // each run, including records marked overdue by the first pass.
        boolean exists2 = ORM.create().exists("eafc_aruse_borrow_apply", qFilter2.toArray()) || ORM.create().exists("fpy_borrow_manage", qFilter2.toArray());
        if(exists2){
            DynamicObject[] borrowApplies = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply","id,billstatus,eafc_end_time,eafc_slippage",qFilter2.toArray());
            for(DynamicObject apply:borrowApplies){
                Date borrowEndDate = apply.getDate("eafc_end_time");
                //计算逾期天数
                long l = System.currentTimeMillis() - borrowEndDate.getTime();
                // Integer division truncates before Math.round sees the value, so a record 2.9
                // days past its end gives 2.
                int day=Math.round(l/(24*60*60*1000));
                apply.set("eafc_slippage",day);
            }
            SaveServiceHelper.save(borrowApplies);

            //管理借阅
            DynamicObject[] borrowManageApplies = BusinessDataServiceHelper.load("fpy_borrow_manage","id,billstatus,eafc_end_time,eafc_slippage",qFilter2.toArray());
            for(DynamicObject apply:borrowManageApplies){
                Date borrowEndDate = apply.getDate("eafc_end_time");
                //计算逾期天数
                long l = System.currentTimeMillis() - borrowEndDate.getTime();
                int day=Math.round(l/(24*60*60*1000));
                apply.set("eafc_slippage",day);
            }
            SaveServiceHelper.save(borrowManageApplies);
        }
    }

    /**
     * 发送消息
     * @param receivers
     */
    private void sendNotifyMsg(List<Long> receivers,String billNo, Date endTime) {
        // A null or empty receiver list sends nothing.
        if (receivers == null || receivers.isEmpty())
            return;
        MessageInfo message = new MessageInfo();
        message.setType("message");// 设置消息类型
        // The title puts the bill number between two fixed strings; the content below carries the
        // bill number and the end time to the second.
        message.setTitle("\u501f\u9605\u5355\u53f7".concat(billNo).concat("\u5373\u5c06\u5230\u671f"));// 设置消息标题
        message.setUserIds(receivers);// 设置消息接收人
        message.setSenderName("\u7535\u5b50\u6863\u6848\u4e91\u6d88\u606f");// 设置消息发送人
        message.setTag("\u91cd\u8981,\u5fc5\u8bfb");// 设置消息标签
        message.setContent("\u60a8\u6709\u501f\u9605\u5355".concat(billNo)
        		.concat("\u5373\u5c06\u5728")
        		.concat(DateUtils.format(endTime,"yyyy-MM-dd HH:mm:ss").concat("\u5230\u671f\uff0c\u8bf7\u53ca\u65f6\u5173\u6ce8\u501f\u9605\u5355\u7684\u72b6\u6001\u548c\u5230\u671f\u65f6\u95f4")));// 设置消息内容

        Long msgId = MessageCenterServiceHelper.sendMessage(message);// 发送消息
       
    }
}
