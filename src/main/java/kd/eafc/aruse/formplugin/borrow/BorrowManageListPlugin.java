/*
 * Drives the borrow-manage list page (fpy_borrow_manage): after a successful list operation,
 * afterDoOperation routes by operation key to a handler that loads the selected or successful
 * records and either opens a modal form or writes the return status straight to the database.
 * Handlers share no fields; they work only through the view, the operation result and the records
 * they load by id or borrow number. Dialogs opened with the action ids "msgNew" or
 * "borrow_callback" come back through closedCallBack, which refreshes the list. The grid listener
 * registered in beforeBindData reshapes every bound row, while afterCreateNewData hides buttons
 * and columns by a status passed in by whoever opened this page.
 */
package kd.eafc.aruse.formplugin.borrow;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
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
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.aruse.common.enuz.BorrowStatusEnum;
import kd.eafc.common.constant.store.FpyStorageInConstant;
import kd.eafc.common.plugin.AbstractCommonListPlugin;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class BorrowManageListPlugin extends AbstractCommonListPlugin implements AfterBindDataListener {

    private static Log logger = LogFactory.getLog(BorrowManageListPlugin.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Registering this plugin as the grid's after-bind listener is what makes afterBindData
        // run for billlistap; without it no row gets its link hidden or its day count filled.
        BillList billlistap = this.getControl("billlistap");
        billlistap.addAfterBindDataListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // A null result counts as success here, so only an explicitly failed operation stops every
        // handler below from running.
        if (null != args.getOperationResult() && !args.getOperationResult().isSuccess()) {
            return;
        }
        // Keys are matched exactly; sendlist and sendbacklist open the same filtered notice list,
        // and any other key such as refresh does nothing.
        switch (operateKey) {
            // 发送通知名单
            case "sendnotice":
                this.sendNotice(args);
                break;
            case "sendlist":
                this.sendNoticeList(args);
                break;
            // 发送召回名单
            case "sendback":
                this.sendBack(args);
                break;
            case "sendbacklist":
                this.sendNoticeList(args);
                break;
            // 终止借阅
            case "stopborrow":
                this.stopBorrow(args);
                break;
            // 展期
            case "renewal":
                this.renewal(args);
                break;
            // 查看借阅地址
            case "borrowaddress":
                this.borrowAddress(args);
                break;
            // 确认归还
            case "confirmreturn":
                this.confirmreturn(args);
                break;
            default:
        }
    }
    /**
     * 申请单发出召回消息
     * @param args
     */
    private void sendBack(AfterDoOperationEventArgs args) {
        // Works from the rows selected in the list view, not from the operation's success ids, and
        // needs exactly one row: none gives one tip, two or more give another.
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification("请先选择数据！");
            return;
        }
        if (selectedRows.size() > 1) {
            this.getView().showTipNotification("只能选择一条数据！");
            return;
        }

        //申请单号
        Object pkValue = selectedRows.get(0).getPrimaryKeyValue();
        // The borrow number, return date, email and borrower of this manage record are handed to
        // the notice form as custom params, with the primary key so that form can refer back.
        DynamicObject manageObj = BusinessDataServiceHelper.loadSingle(pkValue, "fpy_borrow_manage");
        String applyNo = manageObj.getString("eafc_borrow_no");
        //召回
        String storeType = FpyStorageInConstant.FpyStoreType.VAR_4.getValue();
        Date givebackDate = manageObj.getDate("eafc_return_date");
        BillShowParameter bsp = new BillShowParameter();
        bsp.setFormId("fpy_message_notice");
        bsp.getOpenStyle().setShowType(ShowType.Modal);
        bsp.setStatus(OperationStatus.ADDNEW);
        //携带参数
        bsp.setCustomParam("applyNo", applyNo);
        bsp.setCustomParam("storeType", storeType);
        bsp.setCustomParam("givebackDate", DateUtils.format(givebackDate));
        bsp.setCustomParam("pkValue", pkValue);
        bsp.setCustomParam("email", manageObj.get("eafc_borrow_email"));
        bsp.setCustomParam("recipient", manageObj.get("eafc_borrow_user"));
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        bsp.getOpenStyle().setInlineStyleCss(styleCss);
        // Closing the notice form triggers closedCallBack with "msgNew", which refreshes the list
        // so new notice or recall states appear.
        bsp.setCloseCallBack(new CloseCallBack(this, "msgNew"));
        this.getView().showForm(bsp);
    }
    /**
     * 终止借阅
     * @param args
     */
    private void stopBorrow(AfterDoOperationEventArgs args) {
        // Uses the ids the operation succeeded on, so a multi-row selection is checked as one
        // batch.
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        QFilter qFilter = new QFilter("id", QCP.in, successPkIds);
        DynamicObject[] borrowManages = BusinessDataServiceHelper.load("fpy_borrow_manage", "id, billstatus", qFilter.toArray());
        ArrayList<Object> fbillstatus = Lists.newArrayList(BorrowStatusEnum.UNSUBMIT.getStatus(), BorrowStatusEnum.RETURNED.getStatus(), BorrowStatusEnum.TERMINATED.getStatus());
        for (DynamicObject dynamicObject : borrowManages) {
            // One record in UNSUBMIT, RETURNED or TERMINATED refuses the whole batch and no form
            // opens; for example ids {A, B} where B is RETURNED show the error even if A could
            // stop.
            if (fbillstatus.contains(dynamicObject.getString("billstatus"))) {
                this.getView().showErrorNotification("该借阅单存在（待提交/已归还/已终止）单据，无法执行终止借阅");
                return;
            }
        }
        FormShowParameter billShowParameter = new FormShowParameter();
        billShowParameter.setFormId("eafc_aruse_stop_borrow");
        //设置页面打开方式
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        //设置弹出页面的状态（修改、新增、查看）
        billShowParameter.setStatus(OperationStatus.ADDNEW);
        // The full id list goes to the stop-borrow form, and its close callback "borrow_callback"
        // refreshes this list.
        billShowParameter.setCustomParam("successPkIds", successPkIds);
        billShowParameter.setCloseCallBack(new CloseCallBack(this, "borrow_callback"));
        this.getView().showForm(billShowParameter);
    }

    /**
     * 申请单发出通知单提醒名单
     * @param args
     */
    private void sendNotice(AfterDoOperationEventArgs args) {
        // Same one-row rule as sendBack: zero or several selected rows stop with a tip before any
        // record is loaded.
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification("请先选择数据！");
            return;
        }
        if (selectedRows.size() > 1) {
            this.getView().showTipNotification("只能选择一条数据！");
            return;
        }

        //申请单号
        Object pkValue = selectedRows.get(0).getPrimaryKeyValue();
        // This path and sendBack load the same record and open the same notice form. They differ
        // only in the extra return date.
        DynamicObject manageObj = BusinessDataServiceHelper.loadSingle(pkValue, "fpy_borrow_manage");
        String applyNo = manageObj.getString("eafc_borrow_no");
        //召回
        String storeType = FpyStorageInConstant.FpyStoreType.VAR_4.getValue();
        Date givebackDate = manageObj.getDate("eafc_return_date");
        BillShowParameter bsp = new BillShowParameter();
        bsp.setFormId("fpy_message_notice");
        bsp.getOpenStyle().setShowType(ShowType.Modal);
        bsp.setStatus(OperationStatus.ADDNEW);
        //携带参数
        bsp.setCustomParam("applyNo", applyNo);
        bsp.setCustomParam("storeType", storeType);
        bsp.setCustomParam("pkValue", pkValue);
        bsp.setCustomParam("email", manageObj.get("eafc_borrow_email"));
        bsp.setCustomParam("recipient", manageObj.get("eafc_borrow_user"));
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        bsp.getOpenStyle().setInlineStyleCss(styleCss);
        // Shares the "msgNew" callback with sendBack, so closing either notice form refreshes the
        // list the same way.
        bsp.setCloseCallBack(new CloseCallBack(this, "msgNew"));
        this.getView().showForm(bsp);
    }

    /**
     * 发出通知单后获取通知名单
     * @param args
     */
    private void sendNoticeList(AfterDoOperationEventArgs args) {
        // With no row selected only a tip is shown. Only the first selected row is used.
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification("请先选择数据！");
            return;
        }
        //申请单号
        Object pkValue = selectedRows.get(0).getPrimaryKeyValue();
        DynamicObject manageObj = BusinessDataServiceHelper.loadSingle(pkValue, "fpy_borrow_manage");
        // The borrow number links manage records to notice records; it becomes the list filter
        // below.
        String applyNo = manageObj.getString("eafc_borrow_no");
        ListShowParameter lsp = new ListShowParameter();
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        lsp.getOpenStyle().setInlineStyleCss(styleCss);
        // Opens the generic list form bos_list showing fpy_message_notice bills, rather than a
        // single bill form.
        lsp.setFormId("bos_list");
        // 打开所在模块下的其它报表
        lsp.setBillFormId("fpy_message_notice");
        //设置列表打开方式
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        //列表关闭回调
        lsp.setCloseCallBack(new CloseCallBack(this, null));
        //是否显示标题栏
        lsp.setShowTitle(true);
        //无权限则进行无权限管控，将不允许操作功能按钮【设置？】
        lsp.setHasRight(true);
        // Example: a manage record whose eafc_borrow_no is N shows only notices whose fpy_apply_no
        // equals N.
        QFilter filter = new QFilter("fpy_apply_no","=",applyNo);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(filter);
        lsp.setListFilterParameter(listFilterParameter);
        this.getView().showForm(lsp);
    }

    /**
     * 查看借阅链接
     * @param args
     */
    private void borrowAddress(AfterDoOperationEventArgs args) {
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        // Exactly one successful id is required; a null list or any other count shows a tip.
        if (null == successPkIds || successPkIds.size() != 1) {
            this.getView().showTipNotification("请选择一条数据查看");
            return;
        }
        QFilter qFilter = new QFilter("id", QCP.in, successPkIds);
        DynamicObject[] borrowManages = BusinessDataServiceHelper.load("fpy_borrow_manage", "id, eafc_borrow_no, billstatus, eafc_borrow_email", qFilter.toArray());
        // Manage and apply records share eafc_borrow_no, so the manage record's number is used to
        // find the matching borrow apply records.
        List<String> nos = Arrays.stream(borrowManages).map(borrowManage -> borrowManage.getString("eafc_borrow_no")).collect(Collectors.toList());
        QFilter qFilter1 = new QFilter("eafc_borrow_no", QCP.in, nos);
        DynamicObject[] borrowApplies = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply", "id, eafc_borrow_no, billstatus, eafc_borrow_email", qFilter1.toArray());
        for (DynamicObject dynamicObject : borrowApplies) {
            // Each matched apply must be APPROVED or DUE; the first one in any other status stops
            // with an error and no address is shown.
            if (!BorrowStatusEnum.APPROVED.getStatus().equals(dynamicObject.getString("billstatus")) && !BorrowStatusEnum.DUE.getStatus().equals(dynamicObject.getString("billstatus"))) {
                this.getView().showErrorNotification("只有审批通过或者未逾期的借阅单才能查看借阅地址，请重新选择");
                return;
            }
        }


        // The guest link is built for the first matched apply's id, turned into a string, and
        // passed as eafc_address to a view-only form.
        String content = EafcUtil.getGuestUrl(null, "eafc_aruse_borrow_apply", borrowApplies[0].getLong("id")+"");
        FormShowParameter billShowParameter = new FormShowParameter();
        billShowParameter.setFormId("eafc_borrow_address");
        //设置页面打开方式
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        //设置弹出页面的状态（修改、新增、查看）
        billShowParameter.setStatus(OperationStatus.VIEW);
        billShowParameter.setCustomParam("eafc_address", content);
        this.getView().showForm(billShowParameter);
    }

    private List<String> getFileAndRelationFile(List<Long> fileIds) {
        // 归档文件
        List<String> archiveFiles = new ArrayList<String>(0);
        return archiveFiles;
    }

    /**
     * 展期
     *
     * @param args
     */
    private void renewal(AfterDoOperationEventArgs args) {
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        // Exactly one successful id is allowed; unlike borrowAddress this uses an error
        // notification and assumes the list is not null.
        if (successPkIds.size() != 1) {
            this.getView().showErrorNotification("请选中一条数据");
            return;
        }
        QFilter qFilter = new QFilter("id", QCP.in, successPkIds);
        DynamicObject[] borrowManages = BusinessDataServiceHelper.load("fpy_borrow_manage", "id, eafc_borrow_no, billstatus, eafc_borrow_email", qFilter.toArray());

        List<String> nos = Arrays.stream(borrowManages).map(borrowManage -> borrowManage.getString("eafc_borrow_no")).collect(Collectors.toList());
        QFilter qFilter1 = new QFilter("eafc_borrow_no", QCP.in, nos);
        // The apply is found through the manage record's borrow number; the first match supplies
        // the id and number for the new form.
        DynamicObject[] borrowApplies = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply", "id, eafc_borrow_no, billstatus, eafc_borrow_email", qFilter1.toArray());

        FormShowParameter billShowParameter = new FormShowParameter();
        billShowParameter.setFormId("eafc_aruse_borrow_apply");
        //设置页面打开方式
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        //设置弹出页面的状态（修改、新增、查看）
        billShowParameter.setStatus(OperationStatus.ADDNEW);
        // The matched apply's id and borrow number are passed to a new apply form as successPkId
        // and borrowNo.
        billShowParameter.setCustomParam("successPkId", borrowApplies[0].getLong("id"));
        billShowParameter.setCustomParam("borrowNo", borrowApplies[0].getString("eafc_borrow_no"));
        billShowParameter.setCloseCallBack(new CloseCallBack(this, "borrow_callback"));
        this.getView().showForm(billShowParameter);
        // This refresh runs as soon as the modal is shown, without waiting for it to close; the
        // "borrow_callback" close refreshes again later.
        this.getView().invokeOperation("refresh");
    }

    /**
     * 归还
     *
     * @param args
     */
    private void confirmreturn(AfterDoOperationEventArgs args) {
        // Return flow. First, each linked apply's end time is written to its storage-in records.
        // Second, storage-manage rows are advanced. Third, unless storage-in records remain open,
        // both are saved and the apply and manage records are marked RETURNED.
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        QFilter qFilter = new QFilter("id", QCP.in, successPkIds);
        // Manage records are loaded with eafc_return_date because that field is overwritten with
        // the current time at the end.
        DynamicObject[] borrowManages = BusinessDataServiceHelper.load("fpy_borrow_manage", "id, eafc_borrow_no, billstatus, eafc_borrow_email,eafc_return_date", qFilter.toArray());

        List<String> nos = Arrays.stream(borrowManages).map(borrowManage -> borrowManage.getString("eafc_borrow_no")).collect(Collectors.toList());
        QFilter qFilter1 = new QFilter("eafc_borrow_no", QCP.in, nos);
        // eafc_end_time feeds the storage give-back date and eafc_borrow_type picks which applies
        // touch storage at all.
        DynamicObject[] borrowApplies = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply", "id, eafc_borrow_no, billstatus, eafc_borrow_email,eafc_end_time,eafc_borrow_type", qFilter1.toArray());
        List<String> storageInNums = new ArrayList<>();
        List<DynamicObject> storageInSaves = new ArrayList<>();
        List<DynamicObject> storageManageSaves = new ArrayList<>();
        for (DynamicObject dynamicObject : borrowApplies) {
            // Type "1" applies skip every storage step but stay in borrowApplies, so they are
            // still marked RETURNED when the flow is not blocked.
            if("1".equals(dynamicObject.getString("eafc_borrow_type"))){
                continue;
            }
            //库房登记入库 归还时,1.判断是否存在已出库且尚未归还的档案，存在则提示；2.将归还时间更新至实物档案
            QFilter qFilter2 = new QFilter("fpy_apply_no", "=", dynamicObject.getString("eafc_borrow_no"));
            DynamicObject[] storageIns = BusinessDataServiceHelper.load("fpy_storage_in", "id,fpy_apply_no,billno,fpy_giveback_date,billstatus", qFilter2.toArray());
            for (DynamicObject storageIn : storageIns) {
                storageIn.set("fpy_giveback_date", dynamicObject.get("eafc_end_time"));
                // A storage-in record whose status is not "2" counts as still open; its bill
                // number is collected and blocks the whole return.
                if(!"2".equals(storageIn.getString("billstatus"))){
                    storageInNums.add(storageIn.getString("billno"));
                }
            }
            if(storageIns.length>0){
                // The storage-in records are saved only after the blocking check, so a refused
                // return keeps no give-back dates.
                storageInSaves.addAll(Arrays.asList(storageIns));
            }
            QFilter qFilter3 = new QFilter("fpy_apply_no", "=", dynamicObject.getString("eafc_borrow_no"));
            // Storage-manage records are found by the same borrow number as the storage-in records
            // above.
            DynamicObject[] storageManages = BusinessDataServiceHelper.load("fpy_storage_manage", "id,fpy_apply_no,billno,fpy_giveback_date,billstatus", qFilter3.toArray());
            if(storageManages.length>0){
                for (DynamicObject storageManage : storageManages) {
                    // Only status "1" moves to "3"; for example rows with statuses 1 and 2 become
                    // 3 and 2, and both are kept for saving.
                    if ("1".equals(storageManage.getString("billstatus"))){
                        storageManage.set("billstatus","3");
                    }
                }
                storageManageSaves.addAll(Arrays.asList(storageManages));
            }
        }
        // If any storage-in number was collected, nothing is marked RETURNED and no storage update
        // is saved.
        if(storageInNums.size()>0){
            // The count passed on is the number of matched applies, type "1" ones included, not
            // the number of open storage-in records.
            showMessage(borrowApplies.length, storageInNums);
            return;
        }
        // Saves run in order storage-in, storage-manage, applies, manage records, as four separate
        // calls.
        SaveServiceHelper.save(storageInSaves.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(storageManageSaves.toArray(new DynamicObject[0]));

        SaveServiceHelper.save(Arrays.stream(borrowApplies).map(dynamicObject -> {
            dynamicObject.set("billstatus", BorrowStatusEnum.RETURNED.getStatus());
            return dynamicObject;
        }).collect(Collectors.toList()).toArray(new DynamicObject[0]));

        SaveServiceHelper.save(Arrays.stream(borrowManages).map(dynamicObject -> {
            dynamicObject.set("billstatus", BorrowStatusEnum.RETURNED.getStatus());
            // The manage record's return date becomes the moment of confirmation, replacing the
            // planned date loaded earlier.
            dynamicObject.set("eafc_return_date", new Date());
            return dynamicObject;
        }).collect(Collectors.toList()).toArray(new DynamicObject[0]));
        this.getView().showSuccessNotification("已归还");
        this.getView().invokeOperation("refresh");
    }

    /**
     * Shows the blocking storage-in bill numbers as a formatted result dialog instead of a plain
     * notification.
     */
    public void showMessage(int count, List<String> storageInNums ) {
        // showType设置为Modal才能显示格式化的内容
        this.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);

        OperationResult operationResult = new OperationResult();
        // 不显示默认的操作结果数据
        operationResult.setShowMessage(false);

        // 操作结果成功不影响上述设置和返回样式
        // success operation
        operationResult.setSuccess(true);
        // The result is flagged successful with default messages hidden, so only the title and the
        // warning entries set below are shown.
        operationResult.setMessageType(1);
        operationResult.setNeedSign(false);
        operationResult.setCancelWriteLog(false);
        operationResult.setBillCount(count);
        // 设置标题
        operationResult.setMessage("系统检测到以下借阅单号存在已出库且尚未归还的实物档案，请先到【库房管理-待入库】中完成登记入库，申请单号如下：");
        // Each collected bill number becomes its own warning entry; duplicates are not removed, so
        // a number collected twice appears twice.
        for (String msg : storageInNums) {
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setLevel(ErrorLevel.Warning);
            errorInfo.setMessage(msg);
            // 将错误的数据加入操作结果的错误信息合集
            operationResult.addErrorInfo(errorInfo);
        }
        // After the numbers, one more warning entry with a blank message is appended.
        OperateErrorInfo errorInfo = new OperateErrorInfo();
        errorInfo.setLevel(ErrorLevel.Warning);
        errorInfo.setMessage("  ");
        // 将错误的数据加入操作结果的错误信息合集
        operationResult.addErrorInfo(errorInfo);
        // 在当前页面显示该错误信息
        this.getView().showOperationResult(operationResult);
    }

    @Override
    public void afterBindData(AfterBindDataEvent afterBindDataEvent) {
        Control source = (Control) afterBindDataEvent.getSource();
        String key = source.getKey();
        // Only the billlistap grid is handled; other bound controls are ignored.
        if ("billlistap".equals(key)) {
            BillList billlistap = this.getControl("billlistap");
            DynamicObjectCollection queryColl = billlistap.getListModel().getQueryResult().getCollection();
            // The loop index i is used as the grid row for hiding, value writing and styling, so
            // it relies on the query collection keeping the displayed row order.
            for (int i = 0; i < queryColl.size(); i++) {
                DynamicObject dynamicObject = queryColl.get(i);
                String billstatus = dynamicObject.getString("billstatus");
                // Only APPROVED rows keep the borrowAddress item in the operation column; every
                // other status, empty included, hides it for that row.
                if (!BorrowStatusEnum.APPROVED.getStatus().equals(billstatus)) {
                    ArrayList<String> elements = Lists.newArrayList("borrowAddress");
                    billlistap.hideOperateItems("eafc_listoperationcolumnap", i, elements);
                }

                Date returnDate = dynamicObject.getDate("eafc_return_date");
                // Rows without a return date get no day value and no colour.
                if (null != returnDate) {
                    long days = DateUtils.compare(returnDate, new Date());
                    // DateUtils.compare is called a second time for the cell value, while days
                    // holds the result of the first call for the colour check.
                    billlistap.setCellFieldValue("fpy_return_days", i, DateUtils.compare(returnDate, new Date()));
                    // Any result of 3 or less, zero and negative values included, turns the row's
                    // fpy_return_days cell red.
                    if (days <= 3) {
                        CellStyle cellStyle = new CellStyle();
                        cellStyle.setForeColor("#FF0000");
                        cellStyle.setRow(i);
                        cellStyle.setFieldKey("fpy_return_days");
                        List<CellStyle> cellStyles = new ArrayList<>();
                        cellStyles.add(cellStyle);
                        // Each flagged row gets its own one-item style list, so styles are applied
                        // row by row.
                        billlistap.setCellStyle(cellStyles);
                    }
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
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        ListSelectedRowCollection selectedRows = args.getListSelectedData();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Both action ids lead to the same refresh; the null id from the notice list matches
        // neither check.
        if ("msgNew".equalsIgnoreCase(e.getActionId())) {
            this.getView().invokeOperation("refresh");
        }
        if ("borrow_callback".equalsIgnoreCase(e.getActionId())) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The opener passes the status as custom param "billstatus"; null or empty leaves every
        // button and column visible.
        String status  = (String) this.getView().getFormShowParameter().getCustomParam("billstatus");
        if(StringUtils.isEmpty(status)){
            return;
        }
        // Only APPROVED, OVERDUE and RETURNED change visibility; any other status hides nothing,
        // and fpy_return_days is hidden in each of those three cases.
        if(status.equals(BorrowStatusEnum.APPROVED.getStatus())){
            //隐藏归还、展期等按钮   待归还
            this.getView().setVisible(false, new String[]{"eafc_baritemap3", "eafc_sendback", "eafc_slippage", "fpy_recall_status","fpy_return_days"});
        }else if(status.equals(BorrowStatusEnum.OVERDUE.getStatus())){
            // 已逾期  隐藏 通知操作
            this.getView().setVisible(false, new String[]{"eafc_sendnotice", "eafc_baritemap1", "fpy_notice_status", "fpy_return_days"});
        }else if(status.equals(BorrowStatusEnum.RETURNED.getStatus())){
            // 已归还  全部隐藏
            this.getView().setVisible(false, new String[]{"eafc_sendback", "eafc_baritemap3", "eafc_sendnotice", "eafc_baritemap1", "eafc_baritemap", "eafc_baritemap4", "fpy_recall_status", "fpy_notice_status", "fpy_return_days"});
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Returns the value "close" to the parent, so the parent's close callback receives "close"
        // as return data.
        this.getView().returnDataToParent("close");
    }
}
