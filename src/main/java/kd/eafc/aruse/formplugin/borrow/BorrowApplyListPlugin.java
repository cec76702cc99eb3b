/*
 * Handles operations on the borrow-application list. After each operation succeeds,
 * afterDoOperation picks a handler by operation key. The handler reloads the selected bills,
 * checks each bill's billstatus against BorrowStatusEnum, and then either shows an error and
 * stops, opens a modal form, deletes the bills, or saves new statuses. The stop, mail and renewal
 * forms are opened with the borrow_callback action id, so closedCallBack refreshes the list when
 * they close. beforeBindData registers the after-bind listener that hides the borrowAddress row
 * operation. afterCreateNewData and beforeClosed work with the tab form that hosts this list.
 */
package kd.eafc.aruse.formplugin.borrow;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.aruse.common.enuz.BorrowStatusEnum;
import kd.eafc.common.plugin.AbstractCommonListPlugin;
import kd.eafc.common.util.EafcUtil;

import org.apache.commons.lang3.StringUtils;

/**
 *description: 借阅申请列表
 */
public class BorrowApplyListPlugin extends AbstractCommonListPlugin implements AfterBindDataListener {
    private static Log logger = LogFactory.getLog(BorrowApplyListPlugin.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Registering before binding means afterBindData runs once the list control holds its
        // rows, so row operations can be hidden there.
        BillList billlistap = getControl("billlistap");
        billlistap.addAfterBindDataListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // A failed operation returns here, so no follow-up form, delete or save happens. Only an
        // absent or successful result reaches a handler.
        if(args.getOperationResult() != null && !args.getOperationResult().isSuccess()) {
            return;
        }
        // Keys not listed fall to default and do nothing.
        switch (operateKey){
            //发送邮件
            case "sendmail":
                sendmail(args);
                break;
            //终止借阅
            case "stopborrow":
                stopBorrow(args);
                break;
            //续期
            case "renewal":
                renewal(args);
                break;
            //删除未提交
            case "delete_uncommitted":
                deleteUncommitted(args);
                break;
            //查看借阅地址
            case "borrowaddress":
                borrowAddress(args);
                break;
            //确认归还
            case "confirmreturn":
                confirmreturn(args);
                break;
            default:
                break;
        }
    }

    /**
     * 终止借阅
     *
     * @param args 事件参数
     */
    private void stopBorrow(AfterDoOperationEventArgs args) {
        //已选中的借阅申请单据id
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        // Only ids that passed the operation are reloaded, with just id and billstatus, so the
        // check uses stored status rather than list data.
        QFilter qFilter = new QFilter("id", "in",successPkIds);
        DynamicObject[] borrowApplies = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply", "id, billstatus", qFilter.toArray());
        // Statuses that block termination are unsubmitted, returned and terminated. One blocked
        // bill stops the whole batch: three selected bills with one already returned open no form.
        ArrayList<Object> fbillstatus = Lists.newArrayList( BorrowStatusEnum.UNSUBMIT.getStatus(),BorrowStatusEnum.RETURNED.getStatus()
                ,BorrowStatusEnum.TERMINATED.getStatus());
        for (DynamicObject dynamicObject : borrowApplies) {
            if(fbillstatus.contains(dynamicObject.getString("billstatus"))){
                getView().showErrorNotification("该借阅单存在（待提交/已归还/已终止）单据，无法执行终止借阅");
                return;
            }
        }
        FormShowParameter billShowParameter = new FormShowParameter();
        // 表单标识
        billShowParameter.setFormId("eafc_aruse_stop_borrow");
        // 打开模式
        OpenStyle openStyle = billShowParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);

        // 设置新建状态，关闭窗口时会提示用户是否保存单据
        billShowParameter.setStatus(OperationStatus.ADDNEW);
        // The termination form receives every selected id under successPkIds, not only the first.
        billShowParameter.setCustomParam("successPkIds",successPkIds);
        // 回调
        billShowParameter.setCloseCallBack(new CloseCallBack(this, "borrow_callback"));
        // Closing the form fires closedCallBack with borrow_callback, which refreshes this list.
        this.getView().showForm(billShowParameter);
    }

    /**
     * 发送邮件
     *
     * @param args 事件参数
     */
    private void sendmail(AfterDoOperationEventArgs args) {
        //已选中的借阅申请单据id
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        QFilter qFilter = new QFilter("id", "in",successPkIds);
        DynamicObject[] borrowApplies = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply", "id, eafc_borrow_no, billstatus, eafc_borrow_email", qFilter.toArray());
        // A set collects distinct addresses, so duplicates of the same address count once.
        HashSet<String> emails = new HashSet<>();
        for (DynamicObject dynamicObject : borrowApplies) {
            // The status check runs before the address is added, so the first bill that is not
            // APPROVED ends the loop with an error.
            if(!BorrowStatusEnum.APPROVED.getStatus().equals(dynamicObject.getString("billstatus"))){
                getView().showErrorNotification("只有借阅中的借阅单才可以发邮件，请重新选择");
                return;
            }
            emails.add(dynamicObject.getString("eafc_borrow_email"));
            // Two bills with the same address keep the set at one entry and pass. A third bill
            // with a different address makes two entries and stops the batch.
            if(emails.size()>1){
                getView().showErrorNotification("批量借阅单邮件地址不一致，请重新选择");
                return;
            }
        }
        FormShowParameter billShowParameter = new FormShowParameter();
        // 表单标识
        billShowParameter.setFormId("eafc_aruse_send_email");
        // 打开模式
        OpenStyle openStyle = billShowParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);

        // 设置新建状态，关闭窗口时会提示用户是否保存单据
        billShowParameter.setStatus(OperationStatus.ADDNEW);
        billShowParameter.setCustomParam("successPkIds",successPkIds);
        // All loaded addresses are equal after the check, so the first bill's address stands for
        // the whole batch as oldMailAddress.
        billShowParameter.setCustomParam("oldMailAddress",borrowApplies[0].get("eafc_borrow_email"));
        // 回调
        billShowParameter.setCloseCallBack(new CloseCallBack(this, "borrow_callback"));
        this.getView().showForm(billShowParameter);
        // This refresh runs as soon as the modal opens, not when it closes. Closing the modal
        // refreshes again through borrow_callback.
        this.getView().invokeOperation("refresh");
    }

    /**
     * 删除未提交数据
     *
     * @param args 事件参数
     */
    private void deleteUncommitted(AfterDoOperationEventArgs args) {
        //已选中的借阅申请单据id
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        QFilter qFilter = new QFilter("id", "in",successPkIds);
        DynamicObject[] borrowApplies = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply", "id, eafc_borrow_no, billstatus, eafc_borrow_email", qFilter.toArray());
        // Deletion happens only if every selected bill is UNSUBMIT. Any other status aborts before
        // anything is removed.
        for (DynamicObject dynamicObject : borrowApplies) {
            if(!BorrowStatusEnum.UNSUBMIT.getStatus().equals(dynamicObject.getString("billstatus"))){
                getView().showErrorNotification("只有待提交的借阅单才能删除，请重新选择");
                return;
            }
        }
        // The delete uses the same id filter as the load, so exactly the bills that were checked
        // are removed.
        DeleteServiceHelper.delete("eafc_aruse_borrow_apply",new QFilter[]{qFilter});
        // The refresh drops the deleted rows from the list.
        this.getView().invokeOperation("refresh");
    }

    /**
     * 查看借阅地址
     *
     * @param args 事件参数
     */
    private void borrowAddress(AfterDoOperationEventArgs args) {
        //已选中的借阅申请单据id
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        // Exactly one bill is required because the address is built from a single id. A null list
        // or several ids only shows a tip.
        if(successPkIds==null || successPkIds.size()!=1){
            this.getView().showTipNotification("请选择一条数据查看");
            return;
        }
        QFilter qFilter = new QFilter("id", "in",successPkIds);
        DynamicObject[] borrowApplies = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply", "id, eafc_borrow_no, billstatus, eafc_borrow_email", qFilter.toArray());
        for (DynamicObject dynamicObject : borrowApplies) {
            // APPROVED and DUE bills pass. An OVERDUE, RETURNED or UNSUBMIT bill is refused.
            if(!(BorrowStatusEnum.APPROVED.getStatus().equals(dynamicObject.getString("billstatus"))
                    ||BorrowStatusEnum.DUE.getStatus().equals(dynamicObject.getString("billstatus")) )){
                getView().showErrorNotification("只有审批通过的借阅单才能查看借阅地址，请重新选择");
                return;
            }
        }
        // The guest URL is built from the bill entity and the single id as a string, then handed
        // to the address form as eafc_address.
        String content = EafcUtil.getGuestUrl(null,"eafc_aruse_borrow_apply",successPkIds.get(0)+"");
        FormShowParameter billShowParameter = new FormShowParameter();
        // 表单标识
        billShowParameter.setFormId("eafc_borrow_address");
        // 打开模式
        OpenStyle openStyle = billShowParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);

        // 设置查看状态
        billShowParameter.setStatus(OperationStatus.VIEW);
        billShowParameter.setCustomParam("eafc_address",content);
        this.getView().showForm(billShowParameter);

    }

    /**
     * Returns a new empty list whatever fileIds holds.
     */
    private List<String> getFileAndRelationFile(List<Long> fileIds) {
        return new ArrayList<>(0);
    }

    /**
     * 续期
     *
     * @param args 事件参数
     */
    private void renewal(AfterDoOperationEventArgs args) {
        //已选中的借阅申请单据id
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        // Renewal works on a single bill, because only one id is passed on to the new form.
        if(successPkIds.size()!=1){
            getView().showErrorNotification("请选中一条数据");
            return;
        }
        QFilter qFilter = new QFilter("id", "in",successPkIds);
        DynamicObject[] borrowApplies = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply", "id, eafc_borrow_no, billstatus, eafc_borrow_email", qFilter.toArray());
        for (DynamicObject dynamicObject : borrowApplies) {
            // Only DUE or OVERDUE bills may be renewed. An APPROVED bill that is not yet due is
            // refused.
            if(!(BorrowStatusEnum.DUE.getStatus().equals(dynamicObject.getString("billstatus"))
                    || BorrowStatusEnum.OVERDUE.getStatus().equals(dynamicObject.getString("billstatus")))){
                getView().showErrorNotification("只有即将到期或已逾期的借阅单才能续期，请重新选择");
                return;
            }
        }
        // Opens a new borrow application in add mode, with the original bill's id passed as
        // successPkId.
        FormShowParameter billShowParameter = new FormShowParameter();
        // 表单标识
        billShowParameter.setFormId("eafc_aruse_borrow_apply");
        // 打开模式
        OpenStyle openStyle = billShowParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);

        // 设置新建状态，关闭窗口时会提示用户是否保存单据
        billShowParameter.setStatus(OperationStatus.ADDNEW);
        billShowParameter.setCustomParam("successPkId",successPkIds.get(0));
        // 回调
        billShowParameter.setCloseCallBack(new CloseCallBack(this, "borrow_callback"));
        this.getView().showForm(billShowParameter);
        // Refreshes right after opening. The close callback refreshes again once the renewal form
        // closes.
        this.getView().invokeOperation("refresh");
    }

    /**
     * 确认归还
     *
     * @param args 事件参数
     */
    private void confirmreturn(AfterDoOperationEventArgs args) {
        //已选中的借阅申请单据id
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        QFilter qFilter = new QFilter("id", "in",successPkIds);
        DynamicObject[] borrowApplies = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply", "id, eafc_borrow_no, billstatus, eafc_borrow_email", qFilter.toArray());
        for (DynamicObject dynamicObject : borrowApplies) {
            // Only OVERDUE bills can be confirmed as returned. One bill in any other status
            // cancels the whole batch before any save.
            if(!BorrowStatusEnum.OVERDUE.getStatus().equals(dynamicObject.getString("billstatus"))){
                getView().showErrorNotification("只有已逾期的借阅单才能归还，请重新选择");
                return;
            }
        }

        // Each loaded bill is set to RETURNED with the current time as its return date, and all
        // bills are saved in a single call.
        SaveServiceHelper.save(Arrays.stream(borrowApplies).map(dynamicObject -> {
            dynamicObject.set("billstatus",BorrowStatusEnum.RETURNED.getStatus());
            dynamicObject.set("eafc_return_date",new Date());
            return dynamicObject;
        }).collect(Collectors.toList()).toArray(new DynamicObject[0]));
        // The refresh shows the new statuses. On the tab form, returned bills fall outside every
        // tab filter.
        this.getView().invokeOperation("refresh");
    }

    @Override
    public void afterBindData(AfterBindDataEvent afterBindDataEvent) {
        Control source = (Control) afterBindDataEvent.getSource();
        String key = source.getKey();
        // The event fires for each bound control, and only the main bill list is handled.
        if("billlistap".equals(key)){
            BillList billlistap = getControl("billlistap");
            DynamicObjectCollection queryColl = billlistap.getListModel().getQueryResult().getCollection();
            // Each row's index in the query result is passed as the row index of the operation
            // column.
            for (int i = 0; i < queryColl.size(); i++) {
                DynamicObject dynamicObject = queryColl.get(i);
                String billstatus = dynamicObject.getString("billstatus");
                // Every row whose status is not APPROVED, including DUE, has its borrowAddress
                // item hidden.
                if(!BorrowStatusEnum.APPROVED.getStatus().equals(billstatus)){
                    ArrayList<String> elements = Lists.newArrayList("borrowAddress");
                    billlistap.hideOperateItems("eafc_listoperationcolumnap", i, elements);
                }
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        //操作对象，获取操作名称
        FormOperate formOperate = (FormOperate) args.getSource();
        formOperate.getOperateKey();
        args.getListSelectedData();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Matched case-insensitively. The stop, mail and renewal forms all use borrow_callback, so
        // closing any of them refreshes the list; other closes change nothing here.
        if ("borrow_callback".equalsIgnoreCase(e.getActionId())) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //设置不同状态下面的按钮控件的显示隐藏
        String status = (String) this.getView().getFormShowParameter().getCustomParam("billstatus");
        if(StringUtils.isEmpty(status)){
            return;
        }
        // Unsubmitted hides eafc_baritemap6 and tblcheck. Pending approval hides tblnew and
        // eafc_tblsubmit. Approved hides all four. Any other status changes nothing.
        if(status.equals(BorrowStatusEnum.UNSUBMIT.getStatus())){
            this.getView().setVisible(false,new String[]{"eafc_baritemap6","tblcheck"});
        }else if(status.equals(BorrowStatusEnum.PENDING_APPROVAL.getStatus())){
            this.getView().setVisible(false,new String[]{"tblnew","eafc_tblsubmit"});
        }else if(status.equals(BorrowStatusEnum.APPROVED.getStatus())){
            this.getView().setVisible(false,new String[]{"eafc_baritemap6","tblcheck","tblnew","eafc_tblsubmit"});
        }


    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Sends "close" to the parent. The tab form's closedCallBack closes itself when it
        // receives this value.
        this.getView().returnDataToParent("close");
    }
}
