/*
 * Drives the archive borrow application form: it registers listeners on the entry grids, toolbars
 * and picker fields, fills header defaults for a new bill or for a renewal of an old one, and
 * shows or hides fields and buttons by borrow way and bill status. Add operations in
 * afterDoOperation open a modal selection page whose CloseCallBack action id closedCallBack routes
 * to a matching addXxxItem method, which loads the picked records and appends one entry row per
 * record. Most of those methods also overwrite the header fields eafc_relation_fid_lists and
 * item_eafc_borrow_type, so the latest batch added decides their values. Hyperlink clicks open
 * viewers for a row's source record, and the batch download buttons pass a permission check before
 * a background VoucherRelationTask job is dispatched. When no code rule exists, the bill number
 * comes from a per-day counter kept in a distributed cache.
 */
package kd.eafc.aruse.formplugin.borrow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.watermark.WaterMark;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.eafc.aruse.common.enuz.BorrowStatusEnum;
import kd.eafc.aruse.task.VoucherRelationTask;
import kd.eafc.common.constant.aruse.EafcAruseBorrowApplyConstant;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.helper.FileHelper;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.DynamicObjectUtil;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.formshow.BorrowApplyViewUtil;
import kd.eafc.common.util.formshow.FormShowUtil;
import org.apache.commons.lang3.StringUtils;

/**
 * Form plugin for the borrow application. It wires the listeners for its grids and toolbars, fills
 * defaults for new and renewed applications, and limits viewing by callers that pass a userId.
 * 各种借阅插件
 * 档案借阅申请单表单插件
 * Form plugin that fills the borrow application's entry grids from archive records. Each add
 * method loads records of one entity and appends a row per record. It copies the record's fields
 * and its shelf location into that row. It then records the batch's ids in eafc_relation_fid_lists
 * and may switch item_eafc_borrow_type to "2".
 * Form plugin for the borrow application. It starts background batch downloads of the selected
 * entry rows and filters the department and borrow way pickers.
 */
public class BorrowApplyFormPlugin extends AbstractCommonFormPlugin implements RowClickEventListener, HyperLinkClickListener {

    private static final Log LOG = LogFactory.getLog(BorrowApplyFormPlugin.class);
    /**
     * Distributed cache in the "eafc" region; getBorrowNo keeps its per-day counter here, so the
     * count is held in the cache and not in fields of this plugin instance.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");
    /**
     * Prefix of the counter key; getBorrowNo appends the current day as yyyyMMdd, which gives one
     * key, and so one number sequence, per day.
     */
    private static final String REDIS_JY_KEY = "JY:NUM";
    /**
     * These are business category numbers whose files are excluded from the add-file list.
     * Business type numbers excluded from the borrow way picker.
     */
    private static final List<String> OTHER_LIST = Arrays.asList("BGQC", "JDYJS", "XHQC", "YJQC");

    /**
     * Runs once the controls exist. The grids and text edits are null-checked, but every toolbar
     * and both basedata edits are dereferenced directly, so the layout must contain each of them
     * or registration throws a NullPointerException.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The volume grid is the only one with a row-click listener: entryRowClick turns a click
        // into showVolumeInFileList for that row, which opens the volume's tree page in the child
        // panel.
        EntryGrid grid = (EntryGrid) this.getControl("eafc_eafc_entryentity");
        if (grid != null) {
            grid.addRowClickListener(this);
        }

        // The file grid and each category grid below get a hyperlink listener; hyperLinkClick
        // tells them apart by the clicked field name, not by the grid, so each link column key has
        // to be unique across the grids.
        EntryGrid entryGrid = (EntryGrid) this.getControl("eafc_entryentity");
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);
        }

        EntryGrid entryGridPZ = (EntryGrid) this.getControl("eafc_entry_pz");
        if (entryGridPZ != null) {
            entryGridPZ.addHyperClickListener(this);
        }
        EntryGrid entryGridDJ = (EntryGrid) this.getControl("eafc_entry_dj");
        if (entryGridDJ != null) {
            entryGridDJ.addHyperClickListener(this);
        }
        EntryGrid entryGridFP = (EntryGrid) this.getControl("eafc_entry_fp");
        if (entryGridFP != null) {
            entryGridFP.addHyperClickListener(this);
        }
        EntryGrid entryGridHD = (EntryGrid) this.getControl("eafc_entry_yhhd");
        if (entryGridHD != null) {
            entryGridHD.addHyperClickListener(this);
        }
        EntryGrid entryGridXJRJ = (EntryGrid) this.getControl("eafc_entry_xjrj");
        if (entryGridXJRJ != null) {
            entryGridXJRJ.addHyperClickListener(this);
        }
        EntryGrid entryGridYHCK = (EntryGrid) this.getControl("eafc_entry_yhck");
        if (entryGridYHCK != null) {
            entryGridYHCK.addHyperClickListener(this);
        }
        EntryGrid entryGridGDZC = (EntryGrid) this.getControl("eafc_entry_gdzc");
        if (entryGridGDZC != null) {
            entryGridGDZC.addHyperClickListener(this);
        }
        EntryGrid entryGridNB = (EntryGrid) this.getControl("eafc_entry_nb");
        if (entryGridNB != null) {
            entryGridNB.addHyperClickListener(this);
        }
        EntryGrid entryGridBNB = (EntryGrid) this.getControl("eafc_entry_bnb");
        if (entryGridBNB != null) {
            entryGridBNB.addHyperClickListener(this);
        }
        EntryGrid entryGridJB = (EntryGrid) this.getControl("eafc_entry_jb");
        if (entryGridJB != null) {
            entryGridJB.addHyperClickListener(this);
        }
        EntryGrid entryGridYB = (EntryGrid) this.getControl("eafc_entry_yb");
        if (entryGridYB != null) {
            entryGridYB.addHyperClickListener(this);
        }
        EntryGrid entryGridCb = (EntryGrid) this.getControl("eafc_entry_cb");
        if (entryGridCb != null) {
            entryGridCb.addHyperClickListener(this);
        }

        // The borrow user is a text field with a button; click() forwards that button to the
        // hidden eafc_select_borrow_user picker, and the pick then fills the contact fields
        // through setUserInfo in propertyChanged.
        TextEdit textEdit = (TextEdit) this.getControl("eafc_borrow_user");
        if (textEdit != null) {
            textEdit.addButtonClickListener(this);
        }

        // Toolbar clicks reach itemClick, which acts only on keys starting with eafc_batchdown_ or
        // eafc_batch_view_ and on eafc_add_cb; every other item key is left to the base class.
        Toolbar toolbar1 = (Toolbar) this.getControl("eafc_advcontoolbarap");
        toolbar1.addItemClickListener(this);
        Toolbar toolbar2 = (Toolbar) this.getControl("eafc_eafc_advcontoolbarap");
        toolbar2.addItemClickListener(this);
        Toolbar toolbar3 = (Toolbar) this.getControl("eafc_advcontoolbarap_pz");
        toolbar3.addItemClickListener(this);
        Toolbar toolbar4 = (Toolbar) this.getControl("eafc_advcontoolbarap_dj");
        toolbar4.addItemClickListener(this);
        Toolbar toolbar5 = (Toolbar) this.getControl("eafc_advcontoolbarap_fp");
        toolbar5.addItemClickListener(this);
        Toolbar toolbar6 = (Toolbar) this.getControl("eafc_advcontoolbarap_yhhd");
        toolbar6.addItemClickListener(this);
        Toolbar toolbar7 = (Toolbar) this.getControl("eafc_advcontoolbarap_zz");
        toolbar7.addItemClickListener(this);
        Toolbar toolbar8 = (Toolbar) this.getControl("eafc_advcontoolbarap_mxz");
        toolbar8.addItemClickListener(this);
        Toolbar toolbar9 = (Toolbar) this.getControl("eafc_advcontoolbarap_xjrj");
        toolbar9.addItemClickListener(this);
        Toolbar toolbar10 = (Toolbar) this.getControl("eafc_advcontoolbarap_yhck");
        toolbar10.addItemClickListener(this);
        Toolbar toolbar11 = (Toolbar) this.getControl("eafc_advcontoolbarap_gdzc");
        toolbar11.addItemClickListener(this);
        Toolbar toolbar12 = (Toolbar) this.getControl("eafc_advcontoolbarap_nb");
        toolbar12.addItemClickListener(this);
        Toolbar toolbar13 = (Toolbar) this.getControl("eafc_advcontoolbarap_bnb");
        toolbar13.addItemClickListener(this);
        Toolbar toolbar14 = (Toolbar) this.getControl("eafc_advcontoolbarap_jb");
        toolbar14.addItemClickListener(this);
        Toolbar toolbar15 = (Toolbar) this.getControl("eafc_advcontoolbarap_dzd");
        toolbar15.addItemClickListener(this);
        Toolbar toolbar16 = (Toolbar) this.getControl("eafc_advcontoolbarap_sw");
        toolbar16.addItemClickListener(this);
        Toolbar toolbar17 = (Toolbar) this.getControl("eafc_advcontoolbarap_ye");
        toolbar17.addItemClickListener(this);
        Toolbar toolbarYb = (Toolbar) this.getControl("eafc_advcontoolbarap_yb");
        toolbarYb.addItemClickListener(this);
        Toolbar toolbar18 = (Toolbar) this.getControl("eafc_advcontoolbarap_cb");
        toolbar18.addItemClickListener(this);


        // Same forwarding as for the borrow user: the dept text button opens the eafc_select_dept
        // picker, and propertyChanged copies the picked org's name back into this text field.
        TextEdit deptEdit = (TextEdit) this.getControl("eafc_borrow_dept");
        if (deptEdit != null) {
            deptEdit.addButtonClickListener(this);
        }

        // Both pickers get a beforeF7Select hook: the dept picker is limited to the orgs of the
        // matched borrow user, and the borrow way type picker drops the categories in OTHER_LIST.
        BasedataEdit selectDeptField = ((BasedataEdit) this.getControl("eafc_select_dept"));
        selectDeptField.addBeforeF7SelectListener(this);

        BasedataEdit wayTypeField = ((BasedataEdit) this.getControl("eafc_borrow_way_type"));
        wayTypeField.addBeforeF7SelectListener(this);

    }

    /**
     * Adjusts what the bound bill shows before data reaches the controls: it can hide the right
     * split panel, turns the stored address into a guest link for APPROVED and DUE bills, hides
     * the lending org, and strips editing controls for callers passing userId.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity();


        // The user id is compared as text, so only the exact string "-1" (or a missing request
        // context) hides the right side of the split container.
        RequestContext context = RequestContext.get();
        //个人移动端取消查看档案
        if (null == context || "-1".equals(context.getUserId())) {
            Container splitpanel = this.getView().getControl("eafc_splitpanelap1");
            SplitContainer splitcontainer = this.getView().getControl("eafc_splitcontainerap");
            splitcontainer.hidePanel(SplitDirection.right, true);
        }
        //已出借或已逾期显示借阅链接
        String borrowStatus = (String) getModel().getValue("billstatus");
        // Only APPROVED and DUE bills get the link: the domain saved by afterCreateNewData is
        // combined with the form id and this bill's id through EafcUtil.getGuestUrl, and the
        // result replaces the stored domain on the data entity.
        if (BorrowStatusEnum.APPROVED.getStatus().equals(borrowStatus) ||
                BorrowStatusEnum.DUE.getStatus().equals(borrowStatus)) {
            String domain = (String) this.getModel().getValue("eafc_borrow_address");
            String borrowAddress = EafcUtil.getGuestUrl(domain, "eafc_aruse_borrow_apply", getModel().getValue("id") + "");
            dataEntity.set("eafc_borrow_address", borrowAddress);
        }
        /**隐藏出借机构*/
        this.getView().setVisible(false, "eafc_borrow_org");

        // A userId custom parameter marks an outside viewer; preOpenForm has already forced VIEW
        // status for it, and here the contact, reason and borrow way fields and the add and delete
        // buttons of every entry are hidden, so the form shows the bill without its editing
        // controls.
        if (this.getView().getFormShowParameter().getCustomParam("userId") != null) {
            this.getView().setVisible(false,
                    "eafc_borrow_dept",
                    "eafc_borrow_phone",
                    "eafc_borrow_email",
                    "eafc_borrow_type",
                    "eafc_borrow_way",
                    "eafc_borrow_reason_type",
                    "eafc_borrow_reason",
                    "eafc_add_file",
                    "eafc_delete_file",
                    "eafc_add_volume",
                    "eafc_delete_volume",
                    "eafc_add_pz",
                    "eafc_delete_pz",
                    "eafc_add_dj",
                    "eafc_delete_dj",
                    "eafc_add_fp",
                    "eafc_delete_fp",
                    "eafc_add_yhhd",
                    "eafc_delete_yhhd",
                    "eafc_add_zz",
                    "eafc_delete_zz",
                    "eafc_add_mxz",
                    "eafc_delete_mxz",
                    "eafc_add_xjrj",
                    "eafc_delete_xjrj",
                    "eafc_add_yhck",
                    "eafc_delete_yhck",
                    "eafc_add_gdzc",
                    "eafc_delete_gdzc",
                    "eafc_add_nb",
                    "eafc_delete_nb",
                    "eafc_add_bnb",
                    "eafc_delete_bnb",
                    "eafc_add_jb",
                    "eafc_delete_jb",
                    "eafc_add_yb",
                    "eafc_delete_yb",
                    "eafc_add_dzd",
                    "eafc_delete_dzd",
                    "eafc_add_sw",
                    "eafc_delete_sw",
                    "eafc_add_ye",
                    "eafc_delete_ye",
                    "eafc_add_cb",
                    "eafc_delete_cb"
            );
        }

        // Borrow way "3" lets codeShowForm decide the box panel from the chosen category; with any
        // other way the box panel is hidden here outright.
        String borrowWay = (String) this.getModel().getValue("eafc_borrow_way");
        DynamicObject borrowWayType = (DynamicObject) this.getModel().getValue("eafc_borrow_way_type");
        if ("3".equals(borrowWay)) {
            codeShowForm();
        } else {
            this.getView().setVisible(false, "eafc_flexpanelap_cb");
        }

    }

    /**
     * Fills a new bill. Without successPkId it is a fresh application for the current user; with
     * one it is a renewal seeded from that old bill, and its dates start the day after the old end
     * date.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object successPkId = this.getView().getFormShowParameter().getCustomParam("successPkId");
        Date startDate = new Date();
        // successPkId must arrive boxed as a Long when present, because the cast unboxes it; null
        // and 0 both mean a fresh bill, whose date range cannot start before the current moment.
        if (successPkId == null || (long) successPkId == 0) {
            DateRangeEdit headFieldEdit = (DateRangeEdit) this.getView().getControl("eafc_daterangefield");
            headFieldEdit.setMinDate(startDate);
            setUserInfo(UserServiceHelper.getCurrentUserId());
        } else {
            // 续借
            Object oldBorrowNo = this.getView().getFormShowParameter().getCustomParam("borrowNo");
            // The old borrow number passed by the caller is kept in originally_eafc_borrow_no;
            // beforeDoOperation writes the same parameter again on every save and submit.
            this.getModel().setValue("originally_eafc_borrow_no", (String) oldBorrowNo);
            // A null start date means the old bill could not be used and a tip is already shown;
            // returning here skips the address, number, dates, save button and org steps below, so
            // the bill stays partly filled.
            startDate = setRenewalData(successPkId);
            if (startDate == null) {
                return;
            }
        }

        // Stores the client context path; beforeBindData later builds the guest link from it once
        // the bill is APPROVED or DUE.
        String domain = RequestContext.get().getClientFullContextPath();
        this.getModel().setValue("eafc_borrow_address", domain);

        DynamicObject dataInfo = this.getModel().getDataEntity();
        // When a code rule exists for eafc_aruse_borrow_apply, billno comes from it and the billno
        // case in propertyChanged mirrors it into eafc_borrow_no; otherwise getBorrowNo supplies
        // one number written to both fields.
        boolean hasCodeRule = CodeRuleServiceHelper.isExist("eafc_aruse_borrow_apply", dataInfo, null);
        if (!hasCodeRule) {
            String borrowNo = getBorrowNo();
            this.getModel().setValue("eafc_borrow_no", borrowNo);
            this.getModel().setValue("billno", borrowNo);
        }


        // Both dates come from startDate: a fresh bill starts now, a renewal starts the day after
        // the old end, and the end is placed 30 days on through DateUtils.addDays.
        this.getModel().setValue("eafc_start_time", DateUtils.addDays(startDate, 0));
        this.getModel().setValue("eafc_end_time", DateUtils.addDays(startDate, 30));
        // A new bill has no stop reason yet, so the field starts hidden; afterBindData hides it
        // again on every open while it stays empty.
        this.getView().setVisible(false, "eafc_stop_reason");
        //借阅详情单据状态不能保存
        String borrowStatus = (String) getModel().getValue("billstatus");
        // Save shows only while the status is empty or UNSUBMIT; afterBindData applies a wider
        // rule that also covers submit and REJECTED.
        if (StringUtil.isEmpty(borrowStatus) || BorrowStatusEnum.UNSUBMIT.getStatus().equals(borrowStatus)) {
            this.getView().setVisible(true, "bar_save");
        } else {
            this.getView().setVisible(false, "bar_save");
        }

        this.getView().setVisible(false, "eafc_borrow_org");
    }

    /**
     * Turning off the data-change check lets the form close without asking the user to save
     * pending edits.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setCheckDataChange(false);
    }

    /**
     * Outside callers passing userId are forced into VIEW status and then checked against the
     * stored bill, so such an open succeeds only for a bill with an allowed status inside its
     * borrow period.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {

        if (e.getFormShowParameter().getCustomParam("userId") != null) {
            e.getFormShowParameter().setStatus(OperationStatus.VIEW);
        }

        /**对于B端与C端，此校验需编写代码验证**/
        FormShowParameter showParameter = e.getFormShowParameter();
        // Only a bill opened with both a primary key and userId is checked; the key must parse as
        // a long, and only status and the two dates are loaded for the check.
        if (showParameter instanceof BillShowParameter) {
            BillShowParameter billShowParameter = (BillShowParameter) showParameter;
            Object pkId = billShowParameter.getPkId();
            Object userId = billShowParameter.getCustomParam("userId");
            if (pkId != null && userId != null) {
                Long id = Long.parseLong(pkId.toString());
                String selectFields = "billstatus,eafc_start_time,eafc_end_time";
                DynamicObject[] dyObjs = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply",
                        selectFields,
                        new QFilter("id", "=", id).toArray());
                // When no bill has that id, neither check runs and the open goes on.
                if (dyObjs == null || dyObjs.length == 0) return;
                DynamicObject dyObj = dyObjs[0];
                Date startTime = dyObj.getDate("eafc_start_time");
                Date endTime = dyObj.getDate("eafc_end_time");
                String borrowStatus = dyObj.getString("billstatus");
                Date now = new Date();
                // Both stored dates must be set, as they are compared without null checks; a
                // current time before the start or after the end cancels the open.
                if (now.before(startTime) || now.after(endTime)) {
                    e.setCancel(true);
                    e.setCancelMessage("不在借阅申请日期内，无法查看");
                }
                // Independently of the dates, only statuses Billstatus.VAR_3 and VAR_7 may be
                // viewed; if both checks fail, both set the cancel flag and this message call is
                // the later one.
                if (!EafcAruseBorrowApplyConstant.Billstatus.VAR_3.getValue().equals(borrowStatus) &&
                        !EafcAruseBorrowApplyConstant.Billstatus.VAR_7.getValue().equals(borrowStatus)) {
                    e.setCancel(true);
                    e.setCancelMessage("无效的借阅单，无法查看");
                }
            }
        }
    }




    /**
     * Runs after data is bound on every open: it renumbers copies, sets button and field
     * visibility from status, reloads each row's shelf location for the current borrow way, and
     * selects the first volume when borrowing volumes.
     */
    @Override
    public void afterBindData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        boolean isCopy = false;
        // iscopy must be a Boolean when present; a copied bill gets a fresh number from
        // getBorrowNo, which takes the next value of today's counter.
        if (customParams != null && customParams.get("iscopy") != null) {
            isCopy = (boolean) customParams.get("iscopy");
        }
        if (isCopy) {
            this.getModel().setValue("eafc_borrow_no", this.getBorrowNo());
        }
        // Save and submit stay available for empty, UNSUBMIT and REJECTED statuses, so a rejected
        // bill can be changed and sent again; any other status hides both buttons.
        String borrowStatus = (String) this.getModel().getValue("billstatus");
        if (StringUtil.isEmpty(borrowStatus) || BorrowStatusEnum.UNSUBMIT.getStatus().equals(borrowStatus) ||
                BorrowStatusEnum.REJECTED.getStatus().equals(borrowStatus)) {
            this.getView().setVisible(true, "bar_save", "bar_submit");
        } else {
            this.getView().setVisible(false, "bar_save", "bar_submit");
        }
        // The stop reason stays visible only when it holds text, so bills that were never stopped
        // do not show an empty field.
        String stopReason = (String) this.getModel().getValue("eafc_stop_reason");
        if (StringUtil.isEmpty(stopReason)) {
            this.getView().setVisible(false, "eafc_stop_reason");
        }
        // The address field shows only for APPROVED and DUE, the same statuses for which
        // beforeBindData turned it into a guest link.
        if (!BorrowStatusEnum.APPROVED.getStatus().equals(borrowStatus) &&
            !BorrowStatusEnum.DUE.getStatus().equals(borrowStatus)) {
            this.getView().setVisible(false, "eafc_borrow_address");
        }else{
            this.getView().setVisible(true, "eafc_borrow_address");
        }
        // Each open reloads shelf location names into the entry that the current borrow way uses:
        // "1" the file rows, "2" the volume rows, "3" the box rows; rows of the other entries keep
        // what they hold.
        String borrowWay = (String) this.getModel().getValue("eafc_borrow_way");
        fillLocation:
        if ("1".equals(borrowWay)) { //借阅档案
            //获取卷内文件表头的借阅地点（档案）
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("eafc_entryentity");
            if (!entryEntity.isEmpty()) {
                // Ids are gathered into a set so one query serves all rows; e.g. rows holding 11,
                // 12 and 11 query {11, 12} once, and both rows with 11 get the same location name.
                Set<Long> relationFids = entryEntity.stream().map(item -> item.getLong("eafc_relation_fid1")).collect(Collectors.toSet());
                if (!relationFids.isEmpty()) {
                    Map<Object, DynamicObject> baseBillMap = QueryUtil.loadToMap(new QFilter[]{new QFilter("id", "in", relationFids)}, "eafc_base_bill", "id,eafc_shelf_location_obj");
                    // This break leaves only the location fill, so the download and view button
                    // rules and the first volume selection below still run.
                    if (baseBillMap.isEmpty()) {
                        break fillLocation;
                    }
                    int entryRowCount = this.getModel().getEntryRowCount("eafc_entryentity");
                    for (int i = 0; i < entryRowCount; i++) {
                        // The row loop reads the id back as a String and parses it, so each row
                        // must hold a numeric id; rows whose id has no loaded record keep their
                        // location unchanged.
                        Long relFid = Long.parseLong((String) this.getModel().getValue("eafc_relation_fid1", i));
                        DynamicObject baseBill = baseBillMap.get(relFid);
                        if (null != baseBill) {
                            DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                            if (null != location) {
                                this.getModel().setValue("eafc_location_file", location.get("name"), i);
                            }
                        }
                    }
                }
            }
        } else if ("2".equals(borrowWay)) {//借阅案卷
            //获取案卷文件表头的借阅地点（案卷实体）
            DynamicObjectCollection entryEntity =  this.getModel().getEntryEntity("eafc_eafc_entryentity");
            if (!entryEntity.isEmpty()) {
                // Same pattern for volumes: ids come from eafc_relation_fid2 and locations from
                // eafc_volume records, written to eafc_location_volume.
                Set<Long> relationFids = entryEntity.stream().map(item -> item.getLong("eafc_relation_fid2")).collect(Collectors.toSet());
                if (!relationFids.isEmpty()) {
                    Map<Object, DynamicObject> baseBillMap = QueryUtil.loadToMap(new QFilter[]{new QFilter("id", "in", relationFids)}, "eafc_volume", "id,eafc_shelf_location_obj");
                    // This break also skips only the location fill, not selecting the first volume.
                    if (baseBillMap.isEmpty()) {
                        break fillLocation;
                    }
                    int entryRowCount = this.getModel().getEntryRowCount("eafc_eafc_entryentity");
                    for (int i = 0; i < entryRowCount; i++) {
                        Long relFid = Long.parseLong((String) this.getModel().getValue("eafc_relation_fid2", i));
                        DynamicObject baseBill = baseBillMap.get(relFid);
                        if (null != baseBill) {
                            DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                            if (null != location) {
                                this.getModel().setValue("eafc_location_volume", location.get("name"), i);
                            }
                        }
                    }
                }
            }
        } else if ("3".equals(borrowWay)) {//借阅单据
            // Borrow way "3" needs a category here, as its number is read without a null check;
            // the number decides which entity holds the box records.
            DynamicObject borrowWayType = (DynamicObject) this.getModel().getValue("eafc_borrow_way_type");
            String businessNum = borrowWayType.getString("number");
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("eafc_entry_cb");
            // An empty entry skips only the location fill; the download and view button rules
            // below still run.
            if (entryEntity.isEmpty()) {
                break fillLocation;
            }
            // Box ids are stored as text and parsed to Long here and in the row loops, so a blank
            // or non-numeric id ends the method with a NumberFormatException.
            Set<Long> relationFids = entryEntity.stream().map(item->Long.parseLong(item.getString("eafc_relation_fid_cb"))).collect(Collectors.toSet());
            if (!relationFids.isEmpty()){
                //获取单据的借阅地点（抬头字段）
                //发票单独逻辑
                if (!"FP".equals(businessNum)){
                 // Any category other than "FP" looks locations up in eafc_base_bill; "FP" uses
                 // eafc_invoice in the branch below, and both write eafc_location_cb.
                 Map<Object, DynamicObject> baseBillMap = QueryUtil.loadToMap(new QFilter[]{new QFilter("id", "in", relationFids)}, "eafc_base_bill", "id,eafc_shelf_location_obj");
                 if (baseBillMap.isEmpty()) {
                    break fillLocation;
                 }
                 int entryRowCount = this.getModel().getEntryRowCount("eafc_entry_cb");
                 for (int i = 0; i < entryRowCount; i++) {
                    Long relFid = Long.parseLong((String) this.getModel().getValue("eafc_relation_fid_cb", i));
                    DynamicObject baseBill = baseBillMap.get(relFid);
                    if (null != baseBill) {
                        DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                        if (null != location) {
                            this.getModel().setValue("eafc_location_cb", location.get("name"), i);
                        }
                    }
                 }
                }else {
                    // For "FP" the box ids are invoice record ids, so they are matched against
                    // eafc_invoice records.
                    Map<Object, DynamicObject> baseBillMap = QueryUtil.loadToMap(new QFilter[]{new QFilter("id", "in", relationFids)}, "eafc_invoice", "id,eafc_shelf_location_obj");
                    if (baseBillMap.isEmpty()) {
                        break fillLocation;
                    }
                    int entryRowCount = this.getModel().getEntryRowCount("eafc_entry_cb");
                    for (int i = 0; i < entryRowCount; i++) {
                        Long relFid = Long.parseLong((String) this.getModel().getValue("eafc_relation_fid_cb", i));
                        DynamicObject baseBill = baseBillMap.get(relFid);
                        if (null != baseBill) {
                            DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                            if (null != location) {
                                this.getModel().setValue("eafc_location_cb", location.get("name"), i);
                            }
                        }
                    }
                }
            }
        }

        // Download buttons of every entry are hidden together when download is not allowed or the
        // status is neither APPROVED nor DUE; e.g. an APPROVED bill with eafc_allow_download "0"
        // hides them, and so does a bill with "1" in UNSUBMIT.
        String allowDownload = (String) this.getModel().getValue("eafc_allow_download");
        Object billstatus = this.getModel().getValue("billstatus");
        // Both conditions are needed to keep the download buttons: download must be allowed ("1")
        // and the status must be APPROVED or DUE.
        if (!"1".equals(allowDownload)|| (!BorrowStatusEnum.APPROVED.getStatus().equals(billstatus)&&!BorrowStatusEnum.DUE.getStatus().equals(billstatus))) {
            this.getView().setVisible(false, "eafc_batchdown_file1","eafc_batchdown_file2","eafc_batchdown_pz","eafc_batchdown_dj",
                    "eafc_batchdown_fp","eafc_batchdown_yhhd","eafc_batchdown_zz","eafc_batchdown_mxz","eafc_batchdown_xjrj","eafc_batchdown_yhck",
                    "eafc_batchdown_gdzc","eafc_batchdown_nb","eafc_batchdown_bnb","eafc_batchdown_jb","eafc_batchdown_yb","eafc_batchdown_dzd",
                    "eafc_batchdown_sw","eafc_batchdown_ye","eafc_batchdown_cb");
        }
        // Batch view buttons depend on status alone: APPROVED and DUE bills keep them even when
        // download is not allowed.
        if((!BorrowStatusEnum.APPROVED.getStatus().equals(billstatus)&&!BorrowStatusEnum.DUE.getStatus().equals(billstatus))){
            this.getView().setVisible(false, "eafc_batch_view_file","eafc_batch_view_cb");
        }


        //初始状态为借阅案卷时，默认选中案卷单据体第一行并显示其卷内文件
        if ("2".equals(borrowWay)) {
            // Borrowing volumes opens with row 0 selected and its files shown, the same path a row
            // click takes through entryRowClick.
            int volumeCount = this.getModel().getEntryRowCount("eafc_eafc_entryentity");
            if (volumeCount>0) {
                EntryGrid entryGrid = this.getView().getControl("eafc_eafc_entryentity");
                entryGrid.selectRows(0);
                showVolumeInFileList(0);
            }
        }

    }

    /**
     * Rebuilds the reconciliation rows from source data: it takes the form's rows, or the old
     * bill's rows when the form has none, collects their relation ids, clears the entry and lets
     * addReconciliationItem reload each record, so values come from the source rather than from
     * the old bill.
     */
    private void addReconciliation(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_ye") ;
        if (dynamicObjects.isEmpty()&&null!=oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_ye");
        }
        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("eafc_relation_fid_ye")).toArray();
            this.getModel().deleteEntryData("eafc_entry_ye");
            addReconciliationItem(pkArray);
        }
    }

    /**
     * Tax declaration rows get the same rebuild: ids from eafc_relation_fid_sw, and the entry is
     * cleared first so addTaxItem, which only appends, does not double the rows.
     */
    private void addTax(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_sw");
        if (dynamicObjects.isEmpty()&&null!=oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_sw");
        }
        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("eafc_relation_fid_sw")).toArray();
            this.getModel().deleteEntryData("eafc_entry_sw");
            addTaxItem(pkArray);
        }
    }

    /**
     * Statement rows: ids from eafc_relation_fid_dzd go to addStatementItem after the entry is
     * emptied; with no rows on either side nothing changes.
     */
    private void addStatement(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_dzd");
        if (dynamicObjects.isEmpty()&&null!=oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_dzd");
        }
        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("eafc_relation_fid_dzd")).toArray();
            this.getModel().deleteEntryData("eafc_entry_dzd");
            addStatementItem(pkArray);
        }
    }

    /**
     * Monthly report rows: the old bill is read only when the form's own entry is empty, and a
     * record deleted at the source since then loads nothing, so the rebuilt entry can be shorter.
     */
    private void addMonth(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_yb");
        if (dynamicObjects.isEmpty()&&null!=oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_yb");
        }
        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("eafc_relation_fid_yb")).toArray();
            this.getModel().deleteEntryData("eafc_entry_yb");
            addMonthItem(pkArray);
        }
    }

    /**
     * Quarterly report rows: ids are read with getLong from eafc_relation_fid_jb, then the entry
     * is cleared and addQuarterItem appends one fresh row per record it loads.
     */
    private void addQuarter(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_jb");
        if (dynamicObjects.isEmpty()&&null!=oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_jb");
        }
        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("eafc_relation_fid_jb")).toArray();
            this.getModel().deleteEntryData("eafc_entry_jb");
            addQuarterItem(pkArray);
        }
    }

    /**
     * Half-year report rows follow the same rebuild through addHalfYearItem, keyed by
     * eafc_relation_fid_bnb.
     */
    private void addHalfYear(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_bnb");
        if (dynamicObjects.isEmpty()&&null!=oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_bnb");
        }
        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("eafc_relation_fid_bnb")).toArray();
            this.getModel().deleteEntryData("eafc_entry_bnb");
            addHalfYearItem(pkArray);
        }
    }

    /**
     * Annual report rows follow the same rebuild through addYearItem, keyed by
     * eafc_relation_fid_nb.
     */
    private void addYear(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_nb");
        if (dynamicObjects.isEmpty()&&null!=oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_nb");
        }
        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("eafc_relation_fid_nb")).toArray();
            this.getModel().deleteEntryData("eafc_entry_nb");
            addYearItem(pkArray);
        }
    }

    /**
     * Asset card rows are rebuilt through addAssetCardItem from the eafc_relation_fid_gdzc ids.
     */
    private void addAssetsCard(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_gdzc");
        if (dynamicObjects.isEmpty()&&null!=oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_gdzc");
        }
        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("eafc_relation_fid_gdzc")).toArray();
            this.getModel().deleteEntryData("eafc_entry_gdzc");
            addAssetCardItem(pkArray);
        }
    }

    /**
     * Bank deposit journal rows are rebuilt through addBankDepositItem from the
     * eafc_relation_fid_yhck ids.
     */
    private void addBankDeposit(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_yhck");
        if (dynamicObjects.isEmpty()&&null!=oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_yhck");
        }
        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("eafc_relation_fid_yhck")).toArray();
            this.getModel().deleteEntryData("eafc_entry_yhck");
            addBankDepositItem(pkArray);
        }
    }

    /**
     * Cash journal rows are rebuilt through addCashItem from the eafc_relation_fid_xjrj ids.
     */
    private void addCash(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_xjrj");
        if (dynamicObjects.isEmpty()&&null!=oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_xjrj");
        }
        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("eafc_relation_fid_xjrj")).toArray();
            this.getModel().deleteEntryData("eafc_entry_xjrj");
            addCashItem(pkArray);
        }
    }

    /**
     * Subledger rows are rebuilt through addSubledgerItem from the eafc_relation_fid_mxz ids.
     */
    private void addSubledger(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_mxz");
        if (dynamicObjects.isEmpty()&&null!=oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_mxz");
        }
        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("eafc_relation_fid_mxz")).toArray();
            this.getModel().deleteEntryData("eafc_entry_mxz");
            addSubledgerItem(pkArray);
        }
    }

    /**
     * Ledger rows are rebuilt through addLedgerItem from the eafc_relation_fid_zz ids.
     */
    private void addLedger(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_zz");
        if (dynamicObjects.isEmpty()&&null!=oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_zz");
        }
        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("eafc_relation_fid_zz")).toArray();
            this.getModel().deleteEntryData("eafc_entry_zz");
            addLedgerItem(pkArray);
        }
    }

    /**
     * Bank receipt rows are rebuilt through addBankItem from the eafc_relation_fid_yhhd ids.
     */
    private void addBank(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_yhhd");
        if (dynamicObjects.isEmpty()&&null!=oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_yhhd");
        }
        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("eafc_relation_fid_yhhd")).toArray();
            this.getModel().deleteEntryData("eafc_entry_yhhd");
            addBankItem(pkArray);
        }
    }

    /**
     * Invoice rows are read with getString because their relation field holds serial numbers, and
     * addInvoiceItem matches those against serial_no instead of loading by id.
     */
    private void addInvoice(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_fp");
        if (dynamicObjects.isEmpty()&&null!=oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_fp");
        }
        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getString("eafc_relation_fid_fp")).toArray();
            this.getModel().deleteEntryData("eafc_entry_fp");
            addInvoiceItem(pkArray);
        }
    }

    /**
     * Voucher rows are rebuilt through addVoucherItem from the eafc_relation_fid_pz ids.
     */
    private void addVoucher(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_pz");
        if (dynamicObjects.isEmpty()&&null!=oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_pz");
        }
        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("eafc_relation_fid_pz")).toArray();
            this.getModel().deleteEntryData("eafc_entry_pz");
            addVoucherItem(pkArray);
        }
    }

    /**
     * Bill rows are rebuilt through addBillItem from the eafc_relation_fid_dj ids.
     */
    private void addBill(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_dj");
        if (dynamicObjects.isEmpty()&&null!=oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_dj");
        }
        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("eafc_relation_fid_dj")).toArray();
            this.getModel().deleteEntryData("eafc_entry_dj");
            addBillItem(pkArray);
        }
    }

    /**
     * Fires before any field change; unless the bill is a renewal (eafc_bill_type "2"), the date
     * range's earliest pickable day is reset to now, while a renewal keeps the minimum set by
     * setRenewalData, the day after the old end.
     */
    public void beforePropertyChanged(PropertyChangedArgs e) {
        String billType = (String)this.getModel().getValue("eafc_bill_type");
        if (!"2".equals(billType)) {
            DateRangeEdit headFieldEdit = this.getView().getControl("eafc_daterangefield");
            headFieldEdit.setMinDate(new Date());
        }
    }

    /**
     * Closes the form when a message box with callback id "confirm_back" is closed; every other id
     * is ignored.
     */
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        switch(callBackId) {
            case "confirm_back":
                this.getView().close();
                break;
            default:
                break;
        }
    }




	/**
	 * Keeps dependent header fields in step with the edited field; each case reads the new value
	 * from the first change set entry only.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		switch (key) { // NOSONAR
			// Changing the borrower's name clears org, dept, phone and email; setUserInfo writes
			// eafc_borrow_user before the dept, email and phone, so if that write reaches this
			// case the clearing comes first and the refill is kept.
			case "eafc_borrow_user":
				getModel().setValue("eafc_borrow_org", "");
				getModel().setValue("eafc_borrow_dept", "");
				getModel().setValue("eafc_borrow_phone", "");
				getModel().setValue("eafc_borrow_email", "");
				break;
			// Picking a user refills name, dept and contact data through setUserInfo; clearing the
			// picker leaves the fields as they are.
			case "eafc_select_borrow_user":
				DynamicObject user = (DynamicObject) e.getChangeSet()[0].getNewValue();
				if(user != null){
					setUserInfo(user.getLong("id"));
				}
				break;
			// Reason type "10" shows the free-text reason and makes it mandatory on both the
			// control and the model property; any other type hides it and drops the requirement on
			// both.
			case "eafc_borrow_reason_type":
				String type = (String) e.getChangeSet()[0].getNewValue();
				getView().setVisible("10".equals(type), "eafc_borrow_reason");
				((FieldEdit)getView().getControl("eafc_borrow_reason")).setMustInput("10".equals(type));
				IDataEntityProperty borrowReason = getModel().getProperty("eafc_borrow_reason");
				((FieldProp) borrowReason).setMustInput("10".equals(type));
				break;
			// The dept text field holds only the picked org's name; clearing the picker leaves the
			// previous name in place.
			case "eafc_select_dept":
				DynamicObject dept = (DynamicObject) e.getChangeSet()[0].getNewValue();
				if(dept != null){
					getModel().setValue("eafc_borrow_dept",dept.get("name"));
				}
				break;
			// A new borrow way re-evaluates the box panel and empties the file, volume and box
			// entries, so rows picked for the previous way are not kept under the new one.
			case "eafc_borrow_way":
				codeShowForm();
				getModel().deleteEntryData("eafc_entryentity");  //案卷
				getModel().deleteEntryData("eafc_eafc_entryentity");   //文件
				getModel().deleteEntryData("eafc_entry_cb");  //盒
				break;
			// A new category re-runs codeShowForm for that category and drops only the box rows,
			// which belong to the old category.
			case "eafc_borrow_way_type":
				codeShowForm();
				getModel().deleteEntryData("eafc_entry_cb");
				break;
			// Keeps eafc_borrow_no equal to billno whenever billno changes, for example when a
			// code rule assigns it.
			case "billno":
				getModel().setValue("eafc_borrow_no",getModel().getValue("billno"));
				break;
			// Selection pages open focused on this org through NEW_FORM_FOCUS_ORG, so changing it
			// drops the file, volume and box rows picked under the old one; the other category
			// entries are kept.
			case "eafc_arcorg":
				getModel().deleteEntryData("eafc_entryentity");
				getModel().deleteEntryData("eafc_eafc_entryentity");
				getModel().deleteEntryData("eafc_entry_cb");
				break;
			default:
				break;
		}
	}

	/**
	 * Runs after each operation; add keys open the matching selection page, and that page's close
	 * callback later routes the picked records through closedCallBack to an add method.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String operateKey = args.getOperateKey();
		switch (operateKey){  // NOSONAR
		//添加凭证
			case "addvoucher":
				openAddVoucherPage();
				break;
			//添加账单
			case "addbill":
				openAddBillPage();
				break;
			//添加发票
			case "addinvoice":
				openAddInvoicePage();
				break;
			//添加文件
			case "addfile":
				openAddFilePage();
				break;
			//添加案卷
			case "addvolume":
				openAddVolumePage();
				break;
			//银行对账单
			case "addbank":
				openAddBankPage();
				break;
			// Only a successful submit refreshes, so the view reloads the stored status and its
			// button rules; a failed submit leaves the form as it was.
			case "submit":
				OperationResult operationResult = args.getOperationResult();
				if(operationResult.isSuccess()){
					//提交成功后再刷新当前页面
					this.getView().invokeOperation("refresh");
				}
				break;
			// After saving, eafc_borrow_no is set to the saved billno, which may have been
			// assigned during the save.
			case "save":
				String billno = (String)this.getModel().getValue("billno");
				getModel().setValue("eafc_borrow_no",getModel().getValue("billno"));
				break;
			//添加明细账
			case "addledger":
				openAddLedgerPage();
				break;
			//明细账-部门
			case "addsubledger":
				openAddSubledgerPage();
				break;
			//出纳账
			case "addcash":
				openAddCashPage();
				break;
			//银行存款
			case "addbankdeposit":
				openAddBankDepositPage();
				break;
			//固定资产卡片
			case "addassetscard":
				openAddAssetsCardPage();
				break;
			//年报
			case "addyear":
				openAddYearPage();
				break;
			//半年报
			case "addhalfyear":
				openAddHalfYearPage();
				break;
			//季报
			case "addquarter":
				openAddQuarterPage();
				break;
			//月报
			case "addmonth":
				openAddMonthPage();
				break;
			//银行对账单
			case "addstatement":
				addStatementPage();
				break;
			//纳税申报
			case "addtax":
				addTaxPage();
				break;
			//银行存款余额调节表
			case "addreconciliation":
				addReconciliationPage();
				break;
			default:
				break;
		}
	}


	/**
	 * Shows the box panel and its mapped fields only for borrow way "3" with a category that has a
	 * mapping record carrying at least one row; otherwise the category is cleared with a tip. With
	 * no category selected only a borrow way other than "3" changes the panel: it is hidden.
	 */
	private void codeShowForm(){
		//操作类型
		String borrowWay = (String) getModel().getValue("eafc_borrow_way");
		//分类
		DynamicObject borrowWayType = (DynamicObject) getModel().getValue("eafc_borrow_way_type");
		// With no category: borrow way "3" leaves the panel as it is so a category can still be
		// chosen, and any other way hides it.
		if(borrowWayType == null){
			if(!"3".equals(borrowWay)) getView().setVisible(false,"eafc_flexpanelap_cb");
			return;
		}
		long busId = borrowWayType.getLong("id");
		String busNum = borrowWayType.getString("number");
		BorrowApplyViewUtil viewUtil = new BorrowApplyViewUtil(getModel(),getView());
		//操作类型是实体档案
		if("3".equals(borrowWay) ){
			//查找映射表 看当前分类是否在配置表中配置了相关信息
			DynamicObject[] aruBorrowDyObjs = BusinessDataServiceHelper.load("fpy_aru_borrow_fieldrel",
					"id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,entryentity.id,entryentity.modifierfield,entryentity.modifydatefield,entryentity.fpy_src_fieldname,entryentity.fpy_tar_fieldname,entryentity.fpy_src_fieldnum,entryentity.fpy_tar_fieldnum,entryentity.fpy_tar_colname,fpy_business_type"
					,  new QFilter[]{new QFilter("fpy_business_type.id","=",busId)});
			// Without a mapping record for the category the choice is cleared with a tip; the
			// clearing goes through setValue, so the eafc_borrow_way_type case of propertyChanged
			// may run this method again with no category.
			if(aruBorrowDyObjs.length == 0 ){
				getView().showTipNotification("当前分类没配置映射表 ,请配置");
				getModel().setValue("eafc_borrow_way_type",null);
				return;
			}else if(aruBorrowDyObjs.length > 0 ){
				// Only the first mapping record found for the category is used when several exist;
				// an empty mapping entry also clears the category.
				DynamicObject aruBorrowDyObj = aruBorrowDyObjs[0];
				DynamicObjectCollection objectCollection = aruBorrowDyObj.getDynamicObjectCollection("entryentity");
				if(objectCollection.isEmpty()){
					getView().showTipNotification("当前分类的配置表没有配置映射关系 ,请配置");
					getModel().setValue("eafc_borrow_way_type",null);
					return;
				}
				// With mapping rows present the box panel is shown and
				// BorrowApplyViewUtil.customFieldVisible receives those rows.
				getView().setVisible(true,"eafc_flexpanelap_cb");
				viewUtil.customFieldVisible(objectCollection);
			}
		}else {
			getView().setVisible(false,"eafc_flexpanelap_cb");
		}
	}



	/**
	 * 按所选分类配置的布局报表打开选择页面
	 */
	private void addCustomCbPage() {
		// Both the archive org and the category must be chosen before the page opens; each missing
		// one stops the click with its own tip.
		DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
		if(arcOrg == null){
			this.getView().showTipNotification("请选择归档组织");
			return;
		}

		DynamicObject busDtoObj =  (DynamicObject) this.getModel().getValue("eafc_borrow_way_type");
		if(busDtoObj == null){
			this.getView().showTipNotification("请选择分类");
			return;
		}
		String busDtoNum = busDtoObj.getString("number");
		// The category's cached BusinessTypeDto supplies the report layout; an unknown number
		// throws KDBizException, which ends the click with that message.
		BusinessTypeDto businessTypeDto = BusinessTypeConfig.getBusinessObjCacheByBusNum(busDtoNum);
		if(businessTypeDto == null ){
			throw new KDBizException("没有找到三级分类");
		}
		// The page form id comes from the category, so each category opens its own layout report
		// instead of a fixed form.
		String formId = businessTypeDto.getLayoutReport();
		ReportShowParameter rsp = new ReportShowParameter();
		rsp.setFormId(formId);
		rsp.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss styleCss = new StyleCss();
		styleCss.setHeight("800");
		styleCss.setWidth("1200");
		rsp.getOpenStyle().setInlineStyleCss(styleCss);
		rsp.setCustomParam("selectdata", "selectdata");
		rsp.setCustomParam("parentViewId", this.getView().getPageId());
		rsp.setCustomParam("billstatus", this.getModel().getValue("billstatus"));
		rsp.setShowTitle(true);
		// Closing with a selection returns through closedCallBack as addCustomBusItem, which hands
		// the ids to BorrowApplyViewUtil.fullCusEntryDataById.
		rsp.setCloseCallBack(new CloseCallBack(this, "addCustomBusItem"));
		// arcOrg was checked above, so the focus org is always passed on this page.
		if(arcOrg != null){
			rsp.setCustomParam("NEW_FORM_FOCUS_ORG",arcOrg.getLong("id"));
		}
		rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY",getView().getEntityId());
		rsp.setHasRight(true);
		getView().showForm(rsp);
	}


	/**
	 * Opens the reconciliation report in a 1200 by 800 modal, focused on the archive org when one
	 * is set; the picked ids come back through closedCallBack as addReconciliationItem.
	 */
	private void addReconciliationPage() {
		ReportShowParameter rsp = new ReportShowParameter();
		rsp.setFormId("eafc_bank_reconciliation");
		rsp.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss styleCss = new StyleCss();
		styleCss.setHeight("800");
		styleCss.setWidth("1200");
		rsp.getOpenStyle().setInlineStyleCss(styleCss);
		rsp.setCustomParam("selectdata", "selectdata");
		rsp.setCustomParam("parentViewId", this.getView().getPageId());
		rsp.setCustomParam("billstatus", this.getModel().getValue("billstatus"));
		rsp.setShowTitle(true);
		rsp.setCloseCallBack(new CloseCallBack(this, "addReconciliationItem"));
		DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
		if(arcOrg != null){
			rsp.setCustomParam("NEW_FORM_FOCUS_ORG",arcOrg.getLong("id"));
		}
		rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY",getView().getEntityId());
		rsp.setHasRight(true);
		getView().showForm(rsp);
	}

	/**
	 * Tax declaration selection uses the same modal setup with eafc_tax_declaration_repo and
	 * returns through addTaxItem.
	 */
	private void addTaxPage() {
		ReportShowParameter rsp = new ReportShowParameter();
		rsp.setFormId("eafc_tax_declaration_repo");
		rsp.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss styleCss = new StyleCss();
		styleCss.setHeight("800");
		styleCss.setWidth("1200");
		rsp.getOpenStyle().setInlineStyleCss(styleCss);
		rsp.setCustomParam("selectdata", "selectdata");
		rsp.setCustomParam("parentViewId", this.getView().getPageId());
		rsp.setCustomParam("billstatus", this.getModel().getValue("billstatus"));
		rsp.setShowTitle(true);
		rsp.setCloseCallBack(new CloseCallBack(this, "addTaxItem"));
		DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
		if(arcOrg != null){
			rsp.setCustomParam("NEW_FORM_FOCUS_ORG",arcOrg.getLong("id"));
		}
		rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY",getView().getEntityId());
		rsp.setHasRight(true);
		getView().showForm(rsp);
	}

	/**
	 * 添加银行对账单页面
	 */
	private void addStatementPage(){
		// Bank statement selection uses eafc_fr_bank_statement and returns through
		// addStatementItem.
		ReportShowParameter rsp = new ReportShowParameter();
		rsp.setFormId("eafc_fr_bank_statement");
		rsp.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss styleCss = new StyleCss();
		styleCss.setHeight("800");
		styleCss.setWidth("1200");
		rsp.getOpenStyle().setInlineStyleCss(styleCss);
		rsp.setCustomParam("selectdata", "selectdata");
		rsp.setCustomParam("parentViewId", this.getView().getPageId());
		rsp.setCustomParam("billstatus", this.getModel().getValue("billstatus"));
		rsp.setShowTitle(true);
		rsp.setCloseCallBack(new CloseCallBack(this, "addStatementItem"));
		DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
		if(arcOrg != null){
			rsp.setCustomParam("NEW_FORM_FOCUS_ORG",arcOrg.getLong("id"));
		}
		rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY",getView().getEntityId());
		rsp.setHasRight(true);
		getView().showForm(rsp);
	}


	/**
	 * 月报
	 */
	private void openAddMonthPage(){
		// Monthly report selection uses eafc_fr_month_report and returns through addMonthItem.
		ReportShowParameter rsp = new ReportShowParameter();
		rsp.setFormId("eafc_fr_month_report");
		rsp.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss styleCss = new StyleCss();
		styleCss.setHeight("800");
		styleCss.setWidth("1200");
		rsp.getOpenStyle().setInlineStyleCss(styleCss);
		rsp.setCustomParam("selectdata", "selectdata");
		rsp.setCustomParam("parentViewId", this.getView().getPageId());
		rsp.setCustomParam("billstatus", this.getModel().getValue("billstatus"));
		rsp.setShowTitle(true);
		rsp.setCloseCallBack(new CloseCallBack(this, "addMonthItem"));
		DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
		if(arcOrg != null){
			rsp.setCustomParam("NEW_FORM_FOCUS_ORG",arcOrg.getLong("id"));
		}
		rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY",getView().getEntityId());
		rsp.setHasRight(true);
		getView().showForm(rsp);
	}

	/**
	 * 季报
	 */
	private void openAddQuarterPage(){
		// Quarterly report selection uses eafc_fr_quarter_report and returns through
		// addQuarterItem.
		ReportShowParameter rsp = new ReportShowParameter();
		rsp.setFormId("eafc_fr_quarter_report");
		rsp.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss styleCss = new StyleCss();
		styleCss.setHeight("800");
		styleCss.setWidth("1200");
		rsp.getOpenStyle().setInlineStyleCss(styleCss);
		rsp.setCustomParam("selectdata", "selectdata");
		rsp.setCustomParam("parentViewId", this.getView().getPageId());
		rsp.setCustomParam("billstatus", this.getModel().getValue("billstatus"));
		rsp.setShowTitle(true);
		rsp.setCloseCallBack(new CloseCallBack(this, "addQuarterItem"));
		DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
		if(arcOrg != null){
			rsp.setCustomParam("NEW_FORM_FOCUS_ORG",arcOrg.getLong("id"));
		}
		rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY",getView().getEntityId());
		rsp.setHasRight(true);
		getView().showForm(rsp);
	}


	/**
	 * 半年报
	 */
	private void openAddHalfYearPage(){
		// Half-year report selection uses eafc_fr_half_year_report and returns through
		// addHalfYearItem.
		ReportShowParameter rsp = new ReportShowParameter();
		rsp.setFormId("eafc_fr_half_year_report");
		rsp.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss styleCss = new StyleCss();
		styleCss.setHeight("800");
		styleCss.setWidth("1200");
		rsp.getOpenStyle().setInlineStyleCss(styleCss);
		rsp.setCustomParam("selectdata", "selectdata");
		rsp.setCustomParam("parentViewId", this.getView().getPageId());
		rsp.setCustomParam("billstatus", this.getModel().getValue("billstatus"));
		rsp.setShowTitle(true);
		rsp.setCloseCallBack(new CloseCallBack(this, "addHalfYearItem"));
		DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
		if(arcOrg != null){
			rsp.setCustomParam("NEW_FORM_FOCUS_ORG",arcOrg.getLong("id"));
		}
		rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY",getView().getEntityId());
		rsp.setHasRight(true);
		getView().showForm(rsp);
	}



	/**
	 * 年报
	 */
	private void openAddYearPage(){
		// Annual report selection uses eafc_fr_year_report and returns through addYearItem.
		ReportShowParameter rsp = new ReportShowParameter();
		rsp.setFormId("eafc_fr_year_report");
		rsp.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss styleCss = new StyleCss();
		styleCss.setHeight("800");
		styleCss.setWidth("1200");
		rsp.getOpenStyle().setInlineStyleCss(styleCss);
		rsp.setCustomParam("selectdata", "selectdata");
		rsp.setCustomParam("parentViewId", this.getView().getPageId());
		rsp.setCustomParam("billstatus", this.getModel().getValue("billstatus"));
		rsp.setShowTitle(true);
		rsp.setCloseCallBack(new CloseCallBack(this, "addYearItem"));
		DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
		if(arcOrg != null){
			rsp.setCustomParam("NEW_FORM_FOCUS_ORG",arcOrg.getLong("id"));
		}
		rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY",getView().getEntityId());
		rsp.setHasRight(true);
		getView().showForm(rsp);
	}


	/**
	 * 固定资产卡片页面
	 */
	private void openAddAssetsCardPage() {
		// Asset card selection uses eafc_fr_assetscard_report; its action id is addAssetCardItem,
		// which closedCallBack matches exactly.
		ReportShowParameter rsp = new ReportShowParameter();
		rsp.setFormId("eafc_fr_assetscard_report");
		rsp.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss styleCss = new StyleCss();
		styleCss.setHeight("800");
		styleCss.setWidth("1200");
		rsp.getOpenStyle().setInlineStyleCss(styleCss);
		rsp.setCustomParam("selectdata", "selectdata");
		rsp.setCustomParam("parentViewId", this.getView().getPageId());
		rsp.setCustomParam("billstatus", this.getModel().getValue("billstatus"));
		rsp.setShowTitle(true);
		rsp.setCloseCallBack(new CloseCallBack(this, "addAssetCardItem"));
		DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
		if(arcOrg != null){
			rsp.setCustomParam("NEW_FORM_FOCUS_ORG",arcOrg.getLong("id"));
		}
		rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY",getView().getEntityId());
		rsp.setHasRight(true);
		getView().showForm(rsp);
	}

	/**
	 * 银行存款日记账
	 */
	private void openAddBankDepositPage(){
		// Bank deposit journal selection uses eafc_fr_bankdeposit and returns through
		// addBankDepositItem.
		ReportShowParameter rsp = new ReportShowParameter();
		rsp.setFormId("eafc_fr_bankdeposit");
		rsp.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss styleCss = new StyleCss();
		styleCss.setHeight("800");
		styleCss.setWidth("1200");
		rsp.getOpenStyle().setInlineStyleCss(styleCss);
		rsp.setCustomParam("selectdata", "selectdata");
		rsp.setCustomParam("parentViewId", this.getView().getPageId());
		rsp.setCustomParam("billstatus", this.getModel().getValue("billstatus"));
		rsp.setShowTitle(true);
		rsp.setCloseCallBack(new CloseCallBack(this, "addBankDepositItem"));
		DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
		if(arcOrg != null){
			rsp.setCustomParam("NEW_FORM_FOCUS_ORG",arcOrg.getLong("id"));
		}
		rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY",getView().getEntityId());
		rsp.setHasRight(true);
		getView().showForm(rsp);
	}

	/**
	 * 出纳账页面
	 */
	private void openAddCashPage() {
		// Cash journal selection uses eafc_fr_cash_report and returns through addCashItem.
		ReportShowParameter rsp = new ReportShowParameter();
		rsp.setFormId("eafc_fr_cash_report");
		rsp.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss styleCss = new StyleCss();
		styleCss.setHeight("800");
		styleCss.setWidth("1200");
		rsp.getOpenStyle().setInlineStyleCss(styleCss);
		rsp.setCustomParam("selectdata", "selectdata");
		rsp.setCustomParam("parentViewId", this.getView().getPageId());
		rsp.setCustomParam("billstatus", this.getModel().getValue("billstatus"));
		rsp.setShowTitle(true);
		rsp.setCloseCallBack(new CloseCallBack(this, "addCashItem"));
		DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
		if(arcOrg != null){
			rsp.setCustomParam("NEW_FORM_FOCUS_ORG",arcOrg.getLong("id"));
		}
		rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY",getView().getEntityId());
		rsp.setHasRight(true);
		getView().showForm(rsp);
	}



	/**
	 * Subledger selection, opened by the addsubledger operation, returns through addSubledgerItem.
	 */
	private void openAddSubledgerPage() {

		// 打开明细账报表选择页
		ReportShowParameter rsp = new ReportShowParameter();
		rsp.setFormId("eafc_fr_subledger_report");
		rsp.getOpenStyle().setShowType(ShowType.Modal);

		StyleCss styleCss = new StyleCss();
		// All selection pages use the same modal size of 1200 by 800.
		styleCss.setHeight("800");
		styleCss.setWidth("1200");
		rsp.getOpenStyle().setInlineStyleCss(styleCss);

		rsp.setCustomParam("selectdata", "selectdata");
		rsp.setCustomParam("parentViewId", this.getView().getPageId());
		rsp.setCustomParam("billstatus", this.getModel().getValue("billstatus"));
		rsp.setShowTitle(true);
		rsp.setCloseCallBack(new CloseCallBack(this, "addSubledgerItem"));

		DynamicObject arcOrg = ((DynamicObject) this.getModel().getValue("eafc_arcorg"));
		if (arcOrg != null) {
			rsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
		}
		rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", this.getView().getEntityId());
		rsp.setHasRight(true);
		this.getView().showForm(rsp);
	}

	/**
	 * Ledger selection, opened by the addledger operation, returns through addLedgerItem.
	 */
	private void openAddLedgerPage() {

		// 打开总账报表选择页
		ReportShowParameter rsp = new ReportShowParameter();
		rsp.setFormId("eafc_fr_ledger_report");
		rsp.getOpenStyle().setShowType(ShowType.Modal);

		StyleCss styleCss = new StyleCss();
		styleCss.setHeight("800");
		styleCss.setWidth("1200");
		rsp.getOpenStyle().setInlineStyleCss(styleCss);

		rsp.setCustomParam("selectdata", "selectdata");
		rsp.setCustomParam("parentViewId", this.getView().getPageId());
		rsp.setCustomParam("billstatus", this.getModel().getValue("billstatus"));
		rsp.setShowTitle(true);
		rsp.setCloseCallBack(new CloseCallBack(this, "addLedgerItem"));

		DynamicObject arcOrg = ((DynamicObject) this.getModel().getValue("eafc_arcorg"));
		if (arcOrg != null) {
			rsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
		}
		rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", this.getView().getEntityId());
		rsp.setHasRight(true);
		this.getView().showForm(rsp);
	}

	/**
	 * Bank receipt search, opened by the addbank operation, returns through addBankItem.
	 */
	private void openAddBankPage() {

		// 打开银行档案查询页
		ReportShowParameter rsp = new ReportShowParameter();
		rsp.setFormId("eafc_bank_search");
		rsp.getOpenStyle().setShowType(ShowType.Modal);

		StyleCss styleCss = new StyleCss();
		styleCss.setHeight("800");
		styleCss.setWidth("1200");
		rsp.getOpenStyle().setInlineStyleCss(styleCss);

		rsp.setCustomParam("selectdata", "selectdata");
		rsp.setCustomParam("parentViewId", this.getView().getPageId());
		rsp.setCustomParam("billstatus", this.getModel().getValue("billstatus"));
		rsp.setShowTitle(true);
		rsp.setCloseCallBack(new CloseCallBack(this, "addBankItem"));

		DynamicObject arcOrg = ((DynamicObject) this.getModel().getValue("eafc_arcorg"));
		if (arcOrg != null) {
			rsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
		}
		rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", this.getView().getEntityId());
		rsp.setHasRight(true);
		this.getView().showForm(rsp);
	}

	/**
	 * Routes a closed selection page to the add method named by its action id; each id matches a
	 * CloseCallBack set when that page was opened, and unknown ids do nothing.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// No return data means the page closed without a selection, so no rows are added and no
		// header field changes.
		if (closedCallBackEvent.getReturnData() == null) {
			return;
		}
		String actionId = closedCallBackEvent.getActionId();
		// The selection page must return an Object array; any other return type fails this cast.
		Object[] pkArray = (Object[]) closedCallBackEvent.getReturnData();
		switch (actionId) {
			case "addFileItem":
				addFileItem(pkArray);
				break;
			case "addVolumeItem":
				addVolumeItem(pkArray);
				break;
			case "addVoucherItem":
				addVoucherItem(pkArray);
				break;
			// 单据
			case "addBillItem":
				addBillItem(pkArray);
				break;
			// 发票
			case "addInvoiceItem":
				addInvoiceItem(pkArray);
				break;
			case "addBankItem":
				addBankItem(pkArray);
				break;
			// 总账
			case "addLedgerItem":
				addLedgerItem(pkArray);
				break;
			// 明细账
			case "addSubledgerItem":
				addSubledgerItem(pkArray);
				break;
			case "addCashItem":
				addCashItem(pkArray);
				break;
			case "addBankDepositItem":
				addBankDepositItem(pkArray);
				break;
			// 固定资产卡片
			case "addAssetCardItem":
				addAssetCardItem(pkArray);
				break;
			// 年报
			case "addYearItem":
				addYearItem(pkArray);
				break;
			case "addHalfYearItem":
				addHalfYearItem(pkArray);
				break;
			// 季报
			case "addQuarterItem":
				addQuarterItem(pkArray);
				break;
			case "addMonthItem":
				addMonthItem(pkArray);
				break;
			case "addStatementItem":
				addStatementItem(pkArray);
				break;
			// 纳税申报表
			case "addTaxItem":
				addTaxItem(pkArray);
				break;
			// 银行余额调节表
			case "addReconciliationItem":
				addReconciliationItem(pkArray);
				break;
			// 扩展业务
			case "addCustomBusItem":
				addCustomBusItem(pkArray);
				break;
			default:
				break;
		}
	}

	/**
	 * 扩展业务
	 *
	 * @param pkArray
	 */
	private void addCustomBusItem(Object[] pkArray) {
		// Custom category rows are filled by BorrowApplyViewUtil from the picked ids as a list;
		// this method itself sets no header field.
		BorrowApplyViewUtil viewUtil = new BorrowApplyViewUtil(getModel(), getView());
		List<Object> pkList = Arrays.stream(pkArray).collect(Collectors.toList());
		viewUtil.fullCusEntryDataById(pkList);
	}


	/**
	 * 银行余额调节表
	 *
	 * @param pkArray
	 */
	private void addReconciliationItem(Object[] pkArray) {

		// Selection pages may return ids as strings; each string becomes a Long and other values
		// pass unchanged, e.g. ["101", 102L] becomes [101L, 102L]; a non-numeric string throws
		// NumberFormatException.
		pkArray = Arrays.stream(pkArray).map(pk -> {
			if (pk instanceof String) {
				pk = Long.parseLong((String) pk);
			}
			return pk;
		}).toArray();
		// Loads the reconciliation records for the ids; an empty result adds no rows and leaves
		// the header untouched.
		DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_bank_reconciliatio"));
		if (eafcVolume == null || eafcVolume.length == 0) {
			return;
		}
		StringBuilder idList = new StringBuilder();
		// batchCreateNewEntryRow appends as many rows as records and returns their indexes, so
		// index[i] is the row for the i-th loaded record; rows already in the entry stay.
		int[] index = getModel().batchCreateNewEntryRow("eafc_entry_ye", eafcVolume.length);
		int i = 0;
		for (DynamicObject value : eafcVolume) {
			getModel().setValue("eafc_arcorg_ye", value.get("eafc_arcorg"), index[i]);
			getModel().setValue("eafc_org_ye", value.get("org"), index[i]);
			getModel().setValue("eafc_book_type_ye", value.get("eafc_book_type"), index[i]);
			getModel().setValue("eafc_period_new_ye", value.get("eafc_period_new"), index[i]);
			getModel().setValue("eafc_biz_date_ye", value.get("eafc_biz_date"), index[i]);
			getModel().setValue("eafc_archivenum_ye", value.get("eafc_archivenum"), index[i]);
			getModel().setValue("eafc_bank_account_name_ye", value.get("eafc_bank_account_name"), index[i]);
			getModel().setValue("eafc_bank_account_ye", value.get("eafc_bank_account"), index[i]);
			getModel().setValue("eafc_eafc_opening_bank_ye", value.get("eafc_opening_bank"), index[i]);
			getModel().setValue("eafc_journal_balance_ye", value.get("eafc_journal_balance"), index[i]);
			getModel().setValue("eafc_statement_balance_ye", value.get("eafc_statement_balance"), index[i]);
			getModel().setValue("eafc_business_balance_ye", value.get("eafc_business_balance"), index[i]);
			getModel().setValue("eafc_diff_balance_ye", value.get("eafc_diff_balance"), index[i]);
			getModel().setValue("eafc_currency_ye", value.get("eafc_currency"), index[i]);
			getModel().setValue("eafc_register_ye", value.get("eafc_register"), index[i]);
			getModel().setValue("eafc_register_time_ye", value.getDate("eafc_register_time"), index[i]);
			getModel().setValue("eafc_relation_fid_ye", value.get("id"), index[i]);
			// 查询档案保存的位置
			DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
			if (null != baseBill) {
				DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
				if (null != location) {
					getModel().setValue("eafc_location_reco", location.get("name"), index[i]);
				}
			}
			// 判断档案可不可在线查看和借阅
			if (!"1".equals(value.get("eafc_entity_status"))) {
				getModel().setValue("item_eafc_borrow_type", "2");

			}
			// Ids are joined with commas and the trailing comma removed, e.g. 7, 8 and 9 give
			// "7,8,9"; the builder is never empty here because at least one record loaded.
			idList.append(value.get("id")).append(",");
			i++;
		}
		idList.deleteCharAt(idList.lastIndexOf(","));
		// eafc_relation_fid_lists is overwritten, not extended, so it holds only the ids of the
		// latest batch added through any add method.
		getModel().setValue("eafc_relation_fid_lists", idList);
	}

	/**
	 * 纳税申报表
	 *
	 * @param pkArray
	 */
	private void addTaxItem(Object[] pkArray) {
		pkArray = Arrays.stream(pkArray).map(pk -> {
			if (pk instanceof String) {
				pk = Long.parseLong((String) pk);
			}
			return pk;
		}).toArray();
		// Tax declarations are loaded from eafc_tax_declaration_src after the same string-to-Long
		// normalising.
		DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_tax_declaration_src"));
		if (eafcVolume == null || eafcVolume.length == 0) {
			return;
		}
		StringBuilder idList = new StringBuilder();
		// One new row per loaded tax record; every field below is written to that record's row
		// index[i].
		int[] index = getModel().batchCreateNewEntryRow("eafc_entry_sw", eafcVolume.length);
		int i = 0;
		for (DynamicObject value : eafcVolume) {
			getModel().setValue("eafc_arcorg_sw", value.get("eafc_arcorg"), index[i]);
			getModel().setValue("eafc_org_sw", value.get("org"), index[i]);
			getModel().setValue("eafc_book_type_sw", value.get("eafc_book_type"), index[i]);
			getModel().setValue("eafc_period_new_sw", value.get("eafc_period_new"), index[i]);
			getModel().setValue("eafc_archivenum_sw", value.get("eafc_archivenum"), index[i]);
			getModel().setValue("eafc_type_sw", value.get("eafc_type"), index[i]);
			getModel().setValue("eafc_eafc_tax_limit_sw", value.get("eafc_eafc_tax_limit"), index[i]);
			getModel().setValue("eafc_tax_period_sw", value.get("eafc_tax_period"), index[i]);
			getModel().setValue("eafc_tax_type_sw", value.get("eafc_tax_type"), index[i]);
			getModel().setValue("eafc_paid_amount_sw", value.get("eafc_paid_amount"), index[i]);
			getModel().setValue("eafc_payable_amount_sw", value.get("eafc_payable_amount"), index[i]);
			getModel().setValue("eafc_owed_amount_sw", value.get("eafc_owed_amount"), index[i]);
			getModel().setValue("eafc_total_payable_amount", value.get("eafc_total_payable_amount"), index[i]);
			getModel().setValue("eafc_declarer_sw", value.get("eafc_declarer"), index[i]);
			getModel().setValue("eafc_declare_status_sw", value.get("eafc_declare_status"), index[i]);
			getModel().setValue("eafc_pay_status_sw", value.get("eafc_pay_status"), index[i]);
			getModel().setValue("eafc_pay_date_sw", value.getDate("eafc_pay_date"), index[i]);
			getModel().setValue("eafc_defer_pay_apply_sw", value.get("eafc_defer_pay_apply"), index[i]);
			getModel().setValue("eafc_tax_code_sw", value.get("eafc_tax_code"), index[i]);
			getModel().setValue("eafc_tax_name_sw", value.get("eafc_tax_name"), index[i]);
			getModel().setValue("eafc_voucherorgnumber_sw", value.get("eafc_voucherorgnumber"), index[i]);
			getModel().setValue("eafc_voucherorgname_sw", value.get("eafc_voucherorgname"), index[i]);
			getModel().setValue("eafc_business_date_sw", value.getDate("eafc_business_date"), index[i]);
			getModel().setValue("eafc_register_sw", value.get("eafc_register"), index[i]);
			getModel().setValue("eafc_register_time_sw", value.getDate("eafc_register_time"), index[i]);
			getModel().setValue("eafc_relation_fid_sw", value.get("id"), index[i]);
			// 查询档案保存的位置
			DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
			// Location stays empty unless an eafc_base_bill with this tax record's id has a shelf
			// location.
			if (null != baseBill) {
				DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
				if (null != location) {
					getModel().setValue("eafc_location_tax", location.get("name"), index[i]);
				}
			}
			// 判断档案可不可在线查看和借阅
			if (!"1".equals(value.get("eafc_entity_status"))) {
				// A tax record not in entity status "1" marks the whole bill with borrow type "2".
				getModel().setValue("item_eafc_borrow_type", "2");

			}
			idList.append(value.get("id")).append(",");
			i++;
		}
		// The trailing comma is removed before the list replaces eafc_relation_fid_lists.
		idList.deleteCharAt(idList.lastIndexOf(","));
		getModel().setValue("eafc_relation_fid_lists", idList);
	}

	/**
	 * 对账单
	 *
	 * @param pkArray
	 */
	private void addStatementItem(Object[] pkArray) {
		pkArray = Arrays.stream(pkArray).map(pk -> {
			if (pk instanceof String) {
				pk = Long.parseLong((String) pk);
			}
			return pk;
		}).toArray();
		// Bank statement records come from eafc_bank_statement; no record loaded means no rows and
		// no header change.
		DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_bank_statement"));
		if (eafcVolume == null || eafcVolume.length == 0) {
			return;
		}
		StringBuilder idList = new StringBuilder();
		int[] index = getModel().batchCreateNewEntryRow("eafc_entry_dzd", eafcVolume.length);
		int i = 0;
		for (DynamicObject value : eafcVolume) {
			getModel().setValue("eafc_arcorg_dzd", value.get("eafc_arcorg"), index[i]);
			getModel().setValue("eafc_org_dzd", value.get("org"), index[i]);
			getModel().setValue("eafc_book_type_dzd", value.get("eafc_book_type"), index[i]);
			getModel().setValue("eafc_period_new_dzd", value.get("eafc_period_new"), index[i]);
			getModel().setValue("eafc_biz_date_dzd", value.getDate("eafc_biz_date"), index[i]);
			getModel().setValue("eafc_archivenum_dzd", value.get("eafc_archivenum"), index[i]);
			getModel().setValue("eafc_bank_account_dzd", value.get("eafc_bank_account"), index[i]);
			getModel().setValue("eafc_account_name_dzd", value.get("eafc_account_name"), index[i]);
			getModel().setValue("eafc_debit_amount_dzd", value.get("eafc_debit_amount"), index[i]);
			getModel().setValue("eafc_credit_amount_dzd", value.get("eafc_credit_amount"), index[i]);
			getModel().setValue("eafc_credit_num_dzd", value.get("eafc_credit_num"), index[i]);
			getModel().setValue("eafc_currency_dzd", value.get("eafc_currency"), index[i]);
			getModel().setValue("eafc_register_dzd", value.get("eafc_register"), index[i]);
			getModel().setValue("eafc_register_time_dzd", value.getDate("eafc_register_time"), index[i]);
			// eafc_relation_fid_dzd keeps the source id, which batchdown later parses back to a
			// Long for the download job.
			getModel().setValue("eafc_relation_fid_dzd", value.get("id"), index[i]);
			// 查询档案保存的位置
			DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
			if (null != baseBill) {
				DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
				if (null != location) {
					getModel().setValue("eafc_location_stateme", location.get("name"), index[i]);
				}
			}
			// 判断档案可不可在线查看和借阅
			if (!"1".equals(value.get("eafc_entity_status"))) {
				// One statement record outside entity status "1" is enough to set the header
				// borrow type to "2".
				getModel().setValue("item_eafc_borrow_type", "2");

			}
			idList.append(value.get("id")).append(",");
			i++;
		}
		// Only this batch's ids end up in eafc_relation_fid_lists.
		idList.deleteCharAt(idList.lastIndexOf(","));
		getModel().setValue("eafc_relation_fid_lists", idList);
	}

	/**
	 * 财务月报
	 *
	 * @param pkArray
	 */
	private void addMonthItem(Object[] pkArray) {
		pkArray = Arrays.stream(pkArray).map(pk -> {
			if (pk instanceof String) {
				pk = Long.parseLong((String) pk);
			}
			return pk;
		}).toArray();
		// Monthly reports are loaded from eafc_report_month by the normalised ids.
		DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_report_month"));
		if (eafcVolume == null || eafcVolume.length == 0) {
			return;
		}
		StringBuilder idList = new StringBuilder();
		// Rows are appended after any monthly rows already present.
		int[] index = getModel().batchCreateNewEntryRow("eafc_entry_yb", eafcVolume.length);
		int i = 0;
		for (DynamicObject value : eafcVolume) {
			getModel().setValue("eafc_arcorg_yb", value.get("eafc_arcorg"), index[i]);
			getModel().setValue("eafc_org_yb", value.get("org"), index[i]);
			getModel().setValue("eafc_book_type_yb", value.get("eafc_book_type"), index[i]);
			getModel().setValue("eafc_year_yb", value.get("eafc_year"), index[i]);
			getModel().setValue("eafc_period_new_yb", value.get("eafc_period_new"), index[i]);
			getModel().setValue("eafc_archivenum_yb", value.get("eafc_archivenum"), index[i]);
			getModel().setValue("eafc_type_yb", value.get("eafc_type"), index[i]);
			getModel().setValue("eafc_voucherorgnumber_yb", value.get("eafc_voucherorgnumber"), index[i]);
			getModel().setValue("eafc_voucherorgname_yb", value.get("eafc_voucherorgname"), index[i]);
			getModel().setValue("eafc_currency_yb", value.get("eafc_currency"), index[i]);
			getModel().setValue("eafc_register_yb", value.get("eafc_register"), index[i]);
			getModel().setValue("eafc_register_time_yb", value.getDate("eafc_register_time"), index[i]);
			// eafc_relation_fid_yb keeps the source id, which the eafc_type_yb hyperlink and the
			// batch download both read.
			getModel().setValue("eafc_relation_fid_yb", value.get("id"), index[i]);
			// 查询档案保存的位置
			DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
			if (null != baseBill) {
				DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
				if (null != location) {
					getModel().setValue("eafc_location_month", location.get("name"), index[i]);
				}
			}
			// 判断档案可不可在线查看和借阅
			if (!"1".equals(value.get("eafc_entity_status"))) {
				// Same header flag rule: status other than "1" sets item_eafc_borrow_type to "2".
				getModel().setValue("item_eafc_borrow_type", "2");

			}
			idList.append(value.get("id")).append(",");
			i++;
		}
		// The comma-joined id list of this batch replaces the previous one.
		idList.deleteCharAt(idList.lastIndexOf(","));
		getModel().setValue("eafc_relation_fid_lists", idList);
	}



    /**
     * 添加季度卷
     *
     * @param pkArray 季度卷主键
     */
    private void addQuarterItem(Object[] pkArray) {
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) {
                pk = Long.parseLong((String) pk);
            }
            return pk;
        }).toArray();
        // With no loaded record the method returns before any row is created or the header is
        // touched.
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_report_quarter"));
        if (eafcVolume == null || eafcVolume.length == 0) return;
        StringBuilder idList = new StringBuilder();
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_jb", eafcVolume.length);
        int i = 0;
        for (DynamicObject value : eafcVolume) {
            getModel().setValue("eafc_arcorg_jb", value.get("eafc_arcorg"), index[i]);//档案机构
            getModel().setValue("eafc_org_jb", value.get("org"), index[i]);//核算主体
            getModel().setValue("eafc_book_type_jb", value.get("eafc_book_type"), index[i]);//账簿类型
            getModel().setValue("eafc_year_jb", value.get("eafc_year"), index[i]);//会计年度
            getModel().setValue("eafc_quarter_jb", value.get("eafc_quarter"), index[i]);//会计季度
            getModel().setValue("eafc_period_new_jb", value.get("eafc_period_new"), index[i]);//会计期间
            getModel().setValue("eafc_archivenum_jb", value.get("eafc_archivenum"), index[i]);//档号
            getModel().setValue("eafc_type_jb", value.get("eafc_type"), index[i]);//档案类型
            getModel().setValue("eafc_voucherorgnumber_jb", value.get("eafc_voucherorgnumber"), index[i]);//凭证组织编码
            getModel().setValue("eafc_voucherorgname_jb", value.get("eafc_voucherorgname"), index[i]);//凭证组织名称

            getModel().setValue("eafc_currency_jb", value.get("eafc_currency"), index[i]);//币别
            getModel().setValue("eafc_register_jb", value.get("eafc_register"), index[i]);//登记人
            getModel().setValue("eafc_register_time_jb", value.getDate("eafc_register_time"), index[i]);//登记时间

            // The relation id links the row back to its record for the eafc_type_jb hyperlink and
            // for batch download.
            getModel().setValue("eafc_relation_fid_jb", value.get("id"), index[i]);//关联单据id
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if (null != baseBill) {
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if (null != location) {
                    getModel().setValue("eafc_location_quarter", location.get("name"), index[i]);//位置
                }
            }
            // A quarterly record outside entity status "1" sets the header borrow type to "2".
            if (!"1".equals(value.get("eafc_entity_status"))) {
                getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            i++;
        }

        // The joined ids of this batch replace eafc_relation_fid_lists.
        idList.deleteCharAt(idList.lastIndexOf(","));
        getModel().setValue("eafc_relation_fid_lists", idList);
    }

    /**
     * 添加半年度卷
     *
     * @param pkArray 半年度卷主键
     */
    private void addHalfYearItem(Object[] pkArray) {
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) {
                pk = Long.parseLong((String) pk);
            }
            return pk;
        }).toArray();
        // Half-year reports are loaded from eafc_report_half_year; an empty result ends the
        // method.
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_report_half_year"));
        if (eafcVolume == null || eafcVolume.length == 0) return;
        StringBuilder idList = new StringBuilder();
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_bnb", eafcVolume.length);
        int i = 0;
        for (DynamicObject value : eafcVolume) {
            getModel().setValue("eafc_arcorg_bnb", value.get("eafc_arcorg"), index[i]);//档案机构
            getModel().setValue("eafc_org_bnb", value.get("org"), index[i]);//核算主体
            getModel().setValue("eafc_book_type_bnb", value.get("eafc_book_type"), index[i]);//账簿类型
            getModel().setValue("eafc_year_bnb", value.get("eafc_year"), index[i]);//会计年度
            getModel().setValue("eafc_half_year_bnb", value.get("eafc_half_year"), index[i]);//半年度
            getModel().setValue("eafc_period_new_bnb", value.get("eafc_period_new"), index[i]);//会计期间
            getModel().setValue("eafc_archivenum_bnb", value.get("eafc_archivenum"), index[i]);//档号
            getModel().setValue("eafc_type_bnb", value.get("eafc_type"), index[i]);//档案类型
            getModel().setValue("eafc_voucherorgnumber_bnb", value.get("eafc_voucherorgnumber"), index[i]);//凭证组织编码
            getModel().setValue("eafc_voucherorgname_bnb", value.get("eafc_voucherorgname"), index[i]);//凭证组织名称

            getModel().setValue("eafc_currency_bnb", value.get("eafc_currency"), index[i]);//币别
            getModel().setValue("eafc_register_bnb", value.get("eafc_register"), index[i]);//登记人
            getModel().setValue("eafc_register_time_bnb", value.getDate("eafc_register_time"), index[i]);//登记时间

            // The relation id feeds the eafc_type_bnb hyperlink and the half-year download.
            getModel().setValue("eafc_relation_fid_bnb", value.get("id"), index[i]);//关联单据id
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if (null != baseBill) {
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if (null != location) {
                    getModel().setValue("eafc_location_halfyear", location.get("name"), index[i]);//位置
                }
            }
            // Same header flag rule for half-year records.
            if (!"1".equals(value.get("eafc_entity_status"))) {
                getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            i++;
        }

        // This batch's ids replace eafc_relation_fid_lists.
        idList.deleteCharAt(idList.lastIndexOf(","));
        getModel().setValue("eafc_relation_fid_lists", idList);
    }

    /**
     * 添加年度卷
     *
     * @param pkArray 年度卷主键
     */
    private void addYearItem(Object[] pkArray) {
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) {
                pk = Long.parseLong((String) pk);
            }
            return pk;
        }).toArray();

        // Annual reports are loaded from eafc_report_year; an empty result ends the method.
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_report_year"));
        if (eafcVolume == null || eafcVolume.length == 0) return;
        StringBuilder idList = new StringBuilder();
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_nb", eafcVolume.length);
        int i = 0;
        for (DynamicObject value : eafcVolume) {
            getModel().setValue("eafc_arcorg_nb", value.get("eafc_arcorg"), index[i]);//档案机构
            getModel().setValue("eafc_org_nb", value.get("org"), index[i]);//核算主体
            getModel().setValue("eafc_book_type_nb", value.get("eafc_book_type"), index[i]);//账簿类型
            getModel().setValue("eafc_year_nb", value.get("eafc_year"), index[i]);//会计年度
            getModel().setValue("eafc_period_new_nb", value.get("eafc_period_new"), index[i]);//会计期间
            getModel().setValue("eafc_archivenum_nb", value.get("eafc_archivenum"), index[i]);//档号
            getModel().setValue("eafc_type_nb", value.get("eafc_type"), index[i]);//档案类型
            getModel().setValue("eafc_voucherorgnumber_nb", value.get("eafc_voucherorgnumber"), index[i]);//凭证组织编码
            getModel().setValue("eafc_voucherorgname_nb", value.get("eafc_voucherorgname"), index[i]);//凭证组织名称

            getModel().setValue("eafc_currency_nb", value.get("eafc_currency"), index[i]);//币别
            getModel().setValue("eafc_register_nb", value.get("eafc_register"), index[i]);//登记人
            getModel().setValue("eafc_register_time_nb", value.getDate("eafc_register_time"), index[i]);//登记时间

            // The relation id feeds the eafc_type_nb hyperlink and the annual download.
            getModel().setValue("eafc_relation_fid_nb", value.get("id"), index[i]);//关联单据id
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if (null != baseBill) {
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if (null != location) {
                    getModel().setValue("eafc_location_year", location.get("name"), index[i]);//位置
                }
            }
            // Same header flag rule for annual records.
            if (!"1".equals(value.get("eafc_entity_status"))) {
                getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            i++;
        }

        // This batch's ids replace eafc_relation_fid_lists.
        idList.deleteCharAt(idList.lastIndexOf(","));
        getModel().setValue("eafc_relation_fid_lists", idList);
    }

    /**
     * 添加固定资产卷
     *
     * @param pkArray 固定资产卡片主键
     */
    private void addAssetCardItem(Object[] pkArray) {
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) {
                pk = Long.parseLong((String) pk);
            }
            return pk;
        }).toArray();
        // Asset cards are loaded from eafc_assetscard; an empty result ends the method.
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_assetscard"));
        if (eafcVolume == null || eafcVolume.length == 0) return;
        StringBuilder idList = new StringBuilder();
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_gdzc", eafcVolume.length);
        int i = 0;
        for (DynamicObject value : eafcVolume) {
            getModel().setValue("eafc_arcorg_gdzc", value.get("eafc_arcorg"), index[i]);//档案机构
            getModel().setValue("eafc_org_gdzc", value.get("org"), index[i]);//核算主体
            getModel().setValue("eafc_book_type_gdzc", value.get("eafc_book_type"), index[i]);//账簿类型
            getModel().setValue("eafc_period_new_gdzc", value.get("eafc_period_new"), index[i]);//会计期间
            getModel().setValue("eafc_archivenum_gdzc", value.get("eafc_archivenum"), index[i]);//档号
            // The card code column is the one hyperLinkClick listens on for asset rows.
            getModel().setValue("eafc_assetscard_code_gdzc", value.get("eafc_assetscard_code"), index[i]);
            getModel().setValue("eafc_assetscard_name_gdzc", value.get("eafc_assetscard_name"), index[i]);
            getModel().setValue("eafc_assetscard_category", value.get("eafc_assetscard_category"), index[i]);
            getModel().setValue("eafc_user_department_gdzc", value.get("eafc_user_department"), index[i]);//使用部门
            getModel().setValue("eafc_user_time_start_gdzc", value.getDate("eafc_user_time_start"), index[i]);
            getModel().setValue("eafc_depreciation_method", value.get("eafc_depreciation_method"), index[i]);//折旧方法
            getModel().setValue("eafc_original_value_gdzc", value.get("eafc_original_value"), index[i]);//原值
            getModel().setValue("eafc_currency_gdzc", value.get("eafc_currency"), index[i]);//币种
            getModel().setValue("eafc_voucherorgnumber_gdz", value.get("eafc_voucherorgnumber"), index[i]);//凭证组织编码
            getModel().setValue("eafc_voucherorgname_gdzc", value.get("eafc_voucherorgname"), index[i]);//凭证组织名称

            getModel().setValue("eafc_depreuse_gdzc", value.get("eafc_depreuse"), index[i]);//折旧用途
            getModel().setValue("eafc_register_gdzc", value.get("eafc_register"), index[i]);//登记人
            getModel().setValue("eafc_register_time_gdzc", value.getDate("eafc_register_time"), index[i]);//登记时间

            // The relation id is what that hyperlink and the asset download read back.
            getModel().setValue("eafc_relation_fid_gdzc", value.get("id"), index[i]);//关联单据id
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if (null != baseBill) {
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if (null != location) {
                    getModel().setValue("eafc_location_assetscard", location.get("name"), index[i]);//位置
                }
            }
            // Same header flag rule for asset cards.
            if (!"1".equals(value.get("eafc_entity_status"))) {
                getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            i++;
        }

        // This batch's ids replace eafc_relation_fid_lists.
        idList.deleteCharAt(idList.lastIndexOf(","));
        getModel().setValue("eafc_relation_fid_lists", idList);
    }

    /**
     * 添加银行存款卷
     *
     * @param pkArray 银行存款日记账主键
     */
    private void addBankDepositItem(Object[] pkArray) {
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) {
                pk = Long.parseLong((String) pk);
            }
            return pk;
        }).toArray();
        // Bank deposit journals are loaded from eafc_journal_deposit; an empty result ends the
        // method.
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_journal_deposit"));
        if (eafcVolume == null || eafcVolume.length == 0) return;
        StringBuilder idList = new StringBuilder();
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_yhck", eafcVolume.length);
        int i = 0;
        for (DynamicObject value : eafcVolume) {
            getModel().setValue("eafc_arcorg_yhck", value.get("eafc_arcorg"), index[i]);//档案机构
            getModel().setValue("eafc_org_yhck", value.get("org"), index[i]);//核算主体
            getModel().setValue("eafc_book_type_yhck", value.get("eafc_book_type"), index[i]);//账簿类型
            getModel().setValue("eafc_period_new_yhck", value.get("eafc_period_new"), index[i]);//会计期间
            getModel().setValue("eafc_archivenum_yhck", value.get("eafc_archivenum"), index[i]);//档号
            getModel().setValue("eafc_voucherorgnumber_yhc", value.get("eafc_voucherorgnumber"), index[i]);//凭证组织编码
            getModel().setValue("eafc_voucherorgname_yhck", value.get("eafc_voucherorgname"), index[i]);//凭证组织名称

            getModel().setValue("eafc_currency_yhck", value.get("eafc_currency"), index[i]);//币别
            getModel().setValue("eafc_register_yhck", value.get("eafc_register"), index[i]);//登记人
            getModel().setValue("eafc_register_time_yhck", value.getDate("eafc_register_time"), index[i]);//登记时间

            getModel().setValue("eafc_subjcode_yhck", value.get("eafc_subjcode"), index[i]);//会计科目编码
            getModel().setValue("eafc_subjname_yhck", value.get("eafc_subjname"), index[i]);//会计科目名称
            // Journal dates are read with getDate so the row receives a Date value.
            getModel().setValue("eafc_date_yhck", value.getDate("eafc_date"), index[i]);//日期
            getModel().setValue("eafc_desc_yhck", value.get("eafc_desc"), index[i]);//摘要

            // The relation id is what the eafc_archivenum_yhck hyperlink and the download read
            // back.
            getModel().setValue("eafc_relation_fid_yhck", value.get("id"), index[i]);//关联单据id
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if (null != baseBill) {
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if (null != location) {
                    getModel().setValue("eafc_location_bankdeposit", location.get("name"), index[i]);//位置
                }
            }
            // Same header flag rule for bank deposit journals.
            if (!"1".equals(value.get("eafc_entity_status"))) {
                getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            i++;
        }

        // This batch's ids replace eafc_relation_fid_lists.
        idList.deleteCharAt(idList.lastIndexOf(","));
        getModel().setValue("eafc_relation_fid_lists", idList);
    }

    /**
     * 添加现金日记账卷
     *
     * @param pkArray 现金日记账主键
     */
    private void addCashItem(Object[] pkArray) {
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) {
                pk = Long.parseLong((String) pk);
            }
            return pk;
        }).toArray();
        // Cash journals are loaded from eafc_journal_cash; an empty result ends the method.
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_journal_cash"));
        if (eafcVolume == null || eafcVolume.length == 0) return;
        // Rows are created before the id builder, which does not change the result, since both are
        // used only inside the loop below.
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_xjrj", eafcVolume.length);
        StringBuilder idList = new StringBuilder();
        int i = 0;
        for (DynamicObject value : eafcVolume) {
            getModel().setValue("eafc_arcorg_xjrj", value.get("eafc_arcorg"), index[i]);//档案机构
            getModel().setValue("eafc_org_xjrj", value.get("org"), index[i]);//核算主体
            getModel().setValue("eafc_book_type_xjrj", value.get("eafc_book_type"), index[i]);//账簿类型
            getModel().setValue("eafc_period_new_xjrj", value.get("eafc_period_new"), index[i]);//会计期间
            getModel().setValue("eafc_archivenum_xjrj", value.get("eafc_archivenum"), index[i]);//档号
            getModel().setValue("eafc_voucherorgnumber_xjr", value.get("eafc_voucherorgnumber"), index[i]);//凭证组织编码
            getModel().setValue("eafc_voucherorgname_xjrj", value.get("eafc_voucherorgname"), index[i]);//凭证组织名称

            getModel().setValue("eafc_currency_xjrj", value.get("eafc_currency"), index[i]);//币别
            getModel().setValue("eafc_register_xjrj", value.get("eafc_register"), index[i]);//登记人
            getModel().setValue("eafc_register_time_xjrj", value.getDate("eafc_register_time"), index[i]);//登记时间

            getModel().setValue("eafc_subjcode_xjrj", value.get("eafc_subjcode"), index[i]);//会计科目编码
            getModel().setValue("eafc_subjname_xjrj", value.get("eafc_subjname"), index[i]);//会计科目名称
            getModel().setValue("eafc_date_xjrj", value.getDate("eafc_date"), index[i]);//日期
            getModel().setValue("eafc_desc_xjrj", value.get("eafc_desc"), index[i]);//摘要

            // The relation id is what the eafc_archivenum_xjrj hyperlink and the download read
            // back.
            getModel().setValue("eafc_relation_fid_xjrj", value.get("id"), index[i]);//关联单据id
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if (null != baseBill) {
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if (null != location) {
                    getModel().setValue("eafc_location_cash", location.get("name"), index[i]);//位置
                }
            }
            // Same header flag rule for cash journals.
            if (!"1".equals(value.get("eafc_entity_status"))) {
                getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            i++;
        }

        // This batch's ids replace eafc_relation_fid_lists.
        idList.deleteCharAt(idList.lastIndexOf(","));
        getModel().setValue("eafc_relation_fid_lists", idList);
    }

    /**
     * 添加总账卷
     *
     * @param pkArray 总账主键
     */
    private void addLedgerItem(Object[] pkArray) {
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) {
                pk = Long.parseLong((String) pk);
            }
            return pk;
        }).toArray();
        // Ledgers are loaded from eafc_ledger; an empty result ends the method.
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_ledger"));
        if (eafcVolume == null || eafcVolume.length == 0) return;
        StringBuilder idList = new StringBuilder();
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_zz", eafcVolume.length);
        int i = 0;
        for (DynamicObject value : eafcVolume) {
            getModel().setValue("eafc_arcorg_zz", value.get("eafc_arcorg"), index[i]);//档案机构
            getModel().setValue("eafc_org_zz", value.get("org"), index[i]);//核算主体
            getModel().setValue("eafc_book_type_zz", value.get("eafc_book_type"), index[i]);//账簿类型
            getModel().setValue("eafc_period_new_zz", value.get("eafc_period_new"), index[i]);//会计期间
            getModel().setValue("eafc_archivenum_zz", value.get("eafc_archivenum"), index[i]);//档号
            getModel().setValue("eafc_voucherorgnumber_zz", value.get("eafc_voucherorgnumber"), index[i]);//凭证组织编码
            getModel().setValue("eafc_voucherorgname_zz", value.get("eafc_voucherorgname"), index[i]);//凭证组织名称

            getModel().setValue("eafc_currency_zz", value.get("eafc_currency"), index[i]);//币别
            getModel().setValue("eafc_register_zz", value.get("eafc_register"), index[i]);//登记人
            getModel().setValue("eafc_register_time_zz", value.getDate("eafc_register_time"), index[i]);//登记时间

            // The relation id is what the ledger download reads back.
            getModel().setValue("eafc_relation_fid_zz", value.get("id"), index[i]);//关联单据id
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if (null != baseBill) {
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if (null != location) {
                    getModel().setValue("eafc_location_ledger", location.get("name"), index[i]);//位置
                }
            }
            // Same header flag rule for ledgers.
            if (!"1".equals(value.get("eafc_entity_status"))) {
                getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            i++;
        }

        // This batch's ids replace eafc_relation_fid_lists.
        idList.deleteCharAt(idList.lastIndexOf(","));
        getModel().setValue("eafc_relation_fid_lists", idList);
    }


    /**
     * 添加子台账
     *
     * @param pkArray 子台账主键id
     */
    private void addSubledgerItem(Object[] pkArray) {
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) {
                pk = Long.parseLong((String) pk);
            }
            return pk;
        }).toArray();

        // Subledgers are loaded from eafc_subledger by the normalised ids.
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_subledger"));

        if (eafcVolume == null || eafcVolume.length == 0) {
            return;
        }

        // New rows are appended to the subledger entry, one per loaded record.
        int[] index = this.getModel().batchCreateNewEntryRow("eafc_entry_mxz", eafcVolume.length);

        StringBuilder idList = new StringBuilder();
        int i = 0;
        for (DynamicObject value : eafcVolume) {
            this.getModel().setValue("eafc_arcorg_mxz", value.get("eafc_arcorg"), index[i]);
            this.getModel().setValue("eafc_org_mxz", value.get("org"), index[i]);
            this.getModel().setValue("eafc_book_type_mxz", value.get("eafc_book_type"), index[i]);
            this.getModel().setValue("eafc_period_new_mxz", value.get("eafc_period_new"), index[i]);
            this.getModel().setValue("eafc_archivenum_mxz", value.get("eafc_archivenum"), index[i]);
            this.getModel().setValue("eafc_voucherorgnumber_mxz", value.get("eafc_voucherorgnumber"), index[i]);
            this.getModel().setValue("eafc_voucherorgname_mxz", value.get("eafc_voucherorgname"), index[i]);
            this.getModel().setValue("eafc_currency_mxz", value.get("eafc_currency"), index[i]);
            this.getModel().setValue("eafc_register_mxz", value.get("eafc_register"), index[i]);
            this.getModel().setValue("eafc_register_time_mxz", value.getDate("eafc_register_time"), index[i]);
            this.getModel().setValue("eafc_subjcode_mxz", value.get("eafc_subjcode"), index[i]);
            this.getModel().setValue("eafc_subjname_mxz", value.get("eafc_subjname"), index[i]);
            // The relation id is what the subledger download reads back.
            this.getModel().setValue("eafc_relation_fid_mxz", value.get("id"), index[i]);
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id")
                    , EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if(null !=baseBill) {
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if(null != location) {
                    this.getModel().setValue("eafc_location_subledger", location.get("name"), index[i]);
                }
            }

            // Same header flag rule for subledgers.
            if (!"1".equals(value.get("eafc_entity_status"))) {
                this.getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            i++;
        }

        // This batch's ids replace eafc_relation_fid_lists.
        idList.deleteCharAt(idList.lastIndexOf(","));
        this.getModel().setValue("eafc_relation_fid_lists", idList);

    }

    /**
     * 添加发票
     *
     * @param pkArray 发票流水号
     */
    private void addInvoiceItem(Object[] pkArray) {
        // The picked values are invoice serial numbers, so no Long conversion happens and the
        // filter matches serial_no.
        QFilter qFilter = new QFilter("serial_no", "in", pkArray);
        // Only the listed fields are loaded, which covers everything the rows and the flag below
        // read.
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load("eafc_invoice", "id,eafc_org,eafc_book_type,invoice_type,serial_no,invoice_code,invoice_no,eafc_view_item,invoice_date,saler_tax_no,saler_name,buyer_tax_no,buyer_name,total_amount,invoice_amount,total_tax_amount,eafc_register,eafc_register_time,eafc_entity_status", qFilter.toArray());

        if (eafcVolume == null || eafcVolume.length == 0) {
            return;
        }

        StringBuilder idList = new StringBuilder();

        int[] index = this.getModel().batchCreateNewEntryRow("eafc_entry_fp", eafcVolume.length);
        int i = 0;
        for (DynamicObject value : eafcVolume) {
            this.getModel().setValue("eafc_org_fp", value.get("eafc_org"), index[i]);
            this.getModel().setValue("eafc_book_type_fp", value.get("eafc_book_type"), index[i]);
            // The invoice type is stored as its name text, and only when the record has a type.
            DynamicObject invoiceType = value.getDynamicObject("invoice_type");
            if(null != invoiceType) {
                this.getModel().setValue("invoice_type", invoiceType.get("name"), index[i]);
            }
            this.getModel().setValue("invocie_serial_no", value.get("serial_no"), index[i]);
            this.getModel().setValue("invoice_code", value.get("invoice_code"), index[i]);
            this.getModel().setValue("invoice_no", value.get("invoice_no"), index[i]);
            this.getModel().setValue("invoice_date", value.getDate("invoice_date"), index[i]);
            this.getModel().setValue("saler_tax_no", value.get("saler_tax_no"), index[i]);
            this.getModel().setValue("saler_name", value.get("saler_name"), index[i]);
            this.getModel().setValue("buyer_tax_no", value.get("buyer_tax_no"), index[i]);
            this.getModel().setValue("buyer_name", value.get("buyer_name"), index[i]);
            this.getModel().setValue("total_amount", value.get("total_amount"), index[i]);
            this.getModel().setValue("invoice_amount", value.get("invoice_amount"), index[i]);
            this.getModel().setValue("total_tax_amount", value.get("total_tax_amount"), index[i]);
            this.getModel().setValue("eafc_register_fp", value.get("eafc_register"), index[i]);
            this.getModel().setValue("eafc_register_time_fp", value.getDate("eafc_register_time"), index[i]);
            // The relation field keeps the serial number, not the id, which is why addInvoice, the
            // invoice download and the invoice hyperlink all treat it as a string.
            this.getModel().setValue("eafc_relation_fid_fp", value.get("serial_no"), index[i]);
            // The location lookup uses the invoice's id against eafc_base_bill, not the serial
            // number.
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id")
                    , EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if(null !=baseBill) {
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if(null != location) {
                    this.getModel().setValue("eafc_location_invoice", location.get("name"), index[i]);
                }
            }

            if (!"1".equals(value.get("eafc_entity_status"))) {
                this.getModel().setValue("item_eafc_borrow_type", "2");
            }
            // The header id list uses record ids even though the rows hold serial numbers.
            idList.append(value.get("id")).append(",");
            i++;
        }

        // This batch's ids replace eafc_relation_fid_lists.
        idList.deleteCharAt(idList.lastIndexOf(","));
        this.getModel().setValue("eafc_relation_fid_lists", idList);
    }

    /**
     * 添加凭证
     *
     * @param pkArray 凭证主键id
     */
    private void addVoucherItem(Object[] pkArray) {
        // Voucher ids returned as strings are turned into Longs before loading eafc_voucher.
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) {
                pk = Long.parseLong((String) pk);
            }
            return pk;
        }).toArray();
        // An empty load ends the method with no rows and no header change.
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_voucher"));

        if (eafcVolume == null || eafcVolume.length == 0) {
            return;
        }
        int[] index = this.getModel().batchCreateNewEntryRow("eafc_entry_pz", eafcVolume.length);

        StringBuilder idList = new StringBuilder();
        int i = 0;
        for (DynamicObject value : eafcVolume) {

            this.getModel().setValue("eafc_archivenum_pz", value.get("eafc_archivenum"), index[i]);
            // The period is written as a Date taken with getDate.
            this.getModel().setValue("eafc_period_pz",  value.getDate("eafc_period"), index[i]);
            this.getModel().setValue("eafc_arcorg_pz", value.get("eafc_arcorg"), index[i]);
            this.getModel().setValue("org_pz", value.get("org"), index[i]);
            this.getModel().setValue("eafc_book_type_pz", value.get("eafc_book_type"), index[i]);
            this.getModel().setValue("eafc_period_new_pz", value.get("eafc_period_new"), index[i]);
            this.getModel().setValue("eafc_archivenum_pz", value.get("eafc_archivenum"), index[i]);
            this.getModel().setValue("eafc_voucher_type_pz", value.get("eafc_voucher_type"), index[i]);
            this.getModel().setValue("eafc_vouchernum_pz", value.get("eafc_vouchernum"), index[i]);
            this.getModel().setValue("eafc_creater_pz", value.get("eafc_creater"), index[i]);
            this.getModel().setValue("eafc_create_date_pz", value.getDate("eafc_create_date"), index[i]);
            this.getModel().setValue("eafc_auditing_pz", value.get("eafc_auditing"), index[i]);
            this.getModel().setValue("eafc_audit_date_pz", value.getDate("eafc_audit_date"), index[i]);
            this.getModel().setValue("eafc_posting_pz", value.get("eafc_posting"), index[i]);
            this.getModel().setValue("eafc_account_date_pz", value.getDate("eafc_account_date"), index[i]);
            this.getModel().setValue("eafc_posting_pz", value.get("eafc_posting"), index[i]);
            this.getModel().setValue("eafc_account_date_pz", value.get("eafc_account_date"), index[i]);
            this.getModel().setValue("eafc_review_pz", value.get("eafc_review"), index[i]);
            this.getModel().setValue("eafc_review_date_pz", value.get("eafc_review_date"), index[i]);
            this.getModel().setValue("eafc_accounter_pz", value.get("eafc_accounter"), index[i]);
            this.getModel().setValue("eafc_posting_date_pz", value.get("eafc_posting_date"), index[i]);
            this.getModel().setValue("eafc_register_pz", value.get("eafc_register"), index[i]);
            this.getModel().setValue("eafc_org_name_pz", value.get("eafc_org_name"), index[i]);
            this.getModel().setValue("eafc_org_no_pz", value.get("eafc_org_no"), index[i]);
            this.getModel().setValue("eafc_register_time_pz", value.getDate("eafc_register_time"), index[i]);
            this.getModel().setValue("eafc_uniqueid_pz", value.get("eafc_uniqueid"), index[i]);
            // The relation id is what showVoucherDetail and the voucher download read back.
            this.getModel().setValue("eafc_relation_fid_pz", value.get("id"), index[i]);

            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id")
                    , EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if(null !=baseBill) {
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if(null != location) {
                    this.getModel().setValue("eafc_location_voucher", location.get("name"), index[i]);
                }
            }
            // Same header flag rule for vouchers.
            if (!"1".equals(value.get("eafc_entity_status"))) {
                this.getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            i++;
        }

        // This batch's ids replace eafc_relation_fid_lists.
        idList.deleteCharAt(idList.lastIndexOf(","));
        this.getModel().setValue("eafc_relation_fid_lists", idList);
    }

    /**
     * 添加单据
     *
     * @param pkArray 单据主键id
     */
    private void addBillItem(Object[] pkArray) {
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) {
                pk = Long.parseLong((String) pk);
            }
            return pk;
        }).toArray();
        // Bills are loaded from eafc_bill by the normalised ids.
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_bill"));

        if (eafcVolume == null || eafcVolume.length == 0) {
            return;
        }
        int[] index = this.getModel().batchCreateNewEntryRow("eafc_entry_dj", eafcVolume.length);

        StringBuilder idList = new StringBuilder();
        int i = 0;
        for (DynamicObject value : eafcVolume) {
            this.getModel().setValue("eafc_arcorg_dj", value.get("eafc_arcorg"), index[i]);
            this.getModel().setValue("eafc_org_dj", value.get("org"), index[i]);
            this.getModel().setValue("eafc_book_type_dj", value.get("eafc_book_type"), index[i]);
            this.getModel().setValue("eafc_billname_dj", value.get("eafc_billname"), index[i]);
            this.getModel().setValue("eafc_billno_dj", value.get("eafc_billno"), index[i]);
            this.getModel().setValue("eafc_voucherorgname_dj", value.get("eafc_voucherorgname"), index[i]);
            this.getModel().setValue("eafc_amount_dj", value.get("eafc_amount"), index[i]);
            this.getModel().setValue("eafc_creater_dj", value.get("eafc_creater"), index[i]);
            this.getModel().setValue("eafc_register_dj", value.get("eafc_register"), index[i]);
            this.getModel().setValue("eafc_register_time_dj", value.getDate("eafc_register_time"), index[i]);
            this.getModel().setValue("eafc_relation_fid_dj", value.get("id"), index[i]);
            // The bill's unique id is kept so the eafc_billno_dj hyperlink can open the file by
            // uuid.
            this.getModel().setValue("eafc_relation_uuid_dj", value.get("eafc_uniqueid"), index[i]);

            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id")
                    , EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if(null !=baseBill) {
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if(null != location) {
                    this.getModel().setValue("eafc_location_bill", location.get("name"), index[i]);
                }
            }

            // Same header flag rule for bills.
            if (!"1".equals(value.get("eafc_entity_status"))) {
                this.getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            i++;
        }

        // This batch's ids replace eafc_relation_fid_lists.
        idList.deleteCharAt(idList.lastIndexOf(","));
        this.getModel().setValue("eafc_relation_fid_lists", idList);
    }

    /**
     * 添加银行回单
     *
     * @param pkArray 银行回单主键id
     */
    private void addBankItem(Object[] pkArray) {
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) {
                pk = Long.parseLong((String) pk);
            }
            return pk;
        }).toArray();
        // Bank receipts are loaded from eafc_bank_receipt by the normalised ids.
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_bank_receipt"));

        if (eafcVolume == null || eafcVolume.length == 0) {
            return;
        }
        int[] index = this.getModel().batchCreateNewEntryRow("eafc_entry_yhhd", eafcVolume.length);

        StringBuilder idList = new StringBuilder();
        int i = 0;
        for (DynamicObject value : eafcVolume) {
            this.getModel().setValue("eafc_arcorg_yhhd", value.get("eafc_arcorg"), index[i]);
            this.getModel().setValue("eafc_org_yhhd", value.get("org"), index[i]);
            this.getModel().setValue("eafc_book_type_yhhd", value.get("eafc_book_type"), index[i]);
            this.getModel().setValue("eafc_bank_no_yhhd", value.get("eafc_bank_no"), index[i]);
            this.getModel().setValue("eafc_tradeid_yhhd", value.get("eafc_tradeid"), index[i]);
            this.getModel().setValue("eafc_tradedate_yhhd", value.get("eafc_tradedate"), index[i]);
            this.getModel().setValue("eafc_amount_yhhd", value.get("eafc_amount"), index[i]);
            this.getModel().setValue("eafc_tradetype_yhhd", value.get("eafc_tradetype"), index[i]);
            this.getModel().setValue("eafc_paymentaccount_yhhd", value.get("eafc_paymentaccount"), index[i]);
            this.getModel().setValue("eafc_paymentname_yhhd", value.get("eafc_paymentname"), index[i]);
            this.getModel().setValue("eafc_paymentbank_yhhd", value.get("eafc_paymentbank"), index[i]);
            this.getModel().setValue("eafc_payeeaccount_yhhd", value.get("eafc_payeeaccount"), index[i]);
            this.getModel().setValue("eafc_payeename_yhhd", value.get("eafc_payeename"), index[i]);
            this.getModel().setValue("eeafc_payeebank_yhhd", value.get("eafc_payeebank"), index[i]);
            this.getModel().setValue("eafc_abstract_yhhd", value.get("eafc_abstract"), index[i]);
            this.getModel().setValue("eafc_register_yhhd", value.get("eafc_register"), index[i]);
            this.getModel().setValue("eafc_register_time_yhhd", value.getDate("eafc_register_time"), index[i]);
            this.getModel().setValue("eafc_relation_fid_yhhd", value.get("id"), index[i]);
            // eafc_uuid_yhhd receives the record id, and the eafc_tradeid_yhhd hyperlink passes it
            // to showBank.
            this.getModel().setValue("eafc_uuid_yhhd", value.get("id"), index[i]);

            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id")
                    , EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if(null !=baseBill) {
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if(null != location) {
                    this.getModel().setValue("eafc_location_bank", location.get("name"), index[i]);
                }
            }

            // Same header flag rule for bank receipts.
            if (!"1".equals(value.get("eafc_entity_status"))) {
                this.getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            i++;
        }

        // This batch's ids replace eafc_relation_fid_lists.
        idList.deleteCharAt(idList.lastIndexOf(","));
        this.getModel().setValue("eafc_relation_fid_lists", idList);
    }

    /**
     * Only clicks on the volume grid act: the clicked row's volume is shown in the child panel;
     * clicks on other grids reach the empty default.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        String key = ((Control) evt.getSource()).getKey();

        switch (key) {
            case "eafc_eafc_entryentity":
                int rowIndex = evt.getRow();
                showVolumeInFileList(rowIndex);
                break;
            default:
        }
    }

    private Date setRenewalData(Object oldPkValue) {
        // Checks existence first, then loads; each failure shows its own tip and returns null,
        // which afterCreateNewData treats as the end of its setup.
        boolean oldBillExists = QueryServiceHelper.exists("eafc_aruse_borrow_apply", oldPkValue);

        if (!oldBillExists) {
            this.getView().showTipNotification("\u65e7\u7684\u501f\u9605\u5355\u4e0d\u5b58\u5728");
            return null;
        }
        DynamicObject oldData = BusinessDataServiceHelper.loadSingle(oldPkValue, "eafc_aruse_borrow_apply");
        if (oldData == null) {
            this.getView().showTipNotification("\u65e0\u6cd5\u627e\u5230\u65e7\u7684\u501f\u9605\u5355\uff0c\u53ef\u63d0\u4ea4\u65b0\u7684\u501f\u9605\u7533\u8bf7");
            return null;
        }
        //设置单据为续借
        this.getModel().setValue("eafc_bill_type", "2");
        //设置滞纳金
        this.getModel().setValue("eafc_slippage", 0);

        // Copies every header property of the old bill except the skipped ones onto the new data
        // entity, writing directly rather than through setValue.
        DataEntityPropertyCollection props = oldData.getDataEntityType().getProperties();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        for (IDataEntityProperty prop : props) {
            if (prop == null || StringUtils.isEmpty(prop.getName())) {
                continue;
            }
            String propName = prop.getName();
            // These fields are skipped so the new bill keeps its own id, number, audit data and
            // status. It also keeps the renewal bill type "2" and the slippage 0 set just above.
            if (Arrays.asList("id", "billno", "auditdate", "createtime",
                    "modifytime", "modifier", "auditor", "billstatus", "eafc_bill_type", "eafc_slippage").contains(propName)) {
                continue;
            }
            // Of all entries only the file, volume and box entries are copied, so the category
            // entries of a renewal start empty.
            if (prop instanceof EntryProp) {
                if (!"eafc_entryentity".equals(propName)
                        && !"eafc_eafc_entryentity".equals(propName)
                        && !"eafc_entry_cb".equals(propName)) {
                    continue;
                }
                DynamicObjectCollection oldEntrys = oldData.getDynamicObjectCollection(propName);
                DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection(propName);

                for (DynamicObject oldEntry : oldEntrys) {
                    // Each old row is copied with DynamicObjectUtil.copy and appended, so the
                    // renewal keeps the old row values instead of reloading them from the source
                    // records.
                    DynamicObject entry = DynamicObjectUtil.copy(oldEntry, false);
                    //添加分录
                    entrys.add(entry);
                }
            } else {
                // Plain properties, such as borrow way and category, take the old values here;
                // afterCreateNewData sets new start and end dates afterwards.
                dataEntity.set(prop.getName(), oldData.get(prop.getName()));
            }
        }

        // Borrow way is read after the copy, so it is the old bill's way.
        Object borrowWay = this.getModel().getValue("eafc_borrow_way");
        if ("1".equals(borrowWay)) {
            DynamicObjectCollection fileEntry = oldData.getDynamicObjectCollection("eafc_entryentity");
            if (fileEntry != null && !fileEntry.isEmpty()) {
                fileEntry.stream().map(e -> e.getLong("eafc_relation_fid1")).toArray();
            }
        }

        if ("2".equals(borrowWay)) {
            DynamicObjectCollection volumeEntry = oldData.getDynamicObjectCollection("eafc_eafc_entryentity");
            if (volumeEntry != null && !volumeEntry.isEmpty()) {
            }
        }
        //添加备注
        String oldRemark = oldData.getString("eafc_remake");
        // A fixed suffix is appended to the old remark unless the remark already contains it, so
        // renewing a renewal does not repeat it; an empty remark becomes the suffix alone.
        if (StringUtils.isEmpty(oldRemark) || !oldRemark.contains("(\u589e\u52a0\u7eed\u671f30\u5929)")) {
            this.getModel().setValue("eafc_remake", StringUtils.defaultString(oldRemark).concat("(\u589e\u52a0\u7eed\u671f30\u5929)"));
        }
        DynamicObjectCollection customBusEntry = oldData.getDynamicObjectCollection("eafc_entry_cb");
        // A box-way renewal without box rows only shows a tip; the renewal still goes on.
        if ("3".equals(borrowWay) && (customBusEntry == null || customBusEntry.isEmpty())) {
            this.getView().showTipNotification("\u5f53\u524d\u6ca1\u6709\u7eed\u501f\u5185\u5bb9,\u8bf7\u67e5\u770b\u662f\u5426\u6570\u636e\u95ee\u9898");
        }
        // The old end date must be set; e.g. an old bill ending on day D yields start D+1, which
        // also becomes the earliest day the range editor allows.
        Date oldEndDate = oldData.getDate("eafc_end_time");
        // 续借起始日期为旧借阅单截止日期的次日，并设为最早可选日期
        DateRangeEdit headFieldEdit = this.getView().getControl("eafc_daterangefield");
        Date startDate = DateUtils.addDay(oldEndDate, 1);
        headFieldEdit.setMinDate(startDate);
        return startDate;
    }




    /**
     * 新建通过已经存在的数据作为模板数据新建
     *
     * @param oldPkValue 旧的数据id
     * @return 续期的开始日期，找不到旧数据时为null
     */
    private Date setRenewalDataOld(Object oldPkValue) {
        // Older renewal path: instead of copying rows it rebuilds each entry from the source
        // records through the add methods, writes header fields through setValue, and loads
        // without a separate existence check.
        DynamicObject oldData = BusinessDataServiceHelper.loadSingle(oldPkValue, "eafc_aruse_borrow_apply");
        if (oldData == null) {
            this.getView().showTipNotification("无法找到旧的借阅单，可提交新的借阅申请");
            return null;
        }
        this.getModel().setValue("eafc_bill_type", "2");
        this.getModel().setValue("eafc_slippage", 0);

        DataEntityPropertyCollection props = oldData.getDataEntityType().getProperties();
        for (IDataEntityProperty prop : props) {
            if (null != prop && !StringUtils.isEmpty(prop.getName())) {
                String propName = prop.getName();
                // Identity, audit and status fields are left out so the new bill gets its own
                // values; eafc_bill_type and eafc_slippage are left out so the values set above
                // are not overwritten by the old ones.
                if (!Arrays.asList(
                        "id",
                        "billno",
                        "auditdate",
                        "createtime",
                        "modifytime",
                        "modifier",
                        "auditor",
                        "billstatus",
                        "eafc_bill_type",
                        "eafc_slippage"
                ).contains(propName)) {

                    // File rows are rebuilt by addFileItem from their eafc_relation_fid1 ids, so
                    // records missing at the source drop out.
                    if ("eafc_entryentity".equals(propName)) {
                        DynamicObjectCollection fileEntry = oldData.getDynamicObjectCollection("eafc_entryentity");
                        if (null != fileEntry && !fileEntry.isEmpty()) {
                            Object[] pkArray = fileEntry.stream().map(dynamicObject ->
                                    dynamicObject.getLong("eafc_relation_fid1")).toArray();
                            addFileItem(pkArray);
                        }
                    } else if ("eafc_eafc_entryentity".equals(propName)) {
                        // Volume rows are rebuilt by addVolumeItem from their eafc_relation_fid2
                        // ids.
                        DynamicObjectCollection volumeEntry = oldData.getDynamicObjectCollection("eafc_eafc_entryentity");
                        if (null != volumeEntry && !volumeEntry.isEmpty()) {
                            Object[] pkArray = volumeEntry.stream().map(dynamicObject ->
                                    dynamicObject.getLong("eafc_relation_fid2")).toArray();
                            addVolumeItem(pkArray);
                        }
                    } else if ("eafc_remake".equals(propName)) {
                        String oldRemark = oldData.getString(prop.getName());
                        // The marker check keeps repeated renewals from stacking the suffix; when
                        // the old remark already carries it, the remark is copied unchanged.
                        if (!StringUtils.isEmpty(oldRemark) && oldRemark.contains("(增加续期30天)")) {
                            // 如果原数据的备注栏就已经有了追加过的值，不再进行追加值
                            this.getModel().setValue(prop.getName(), oldRemark);
                            continue;
                        }
                        this.getModel().setValue(prop.getName(), StringUtils.defaultString(oldRemark).concat("(增加续期30天)"));
                    } else {

                        // Entries whose name contains "eafc_entry_" go to the matching re-add
                        // helper; an entry without a case, such as eafc_entry_cb, is skipped and
                        // stays empty.
                        if (propName.contains("eafc_entry_")) {
                            switch (propName) {
                                case "eafc_entry_pz":
                                    addVoucher(oldData);
                                    break;
                                case "eafc_entry_dj":
                                    addBill(oldData);
                                    break;
                                case "eafc_entry_fp":
                                    addInvoice(oldData);
                                    break;
                                case "eafc_entry_yhhd":
                                    addBank(oldData);
                                    break;
                                case "eafc_entry_zz":
                                    addLedger(oldData);
                                    break;
                                case "eafc_entry_mxz":
                                    addSubledger(oldData);
                                    break;
                                case "eafc_entry_xjrj":
                                    addCash(oldData);
                                    break;
                                case "eafc_entry_yhck":
                                    addBankDeposit(oldData);
                                    break;
                                case "eafc_entry_gdzc":
                                    addAssetsCard(oldData);
                                    break;
                                case "eafc_entry_nb":
                                    addYear(oldData);
                                    break;
                                case "eafc_entry_bnb":
                                    addHalfYear(oldData);
                                    break;
                                case "eafc_entry_jb":
                                    addQuarter(oldData);
                                    break;
                                case "eafc_entry_yb":
                                    addMonth(oldData);
                                    break;
                                case "eafc_entry_dzd":
                                    addStatement(oldData);
                                    break;
                                case "eafc_entry_sw":
                                    addTax(oldData);
                                    break;
                                case "eafc_entry_ye":
                                    addReconciliation(oldData);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // Written through setValue, so change handlers may run for each copied
                            // field, unlike the direct writes in setRenewalData.
                            this.getModel().setValue(prop.getName(), oldData.get(prop.getName()));    // 其他字段直接设值
                        }
                    }

                }
            }
        }

        // As in setRenewalData, the start is the day after the old end and also becomes the
        // earliest pickable day.
        Date oldEndDate = oldData.getDate("eafc_end_time");
        DateRangeEdit headFieldEdit = this.getView().getControl("eafc_daterangefield");
        Date startDate = DateUtils.addDay(oldEndDate, 1);
        headFieldEdit.setMinDate(startDate);

        return startDate;
    }

    /**
     * Opens the clicked volume's page only when the row has a volume id and the borrow way is
     * BorrowWay.VAR_2; otherwise the click does nothing.
     */
    private void showVolumeInFileList(int rowIndex) {
        // 查看案卷
        String volumeId = (String) this.getModel().getValue("eafc_relation_fid2", rowIndex);
        final String borrowWay = (String) this.getModel().getValue("eafc_borrow_way");
        if (StringUtil.isNotBlank(volumeId)
                && EafcAruseBorrowApplyConstant.BorrowWay.VAR_2.getValue().equals(borrowWay)) {
            getCachePageId(volumeId);
        }
    }

    /**
     * 用于卷内文件浏览，页面未缓存时打开案卷树页面
     *
     * @param volumeId 案卷id
     * @return 已缓存的子页面id
     */
    public String getCachePageId(String volumeId) {
        // Looks up a child page already opened for this volume; when one exists nothing is opened
        // again, so repeated clicks on the same volume reuse it.
        String pageId = PageUtils.getChildPageIdCacheIfExist(getView(), volumeId);
        String batchNum = (String) this.getModel().getValue("eafc_borrow_no");
        String status = (String) this.getModel().getValue("billstatus");
        if (StringUtils.isBlank(pageId)) {
            FormShowParameter lsp = new FormShowParameter();
            lsp.setFormId("eafc_voucher_tree_dyform");
            lsp.getOpenStyle().setShowType(ShowType.InContainer);

            // 查看借阅记录
            if (EafcAruseBorrowApplyConstant.Billstatus.VAR_3.getValue().equals(status)) {
                // Status Billstatus.VAR_3 opens the history view and passes this bill's borrow
                // number; any other status opens the plain volume view.
                lsp.setCustomParam("CUS_TYPE", "CUS_TYPE_TREE_VOLUME_HISTORY_VIEW");
                lsp.setCustomParam("CUS_BATCH_NUM", batchNum);
            } else {
                lsp.setCustomParam("CUS_TYPE", "CUS_TYPE_TREE_VOLUME_VIEW");
            }
            // Statuses VAR_1 and VAR_2 also pass CUS_VOLUME_LINE_VISIT as "false" to the page.
            if (EafcAruseBorrowApplyConstant.Billstatus.VAR_1.getValue().equals(status)
                    || EafcAruseBorrowApplyConstant.Billstatus.VAR_2.getValue().equals(status)) {
                lsp.setCustomParam("CUS_VOLUME_LINE_VISIT", Boolean.FALSE.toString());
            }
            // The page is told whether download is allowed, using the same "1" test as the
            // download buttons.
            String allowDownload = (String) this.getModel().getValue("eafc_allow_download");
            Boolean isDownload = "1".equals(allowDownload);
            lsp.setCustomParam("HAS_BATCH_VIEW_DOWNLOAD", isDownload.toString());
            // volumeId must be numeric, as it is parsed to a long for CUS_ID.
            lsp.setCustomParam("CUS_ID", Long.parseLong(volumeId));
            lsp.setStatus(OperationStatus.EDIT);

            // The page opens inside the eafc_advconchildpanelap1 container of this form rather
            // than as a separate window.
            lsp.getOpenStyle().setTargetKey("eafc_advconchildpanelap1");
            lsp.setShowTitle(false);
            lsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
            lsp.setHasRight(true);
            // Watermark parameters from putWaterMark carry the creator and the borrower remark;
            // the creator must be set.
            this.putWaterMark(lsp);
            this.getView().showForm(lsp);
            // The new page id is stored under the volume id; the method still returns the value
            // found before, which is blank on this path.
            PageUtils.putChildPageIdCache(this.getView(), lsp.getPageId(), volumeId);
        }
        return pageId;
    }


    /**
     * 扩展工具栏按钮点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Keys are tested by prefix, downloads first; a null key ends the click after the base
        // class has seen it.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (itemKey == null) {
            return;
        } else if (itemKey.startsWith("eafc_batchdown_")) {
            this.verityPermissionDo(itemKey);
        } else if ("eafc_add_cb".equals(itemKey)) {
            this.addCustomCbPage();
        } else if (itemKey.startsWith("eafc_batch_view_")) {
            this.batchView(itemKey);
        }
    }

    private void batchView(String itemKey) {
        // Opens the details page in a new main tab for the selected file rows, which must share
        // one category.
        if ("eafc_batch_view_file".equals(itemKey)) {
            EntryGrid fileEntity = this.getControl("eafc_entryentity");
            int[] selectRows = fileEntity.getSelectRows();
            DynamicObject dataEntity = this.getModel().getDataEntity();
            if (dataEntity == null) {
                this.getView().showTipNotification("请先保存数据!");
                return;
            }
            // No selected row stops with a tip before anything is opened.
            if (selectRows.length == 0) {
                this.getView().showTipNotification("请选择调阅的文件!");
                return;
            }
            List<DynamicObject> selectDyObjs = Arrays.stream(selectRows).mapToObj(item -> {
                return this.getModel().getEntryRowEntity("eafc_entryentity", item);

            }).collect(Collectors.toList());
            // Category numbers of the selected rows are made distinct; e.g. rows in A, A and B
            // give two values, and the view is refused.
            List<Object> business = selectDyObjs.stream().map(item -> {
                return item.get("eafc_business1.number");
            }).distinct().collect(Collectors.toList());
            if (business.size() > 1) {
                this.getView().showTipNotification("请选择同一个分类的文件进行调阅!");
                return;
            }
            // Relation ids are parsed from text to Long; the details page receives them as the
            // voucherId list.
            List<Object> pkIds = selectDyObjs.stream().map(item -> {
                return Long.parseLong(item.getString("eafc_relation_fid1"));
            }).collect(Collectors.toList());
            FormShowParameter billShowParameter = new FormShowParameter();
            billShowParameter.setFormId("eafc_voucher_details");
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setCustomParam("voucherId", pkIds);
            this.getView().showForm(billShowParameter);
        } else if ("eafc_batch_view_cb".equals(itemKey)) {
            // Box rows open the same details page from their eafc_relation_fid_cb ids, without the
            // same-category check.
            EntryGrid fileEntity = this.getControl("eafc_entry_cb");
            int[] selectRows = fileEntity.getSelectRows();
            DynamicObject dataEntity = this.getModel().getDataEntity();
            if (dataEntity == null) {
                this.getView().showTipNotification("请先保存数据!");
                return;
            }
            if (selectRows.length == 0) {
                this.getView().showTipNotification("请选择调阅的文件!");
                return;
            }
            List<DynamicObject> selectDyObjs = Arrays.stream(selectRows).mapToObj(item -> {
                return this.getModel().getEntryRowEntity("eafc_entry_cb", item);

            }).collect(Collectors.toList());
            List<Object> pkIds = selectDyObjs.stream().map(item -> {
                return Long.parseLong(item.getString("eafc_relation_fid_cb"));
            }).collect(Collectors.toList());
            FormShowParameter billShowParameter = new FormShowParameter();
            billShowParameter.setFormId("eafc_voucher_details");
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setCustomParam("voucherId", pkIds);
            this.getView().showForm(billShowParameter);
        }
    }

    /**
     * 保存或提交前，清空当前借阅方式不使用的分录，并记录原借阅单号
     *
     * @param args 操作事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        // On save and submit exactly one of the file and volume entries is emptied: way "1" keeps
        // files and drops volumes, any other way, including "3", drops files and keeps volumes.
        if ("save".equals(operationKey) || "submit".equals(operationKey)) {

            String borrowWay = (String) this.getModel().getValue("eafc_borrow_way");
            this.getModel().deleteEntryData(
                    "1".equals(borrowWay) ?
                            "eafc_eafc_entryentity" :
                            "eafc_entryentity"
            );

            // The borrowNo parameter is written again on every save and submit; for a bill not
            // opened with that parameter the value written is null.
            Object oldBorrowNo = this.getView().getFormShowParameter().getCustomParam("borrowNo");
            this.getModel().setValue("originally_eafc_borrow_no", (String) oldBorrowNo);
        }
    }

    /**
     * 点击添加文件
     */
    private void openAddFilePage() {
        // Opens the file search list in a 1200 by 800 modal; the picked ids return through
        // closedCallBack as addFileItem.
        ListShowParameter lsp = new ListShowParameter();
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        lsp.getOpenStyle().setInlineStyleCss(styleCss);
        lsp.setFormId("bos_list");// 标准多据列表ID
        lsp.setBillFormId("eafc_file_search_appraise");// 列表对应的单据ID
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        lsp.setCustomParam("selectdata", "selectdata");
        lsp.setCustomParam("parentViewId", getView().getPageId());
        lsp.setCustomParam("billstatus", this.getModel().getValue("billstatus"));
        // 获取所属机构
        DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
        // 增加过滤条件，排除业务分类编码为BGQC、JDYJS、XHQC、YJQC的文件
        QFilter qFilter = new QFilter("eafc_business.number", "not in", OTHER_LIST);
        // The exclusion filter applies whether or not an org is set; the org only sets the list's
        // focus.
        if (arcOrg != null) {
            lsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
        }
        lsp.setCloseCallBack(new CloseCallBack(this, "addFileItem"));
        lsp.setShowTitle(true);
        lsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
        // The category exclusion reaches the list as its ListFilterParameter filter.
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(qFilter);
        lsp.setListFilterParameter(listFilterParameter);
        lsp.setHasRight(true);
        this.getView().showForm(lsp);
    }

    /**
     * 点击添加案卷
     */
    private void openAddVolumePage() {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");// 标准多据列表ID
        lsp.setBillFormId("eafc_volume_layout");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        lsp.getOpenStyle().setInlineStyleCss(styleCss);
        // The menu "search" parameter is passed only to the volume list; the picks return as
        // addVolumeItem.
        lsp.setCustomParam("menu", "search");
        lsp.setCustomParam("selectdata", "selectdata");
        lsp.setCustomParam("parentViewId", getView().getPageId());
        lsp.setCustomParam("billstatus", this.getModel().getValue("billstatus"));
        lsp.setShowTitle(true);
        lsp.setCloseCallBack(new CloseCallBack(this, "addVolumeItem"));
        DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
        if (arcOrg != null) {
            lsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
        }
        lsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
        lsp.setHasRight(true);
        this.getView().showForm(lsp);
    }

    private void openAddVoucherPage() {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");// 标准多据列表ID
        // The voucher retrieval list returns its picks through addVoucherItem.
        lsp.setBillFormId("eafc_voucher_retrieval");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        lsp.getOpenStyle().setInlineStyleCss(styleCss);
        lsp.setCustomParam("selectdata", "selectdata");
        lsp.setCustomParam("parentViewId", getView().getPageId());
        lsp.setCustomParam("billstatus", this.getModel().getValue("billstatus"));
        lsp.setShowTitle(true);
        lsp.setCloseCallBack(new CloseCallBack(this, "addVoucherItem"));
        DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
        if (arcOrg != null) {
            lsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
        }
        lsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
        lsp.setHasRight(true);
        this.getView().showForm(lsp);
    }

    private void openAddBillPage() {
        ReportShowParameter lsp = new ReportShowParameter();
        // Bills are chosen on a report page rather than a list; picks return through addBillItem.
        lsp.setFormId("eafc_fr_bill_report");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        lsp.getOpenStyle().setInlineStyleCss(styleCss);
        lsp.setCustomParam("selectdata", "selectdata");
        lsp.setCustomParam("parentViewId", getView().getPageId());
        lsp.setCustomParam("billstatus", this.getModel().getValue("billstatus"));
        lsp.setShowTitle(true);
        lsp.setCloseCallBack(new CloseCallBack(this, "addBillItem"));
        DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
        if (arcOrg != null) {
            lsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
        }
        lsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
        lsp.setHasRight(true);
        this.getView().showForm(lsp);
    }

    private void openAddInvoicePage() {
        ReportShowParameter lsp = new ReportShowParameter();
        // The invoice report's picks go to addInvoiceItem, which matches them against serial_no
        // rather than ids.
        lsp.setFormId("eafc_fr_invoice_report");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        lsp.getOpenStyle().setInlineStyleCss(styleCss);
        lsp.setCustomParam("selectdata", "selectdata");
        lsp.setCustomParam("parentViewId", getView().getPageId());
        lsp.setCustomParam("billstatus", this.getModel().getValue("billstatus"));
        lsp.setShowTitle(true);
        lsp.setCloseCallBack(new CloseCallBack(this, "addInvoiceItem"));
        DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
        if (arcOrg != null) {
            lsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
        }
        lsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
        lsp.setHasRight(true);
        this.getView().showForm(lsp);
    }


    /**
     * Appends one file row per loaded eafc_base_bill record; unlike most add methods it leaves
     * eafc_relation_fid_lists and item_eafc_borrow_type as they are.
     */
    private void addFileItem(Object[] pkArray) {
        // 兼容字符串形式的主键
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) {
                pk = Long.parseLong((String) pk);
            }
            return pk;
        }).toArray();
        // An empty load ends the method without creating rows.
        DynamicObject[] eafcFile = BusinessDataServiceHelper.load(pkArray,
                EntityMetadataCache.getDataEntityType("eafc_base_bill"));
        if (eafcFile == null || eafcFile.length == 0) {
            return;
        }
        int[] index = this.getModel().batchCreateNewEntryRow("eafc_entryentity", eafcFile.length);
        StringBuilder tip = new StringBuilder();
        int i = 0;
        for (DynamicObject value : eafcFile) { // 分录添加数据
            this.getModel().setValue("eafc_archivenum1", value.get("eafc_archivenum"), index[i]);
            this.getModel().setValue("eafc_file_code1", value.get("eafc_file_code"), index[i]);
            this.getModel().setValue("eafc_file_sign1", value.get("eafc_file_sign"), index[i]);

            Date eafcPeriod = value.getDate("eafc_period");
            // The period is stored as year-month text, not as a date, so the row shows the month
            // only.
            String period = DateUtils.formatDate(
                    eafcPeriod,
                    "yyyy年MM月"
            );
            this.getModel().setValue("eafc_period1", period, index[i]);
            this.getModel().setValue("eafc_encrypt_type1", value.get("eafc_encrypt_type"), index[i]);
            this.getModel().setValue("eafc_entity_status1", value.get("eafc_entity_status"), index[i]);
            this.getModel().setValue("eafc_file_way1", value.get("eafc_file_way"), index[i]);
            this.getModel().setValue("eafc_storage_period1", value.get("eafc_storage_period"), index[i]);
            this.getModel().setValue("eafc_open_log1", value.get("eafc_open_log"), index[i]);
            // The category stored here is what batchView compares, through eafc_business1.number,
            // before opening several files.
            this.getModel().setValue("eafc_business1", value.get("eafc_business"), index[i]);

            // The relation id drives the eafc_file_code1 hyperlink, the file download and the
            // location refresh in afterBindData.
            this.getModel().setValue("eafc_relation_fid1", value.get("id"), index[i]);

            // 查询对应的货位，显示货位名称
            DynamicObject location = value.getDynamicObject("eafc_shelf_location_obj");
            if (null != location) {
                this.getModel().setValue("eafc_location_file", location.get("name"), index[i]);
            }
            i++;
        }

    }




    /**
     * 档案归档明细新增
     *
     * @param pkArray
     */
    @SuppressWarnings("all")
    private void addFileItemOld(Object[] pkArray) {
        // Older file fill: the same row values without the category, plus the borrow type flag and
        // the id list that addFileItem leaves out; strings become Longs first.
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) pk = Long.parseLong((String) pk);
            return pk;
        }).toArray();
        DynamicObject[] eafcFile = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_base_bill"));
        if (eafcFile == null || eafcFile.length == 0) return;

        int[] index = getModel().batchCreateNewEntryRow("eafc_entryentity", eafcFile.length);

        StringBuilder idList = new StringBuilder();
        int i = 0;
        for (DynamicObject value : eafcFile) {
            getModel().setValue("eafc_archivenum1", value.get("eafc_archivenum"), index[i]);
            getModel().setValue("eafc_file_code1", value.get("eafc_file_code"), index[i]);
            getModel().setValue("eafc_file_sign1", value.get("eafc_file_sign"), index[i]);
            Date eafcPeriod = value.getDate("eafc_period");
            String period = DateUtils.formatDate(eafcPeriod, "yyyy年MM月");
            getModel().setValue("eafc_period1", period, index[i]);
            getModel().setValue("eafc_encrypt_type1", value.get("eafc_encrypt_type"), index[i]);
            getModel().setValue("eafc_entity_status1", value.get("eafc_entity_status"), index[i]);
            getModel().setValue("eafc_file_way1", value.get("eafc_file_way"), index[i]);
            getModel().setValue("eafc_storage_period1", value.get("eafc_storage_period"), index[i]);
            getModel().setValue("eafc_open_log1", value.get("eafc_open_log"), index[i]);
            getModel().setValue("eafc_relation_fid1", value.get("id"), index[i]);
            DynamicObject location = value.getDynamicObject("eafc_shelf_location_obj");
            if (null != location) {
                getModel().setValue("eafc_location_file", location.get("name"), index[i]);
            }
            // A file outside entity status "1" sets the header borrow type to "2".
            if (!"1".equals(value.get("eafc_entity_status"))) {
                //实体状态不为“1”时，借阅类型设为“2”
                getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            i++;
        }
        //设置关联的id列表
        idList.deleteCharAt(idList.lastIndexOf(","));
        // This batch's file ids replace eafc_relation_fid_lists.
        getModel().setValue("eafc_relation_fid_lists", idList);
    }

    /**
     * 档案卷库回显
     */
    @SuppressWarnings("all")
    private void addVolumeItem(Object[] pkArray) {
        // Volume rows: ids are normalised to Long, then each eafc_volume record fills one row of
        // eafc_eafc_entryentity.
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) pk = Long.parseLong((String) pk);
            return pk;
        }).toArray();
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_volume"));
        if (eafcVolume == null || eafcVolume.length == 0) return;

        int[] index = getModel().batchCreateNewEntryRow("eafc_eafc_entryentity", eafcVolume.length);

        StringBuilder idList = new StringBuilder();
        int i = 0;
        for (DynamicObject value : eafcVolume) {
            getModel().setValue("eafc_archivenum2", value.get("eafc_archivenum"), index[i]);
            // The volume name is written to eafc_file_sign2.
            getModel().setValue("eafc_file_sign2", value.get("eafc_volume_name"), index[i]);
            // The period comes from eafc_eafc_period and is stored as year-month text, like the
            // file rows.
            Date eafcPeriod = value.getDate("eafc_eafc_period");
            String period = DateUtils.formatDate(eafcPeriod, "yyyy年MM月");
            getModel().setValue("eafc_period2", period, index[i]);

            getModel().setValue("eafc_org", value.get("eafc_org"), index[i]);
            getModel().setValue("eafc_arcorg2", value.get("eafc_arcorg"), index[i]);
            getModel().setValue("eafc_encrypt_type2", value.get("eafc_eafc_encrypt_type"), index[i]);

            getModel().setValue("eafc_entity_status2", value.get("eafc_eafc_eafc_entity_status"), index[i]);
            getModel().setValue("eafc_volume", value.get("eafc_eafc_volume"), index[i]);
            getModel().setValue("eafc_open_log2", value.get("eafc_eafc_open_log"), index[i]);
            getModel().setValue("eafc_desc", value.get("eafc_eafc_desc"), index[i]);
            getModel().setValue("eafc_storage_period2", value.get("eafc_eafc_storage_period"), index[i]);
            // The relation id is what showVolumeInFileList, the volume download and afterBindData
            // read back.
            getModel().setValue("eafc_relation_fid2", value.get("id"), index[i]);
            // The location comes from the volume record itself, as with files.
            DynamicObject location = value.getDynamicObject("eafc_shelf_location_obj");
            if (null != location) {
                getModel().setValue("eafc_location_volume", location.get("name"), index[i]);
            }
            i++;
        }
        //不做其他校验
    }


    /**
     * （旧）档案卷库回显
     */
    @SuppressWarnings("all")
    private void addVolumeItemOld(Object[] pkArray) {
        // Older volume fill: the same rows, plus the header flag driven by
        // eafc_eafc_eafc_entity_status and the id list.
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) pk = Long.parseLong((String) pk);
            return pk;
        }).toArray();
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_volume"));
        if (eafcVolume == null || eafcVolume.length == 0) return;

        int[] index = getModel().batchCreateNewEntryRow("eafc_eafc_entryentity", eafcVolume.length);

        StringBuilder idList = new StringBuilder();
        int i = 0;
        for (DynamicObject value : eafcVolume) {
            getModel().setValue("eafc_archivenum2", value.get("eafc_archivenum"), index[i]);
            getModel().setValue("eafc_file_sign2", value.get("eafc_volume_name"), index[i]);
            Date eafcPeriod = value.getDate("eafc_eafc_period");
            String period = DateUtils.formatDate(eafcPeriod, "yyyy年MM月");
            getModel().setValue("eafc_period2", period, index[i]);

            getModel().setValue("eafc_org", value.get("eafc_org"), index[i]);
            getModel().setValue("eafc_arcorg2", value.get("eafc_arcorg"), index[i]);
            getModel().setValue("eafc_encrypt_type2", value.get("eafc_eafc_encrypt_type"), index[i]);

            getModel().setValue("eafc_entity_status2", value.get("eafc_eafc_eafc_entity_status"), index[i]);
            getModel().setValue("eafc_volume", value.get("eafc_eafc_volume"), index[i]);
            getModel().setValue("eafc_open_log2", value.get("eafc_eafc_open_log"), index[i]);
            getModel().setValue("eafc_desc", value.get("eafc_eafc_desc"), index[i]);
            getModel().setValue("eafc_storage_period2", value.get("eafc_eafc_storage_period"), index[i]);
            getModel().setValue("eafc_relation_fid2", value.get("id"), index[i]);
            DynamicObject location = value.getDynamicObject("eafc_shelf_location_obj");
            if (null != location) {
                getModel().setValue("eafc_location_volume", location.get("name"), index[i]);
            }
            // A volume outside entity status "1" sets the header borrow type to "2".
            if (!"1".equals(value.get("eafc_eafc_eafc_entity_status"))) {
                //实体状态不为“1”时，借阅类型设为“2”
                getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            i++;
        }
        //设置关联的id列表
        idList.deleteCharAt(idList.lastIndexOf(","));
        // This batch's volume ids replace eafc_relation_fid_lists.
        getModel().setValue("eafc_relation_fid_lists", idList);
    }

    /**
     * 初始化卷内文件下拉列表
     */
    private void initVolumeFileList() {
        // Opens the catalogue file list inside the same child panel that getCachePageId targets,
        // passing CUS_INIT.
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.setBillFormId("eafc_cataloguefile_in_inh");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.setCustomParam("CUS_INIT", "CUS_INIT");
        lsp.getOpenStyle().setTargetKey("eafc_advconchildpanelap1");
        lsp.setShowTitle(false);
        getView().showForm(lsp);
    }

    /**
     * Builds a number from today's date and the next value of today's counter.
     */
    private String getBorrowNo() {
        String date = DateUtils.getDate("yyyyMMdd");
        // incrBy returns the counter after adding 1, so the first call of a day gives 1; every
        // call consumes a value even if the bill is never saved.
        long incr = CACHE.incrBy(REDIS_JY_KEY + date, 1);
        // The key's lifetime is reset to 24 hours (86400 seconds) on each call, so a day's key
        // lives on for a day after its last number.
        CACHE.expireAfter(REDIS_JY_KEY + date, 24 * 60 * 60);
        // %04d pads to at least four digits: the 7th number of a day is "JYD_", the date, then
        // "0007", and the 10000th simply grows to five digits.
        return String.format("JYD_%s%04d", date, incr);
    }

    @SuppressWarnings("all")
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Links open viewers only for APPROVED and DUE bills; for any other status a click does
        // nothing.
        String borrowStatus = (String) getModel().getValue("billstatus");
        // 仅已审批和已到期可查看链接
        if (!BorrowStatusEnum.APPROVED.getStatus().equals(borrowStatus)
                && !BorrowStatusEnum.DUE.getStatus().equals(borrowStatus)) return;
        DynamicObject borrowWayType = (DynamicObject) getModel().getValue("eafc_borrow_way_type");
        String fieldName = evt.getFieldName();
        // The row is found by seq, which is one-based: a click on row index 2 takes the row with
        // seq 3; the first match is used, and a click with no matching row fails on get(0).
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        DynamicObject rowData = Arrays.stream(entryGrid.getEntryData().getDataEntitys())
                .filter(data -> data.getInt("seq") == evt.getRowIndex() + 1)
                .collect(Collectors.toList()).get(0);
        switch (fieldName) {
            /*凭证号*/
            case "eafc_file_code1": {
                // For files, the details page opens read-only in a new main tab with the row's
                // relation id as a one-element voucherId list.
                RequestContext context = RequestContext.get();
                String relationFid = rowData.getString("eafc_relation_fid1");
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("eafc_voucher_details");
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setStatus(OperationStatus.VIEW);
                parameter.setCustomParam("voucherId", Arrays.asList(relationFid));
                String allowDownload = (String) getModel().getValue("eafc_allow_download");
                Boolean isDownload = "1".equals(allowDownload);
                parameter.setCustomParam("HAS_BATCH_VIEW_DOWNLOAD", isDownload.toString());
                // The current user id must parse as a long; only user -1 gets the page without
                // watermark parameters.
                Long userId = Long.parseLong(context.getUserId());
                if (-1L != userId) {
                    //添加水印
                    putWaterMark(parameter);
                }
                getView().showForm(parameter);
                break;
            }
            case "eafc_vouchernum_pz": {
                showVoucherDetail(rowData);
                break;
            }
            /*单据编号*/
            case "eafc_billno_dj": {
                // Bill rows open their file by the uuid copied from the source bill in
                // addBillItem.
                FormShowUtil.showSingleFileOfUuid("查看单据", rowData.getString("eafc_relation_uuid_dj"), getView());
                break;
            }
            /*发票编号*/
            case "invocie_serial_no": {
                // Invoice rows open by serial number through showInvoice.
                String serialNo = rowData.getString("invocie_serial_no");
                showInvoice(serialNo);
                break;
            }
            /*银行对账*/
            case "eafc_tradeid_yhhd": {
                // Bank receipt rows open by eafc_uuid_yhhd, which addBankItem fills with the
                // record id.
                String billUuid = rowData.getString("eafc_uuid_yhhd");
                showBank(billUuid);
                break;
            }
            // Journal and asset rows open the base bill file with the row's relation id read as a
            // long.
            case "eafc_archivenum_xjrj": {
                // 现金日记账
                FormShowUtil.showSingleFileOfBaseBillId("查看详情", rowData.getLong("eafc_relation_fid_xjrj"), getView());
                break;
            }
            case "eafc_archivenum_yhck": {
                // 银行存款日记账
                FormShowUtil.showSingleFileOfBaseBillId("查看详情", rowData.getLong("eafc_relation_fid_yhck"), getView());
                break;
            }
            case "eafc_assetscard_code_gdzc": {
                // 固定资产卡片
                FormShowUtil.showSingleFileOfBaseBillId("查看详情", rowData.getLong("eafc_relation_fid_gdzc"), getView());
                break;
            }
            // Report rows open by their type column, again with the relation id as a long.
            case "eafc_type_nb": {
                FormShowUtil.showSingleFileOfBaseBillId("查看详情", rowData.getLong("eafc_relation_fid_nb"), getView());
                break;
            }
            case "eafc_type_bnb": {
                FormShowUtil.showSingleFileOfBaseBillId("查看详情", rowData.getLong("eafc_relation_fid_bnb"), getView());
                break;
            }
            case "eafc_type_jb": {
                FormShowUtil.showSingleFileOfBaseBillId("查看详情", rowData.getLong("eafc_relation_fid_jb"), getView());
                break;
            }
            case "eafc_type_yb": {
                FormShowUtil.showSingleFileOfBaseBillId("查看详情", rowData.getLong("eafc_relation_fid_yb"), getView());
                break;
            }
            // Box rows need the header category; without one the click is ignored.
            case "eafc_file_code_cb": {
                RequestContext context = RequestContext.get();
                String relationFid = rowData.getString("eafc_relation_fid_cb");

                if (null == borrowWayType) {
                    break;
                }
                String busNum = borrowWayType.getString("number");

                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("eafc_voucher_details");
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setStatus(OperationStatus.VIEW);
                parameter.setCustomParam("voucherId", Collections.singletonList(relationFid));
                String allowDownload = (String) getModel().getValue("eafc_allow_download");
                Boolean isDownload = "1".equals(allowDownload);
                parameter.setCustomParam("HAS_BATCH_VIEW_DOWNLOAD", isDownload.toString());
                // Category "FP" also passes sourceType "3", matching afterBindData, where "FP" box
                // ids point at invoices.
                if ("FP".equals(busNum)) {
                    parameter.setCustomParam("sourceType", "3");
                }
                Long userId = Long.parseLong(context.getUserId());
                if (-1L != userId) {
                    //添加水印
                    putWaterMark(parameter);
                }
                getView().showForm(parameter);
                break;
            }
            default:
                break;
        }
    }

    //银行对账
    @SuppressWarnings("all")
    private void showBank(String billUuid) {
        // FormShowUtil.formShowUtils builds the page parameters from the uuid, and the result is
        // shown as returned.
        FormShowParameter formShowParameter = FormShowUtil.formShowUtils(billUuid);
        getView().showForm(formShowParameter);
    }

    @SuppressWarnings("all")
    private void showInvoice(String serialNo) {
        // Finds one invoice by serial number and opens its download_url; with no match nothing
        // opens.
        QFilter serialNoQf = new QFilter("serial_no", "=", serialNo);
        DynamicObject mainInvoice = QueryServiceHelper.queryOne("eafc_invoice", "download_url", new QFilter[]{serialNoQf});
        if (mainInvoice != null) {
            String url = mainInvoice.getString("download_url");
            FormShowUtil.showSingleFileOfFileUrl("查看发票", url, getView(), null);
        }
    }

    /**
     * 查看凭证详情
     *
     * @param rowData 行数据
     */
    private void showVoucherDetail(DynamicObject rowData) {
        FormShowParameter parameter = new FormShowParameter();
        // 查看凭证详情
        Object rsId = rowData.getString("eafc_relation_fid_pz");

        //加载查看表单
        FormShowParameter billShowParameter = new FormShowParameter();

        // A switch value of "1" opens eafc_voucher_view; anything else, including the default "2",
        // opens eafc_voucher_details.
        billShowParameter.setFormId(StringUtils.equals(getUnifiedAccessSwitch(), "1") ? "eafc_voucher_view" : "eafc_voucher_details");
        String allowDownload = (String) getModel().getValue("eafc_allow_download");
        Boolean isDownload = "1".equals(allowDownload);
        billShowParameter.setCustomParam("HAS_BATCH_VIEW_DOWNLOAD", isDownload.toString());
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        billShowParameter.setStatus(OperationStatus.VIEW);
        // 传入id
        billShowParameter.setCustomParam("voucherId", Arrays.asList(rsId.toString()));
        getView().showForm(billShowParameter);
    }


    /**
     * 获取统一档案一体化查阅开关配置
     *
     * @return
     */
    private String getUnifiedAccessSwitch() {
        // Reads the unified_access_switch entry of eafc_global_params through the cache; without
        // the entry the method returns "2".
        QFilter qFilter = new QFilter("eafc_configkey", "=", "unified_access_switch");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eafc_global_params", qFilter.toArray());
        if (null != dynamicObject) {
            return dynamicObject.getString("eafc_configvalue");
        }
        return "2";
    }


    /**
     * 设置水印文字信息
     *
     * @param parameter
     */
    private void putWaterMark(FormShowParameter parameter) {
        // Remark is borrower then reason, space-separated: user "U" with reason "R" gives "U R",
        // reason alone gives " R", and neither gives an empty string.
        String borrowRemark = (String) getModel().getValue("eafc_borrow_reason");
        String borrowUser = (String) getModel().getValue("eafc_borrow_user");
        String remark = "";
        // The watermark user is the bill's creator, not the current user; the creator must be set.
        DynamicObject creator = (DynamicObject) getModel().getValue("creator");
        long waterMarkUserId = creator.getLong("id");
        if (StringUtil.isNotBlank(borrowUser)) {
            remark = remark + borrowUser;
        }
        if (StringUtil.isNotBlank(borrowRemark)) {
            remark = remark + " " + borrowRemark;
        }
        parameter.setCustomParam("PARAM_WATERMASK_USER", waterMarkUserId);
        parameter.setCustomParam("PARAM_WATERMASK_REMARK", remark);
    }

    @Override
    public void click(EventObject evt) {
        // Only text edit buttons are handled: each opens its hidden picker by calling click on it,
        // and the pick arrives later in propertyChanged.
        if (evt.getSource() instanceof TextEdit) {
            String key = ((TextEdit) evt.getSource()).getKey();
            switch (key) {
                case "eafc_borrow_user":
                    BasedataEdit basedataEdit = getControl("eafc_select_borrow_user");
                    basedataEdit.click();
                    break;
                case "eafc_borrow_dept":
                    BasedataEdit deptEdit = getControl("eafc_select_dept");
                    deptEdit.click();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 设置借阅人信息
     *
     * @param userId
     */
    private void setUserInfo(long userId) {
        // Loads the user by id; the user must exist, since name, email and phone are read without
        // a null check.
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        getModel().setValue("eafc_borrow_user", user.get("name"));
        getModel().setValue("eafc_select_borrow_user", user);

        List<Long> orgsUserJoin = UserServiceHelper.getOrgsUserJoin(userId);
        // The dept is filled only when the user belongs to exactly one org; with none or several
        // it is left for a pick from the org list filtered in beforeF7Select.
        if (orgsUserJoin.size() == 1) {
            DynamicObject bosOrg = BusinessDataServiceHelper.loadSingle(orgsUserJoin.get(0), "bos_org");
            getModel().setValue("eafc_borrow_dept", bosOrg.getString("name"));
            getModel().setValue("eafc_select_dept", bosOrg);
        }

        getModel().setValue("eafc_borrow_email", user.get("email"));
        getModel().setValue("eafc_borrow_phone", user.get("phone"));
    }

    /**
     * @return true:校验成功,有权限
     */
    private boolean verityDownLoadPermission() {
        // Returns true for user "-1" or a blank id without any lookup.
        RequestContext context = RequestContext.get();
        String userId = context.getUserId();
        // 当前用户非管理员，因为管理员默认都拥有操作权限
        if (!"-1".equals(userId) && !StringUtil.isBlank(userId)) {
            // 获取指定form绑定的实体
            MainEntityType metaDataType = MetadataServiceHelper.getDataEntityType("eafc_voucher_details");
            // appId
            String appId = metaDataType.getAppId();
            // The check uses the current org and the app of the entity behind
            // eafc_voucher_details.
            long orgId = context.getOrgId();
            DynamicObjectCollection permDyObj = QueryServiceHelper.query("perm_permitem",
                    "id", new QFilter("number", "=", "QXX0001").toArray());
            // 未找到该权限项时,可以进行操作
            if (permDyObj.size() == 0) {
                // When no permission item with that number exists, downloading is allowed.
                return true;
            } else {
                // Otherwise the user's right to that item on eafc_voucher_details decides, and
                // only a result of 1 allows.
                int hasPerm = PermissionServiceHelper.checkPermission(Long.parseLong(userId), orgId, appId,
                        "eafc_voucher_details", permDyObj.get(0).getString("id"));
                //有权限：1，无权限：0
                return hasPerm == 1;
            }
        } else {
            //用户为管理员或用户id为空，视为有权限
            return true;
        }
    }





    /**
     * 根据传入的 itemKey 异步下载批量调阅的文件
     *
     * @param itemKey 代表批量下载按钮的唯一标识
     */
    private void verityPermissionDo(String itemKey) {
        // 检查是否有下载权限

        if(!verityDownLoadPermission()){
            // Every download button passes this check first; a denied user gets a tip and no task
            // is created.
            getView().showTipNotification("没有批量调阅-查询的权限,无法下载");
            return;
        }
        // File rows: the selected rows' ids become Longs in a JSON array and go to a file export
        // task whose progress form is then shown.
        if ("eafc_batchdown_file1".equals(itemKey)) {
            //档案批量下载
            EntryGrid fileEntity = this.getControl("eafc_entryentity");

            int[] selectRows = fileEntity.getSelectRows();

            //判断当前表单数据是否保存后才能进行下载
            DynamicObject dataEntity = getModel().getDataEntity();
            if (dataEntity == null) {
                getView().showTipNotification("请先保存数据!");
                return;
            }

            if (selectRows.length == 0) {
                getView().showTipNotification("请选择下载的文件!");
                return;
            }
            List<DynamicObject> selectDyObjs = Arrays.stream(selectRows).mapToObj(item -> this.getModel().getEntryRowEntity("eafc_entryentity", item)).collect(Collectors.toList());

            JSONArray fileIds = new JSONArray();
            selectDyObjs.stream().map(item -> Long.parseLong(item.getString("eafc_relation_fid1"))).forEach(fileIds::add);
            String taskId = this.createFileExportFileTask(fileIds);
            FileHelper.downloadProgressForm(getView(), taskId, dataEntity.getDataEntityType().getName(), "借阅下载");

        } else if ("eafc_batchdown_file2".equals(itemKey)) {
            //卷批量下载
            EntryGrid fileEntity = this.getControl("eafc_eafc_entryentity");

            // Volume rows take the same steps but go to createVolumeExportFileTask with
            // eafc_relation_fid2 ids.
            int[] selectRows = fileEntity.getSelectRows();

            //判断当前表单数据是否保存后才能进行下载
            DynamicObject dataEntity = getModel().getDataEntity();
            if (dataEntity == null) {
                getView().showTipNotification("请先保存数据!");
                return;
            }

            if (selectRows.length == 0) {
                getView().showTipNotification("请选择下载的文件!");
                return;
            }
            List<DynamicObject> selectDyObjs = Arrays.stream(selectRows).mapToObj(item -> this.getModel().getEntryRowEntity("eafc_eafc_entryentity", item)).collect(Collectors.toList());

            JSONArray volumeIds = new JSONArray();
            selectDyObjs.stream().map(item -> Long.parseLong(item.getString("eafc_relation_fid2"))).forEach(volumeIds::add);
            String taskId = this.createVolumeExportFileTask(volumeIds);
            FileHelper.downloadProgressForm(getView(), taskId, dataEntity.getDataEntityType().getName(), "借阅下载");
        } else if (itemKey.contains("eafc_batchdown")) {
            switch (itemKey) {
                case "eafc_batchdown_pz":
                    batchdown("eafc_entry_pz","eafc_relation_fid_pz");
                    break;
                case "eafc_batchdown_dj":
                    batchdown("eafc_entry_dj","eafc_relation_fid_dj");
                    break;
                case "eafc_batchdown_fp":
                    batchdown("eafc_entry_fp","eafc_relation_fid_fp");
                    break;
                case "eafc_batchdown_yhhd":
                    batchdown("eafc_entry_yhhd","eafc_relation_fid_yhhd");
                    break;
                case "eafc_batchdown_zz":
                    batchdown("eafc_entry_zz","eafc_relation_fid_zz");
                    break;
                case "eafc_batchdown_mxz":
                    batchdown("eafc_entry_mxz","eafc_relation_fid_mxz");
                    break;
                case "eafc_batchdown_xjrj":
                    batchdown("eafc_entry_xjrj","eafc_relation_fid_xjrj");
                    break;
                case "eafc_batchdown_yhck":
                    batchdown("eafc_entry_yhck","eafc_relation_fid_yhck");
                    break;
                case "eafc_batchdown_gdzc":
                    batchdown("eafc_entry_gdzc","eafc_relation_fid_gdzc");
                    break;
                case "eafc_batchdown_nb":
                    batchdown("eafc_entry_nb","eafc_relation_fid_nb");
                    break;
                case "eafc_batchdown_bnb":
                    batchdown("eafc_entry_bnb","eafc_relation_fid_bnb");
                    break;
                case "eafc_batchdown_jb":
                    batchdown("eafc_entry_jb","eafc_relation_fid_jb");
                    break;
                case "eafc_batchdown_yb":
                    batchdown("eafc_entry_yb","eafc_relation_fid_yb");
                    break;
                case "eafc_batchdown_dzd":
                    batchdown("eafc_entry_dzd","eafc_relation_fid_dzd");
                    break;
                case "eafc_batchdown_sw":
                    batchdown("eafc_entry_sw","eafc_relation_fid_sw");
                    break;
                case "eafc_batchdown_ye":
                    batchdown("eafc_entry_ye","eafc_relation_fid_ye");
                    break;
                case "eafc_batchdown_cb":
                    batchdownCb();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shared download for the category entries. entryKey is used both as the grid control key and
     * the model entry key, and idField is the field holding each row's relation id.
     */
    private void batchdown(String entryKey,String idField){
        // The entry key must also be the grid's control key, since one string serves both lookups.
        EntryGrid fileEntity = this.getControl(entryKey);

        int[] selectRows = fileEntity.getSelectRows();

        //判断当前表单数据是否保存后才能进行下载
        DynamicObject dataEntity = getModel().getDataEntity();
        if (dataEntity == null) {
            getView().showTipNotification("请先保存数据!");
            return;
        }

        // A download needs at least one selected row; the data entity check runs before it.
        if (selectRows.length == 0) {
            getView().showTipNotification("请选择下载的文件!");
            return;
        }
        List<DynamicObject> selectDyObjs = Arrays.stream(selectRows).mapToObj(item -> this.getModel().getEntryRowEntity(entryKey, item)).collect(Collectors.toList());

        JSONArray fileIds = new JSONArray();
        // Invoice rows hold serial numbers, so their ids stay strings and go to the invoice task;
        // all other entries hold numeric ids parsed to Long for the file task.
        if("eafc_entry_fp".equals(entryKey)){
            selectDyObjs.stream().map(item -> item.getString(idField)).forEach(fileIds::add);
            String taskId = this.createInvoiceExportFileTask(fileIds);
            FileHelper.downloadProgressForm(getView(), taskId, dataEntity.getDataEntityType().getName(), "借阅下载");
        }else {
            selectDyObjs.stream().map(item -> Long.parseLong(item.getString(idField))).forEach(fileIds::add);
            String taskId = this.createFileExportFileTask(fileIds);
            FileHelper.downloadProgressForm(getView(), taskId, dataEntity.getDataEntityType().getName(), "借阅下载");
        }

    }


    private void batchdownCb(){
        // The category must be set and known to BusinessTypeConfig; an unknown number throws
        // before the selection is checked.
        DynamicObject busDtoObj = (DynamicObject) getModel().getValue("eafc_borrow_way_type");
        String busDtoNum = busDtoObj.getString("number");
        BusinessTypeDto businessTypeDto = BusinessTypeConfig.getBusinessObjCacheByBusNum(busDtoNum);
        if(businessTypeDto == null){
            throw new KDBizException("没有找到三级分类");
        }
        EntryGrid fileEntity = this.getControl("eafc_entry_cb");

        int[] selectRows = fileEntity.getSelectRows();

        //判断当前表单数据是否保存后才能进行下载
        DynamicObject dataEntity = getModel().getDataEntity();
        if (dataEntity == null) {
            getView().showTipNotification("请先保存数据!");
            return;
        }

        if (selectRows.length == 0) {
            getView().showTipNotification("请选择下载的文件!");
            return;
        }
        List<DynamicObject> selectDyObjs = Arrays.stream(selectRows).mapToObj(item -> this.getModel().getEntryRowEntity("eafc_entry_cb", item)).collect(Collectors.toList());


        JSONArray fileIds = new JSONArray();
        // For "FP" the box ids stay strings and use the invoice task; any other category parses
        // them to Long for the file task.
        if(businessTypeDto.getNumber().equals("FP")){
            selectDyObjs.stream().map(item -> item.getString("eafc_relation_fid_cb")).forEach(fileIds::add);
            String taskId = this.createInvoiceExportFileTask(fileIds);
            FileHelper.downloadProgressForm(getView(), taskId, dataEntity.getDataEntityType().getName(), "借阅下载");
        }else {
            selectDyObjs.stream().map(item -> Long.parseLong(item.getString("eafc_relation_fid_cb"))).forEach(fileIds::add);
            String taskId = this.createFileExportFileTask(fileIds);
            FileHelper.downloadProgressForm(getView(), taskId, dataEntity.getDataEntityType().getName(), "借阅下载");
        }

    }

    private String createFileExportFileTask(JSONArray fileIds) {
        // Packs the ids and the borrow context into job parameters and dispatches a real-time
        // VoucherRelationTask.
        DynamicObject dataEntity = getModel().getDataEntity();

        // Watermark settings come from eafc_water_call_record and travel to the task as a JSON
        // string.
        WaterMark waterMark = EafcUtil.getWaterMarkInfoFromSetting("eafc_water_call_record");

        // The creator is sent as the relation user and must be set.
        DynamicObject creator = (DynamicObject) getModel().getValue("creator");
        long userId = creator.getLong("id");

        String reasonType = (String) getModel().getValue("eafc_borrow_reason_type");
        DynamicObject billDyObj = getModel().getDataEntity();
        billDyObj.getDataEntityType();
        String borrowRemark = (String) getModel().getValue("eafc_borrow_reason");
        String borrowUser = (String) this.getModel().getValue("eafc_borrow_user");
        // The remark follows the same borrower-then-reason rule as putWaterMark.
        String remark = "";
        if (StringUtil.isNotBlank(borrowUser)) {
            remark += borrowUser;
        }
        if (StringUtil.isNotBlank(borrowRemark)) {
            remark += " " + borrowRemark;
        }
        Map<String, Object> taskParams = new HashMap<>();
        taskParams.put("PARAM_FILE_IDS", fileIds);
        RequestContext context = RequestContext.get();
        taskParams.put("PARAM_OPTUSERID", context.getUserId());
        dataEntity.getDynamicObjectType().getName();
        taskParams.put("PARAM_RELATION_USERID", userId);
        taskParams.put("PARAM_RELATION_REMARK", remark);
        taskParams.put("PARAM_WATER_JSON", JSON.toJSONString(waterMark));
        String routeAppId = this.getView().getFormShowParameter().getServiceAppId();

        JobInfo jobInfo = new JobInfo();
        // The job runs as the current user, whose id must parse as a long, under the app the form
        // was opened with.
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setAppId(routeAppId);
        jobInfo.setNumber("eafr_borrow_apply_task");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setParams(taskParams);
        jobInfo.setTaskClassname(VoucherRelationTask.class.getName());
        // Concurrent runs are allowed, so two downloads started close together can run side by
        // side.
        jobInfo.setRunConcurrently(true);
        // The dispatched task id is what the progress form tracks.
        return ScheduleServiceHelper.dispatch(jobInfo);
    }

    //发票
    private String createInvoiceExportFileTask(JSONArray fileIds) {
        // Same job as createFileExportFileTask, with the ids under PARAM_INVOICE_IDS instead of
        // PARAM_FILE_IDS.
        DynamicObject dataEntity = getModel().getDataEntity();

        WaterMark waterMark = EafcUtil.getWaterMarkInfoFromSetting("eafc_water_call_record");

        DynamicObject creator = (DynamicObject) getModel().getValue("creator");
        long userId = creator.getLong("id");

        String reasonType = (String) getModel().getValue("eafc_borrow_reason_type");
        DynamicObject billDyObj = getModel().getDataEntity();
        billDyObj.getDataEntityType();
        String borrowRemark = (String) getModel().getValue("eafc_borrow_reason");
        String borrowUser = (String) this.getModel().getValue("eafc_borrow_user");
        String remark = "";
        if (StringUtil.isNotBlank(borrowUser)) {
            remark += borrowUser;
        }
        if (StringUtil.isNotBlank(borrowRemark)) {
            remark += " " + borrowRemark;
        }
        Map<String, Object> taskParams = new HashMap<>();
        taskParams.put("PARAM_INVOICE_IDS", fileIds);
        RequestContext context = RequestContext.get();
        taskParams.put("PARAM_OPTUSERID", context.getUserId());
        dataEntity.getDynamicObjectType().getName();
        taskParams.put("PARAM_RELATION_USERID", userId);
        taskParams.put("PARAM_RELATION_REMARK", remark);
        taskParams.put("PARAM_WATER_JSON", JSON.toJSONString(waterMark));
        String routeAppId = this.getView().getFormShowParameter().getServiceAppId();

        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setAppId(routeAppId);
        jobInfo.setNumber("eafr_borrow_apply_task");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setParams(taskParams);
        jobInfo.setTaskClassname(VoucherRelationTask.class.getName());
        jobInfo.setRunConcurrently(true);
        return ScheduleServiceHelper.dispatch(jobInfo);
    }

    /**
     * Same job again, with volume ids under PARAM_VOLUMES_IDS.
     */
    private String createVolumeExportFileTask(JSONArray volumeIds) {
        DynamicObject dataEntity = getModel().getDataEntity();

        WaterMark waterMark = EafcUtil.getWaterMarkInfoFromSetting("eafc_water_call_record");

        DynamicObject creator = (DynamicObject) getModel().getValue("creator");
        long userId = creator.getLong("id");

        String reasonType = (String) getModel().getValue("eafc_borrow_reason_type");
        DynamicObject billDyObj = getModel().getDataEntity();
        billDyObj.getDataEntityType();
        String borrowRemark = (String) getModel().getValue("eafc_borrow_reason");
        String borrowUser = (String) this.getModel().getValue("eafc_borrow_user");
        String remark = "";
        if (StringUtil.isNotBlank(borrowUser)) {
            remark += borrowUser;
        }
        if (StringUtil.isNotBlank(borrowRemark)) {
            remark += " " + borrowRemark;
        }
        Map<String, Object> taskParams = new HashMap<>();
        taskParams.put("PARAM_VOLUMES_IDS", volumeIds);
        RequestContext context = RequestContext.get();
        taskParams.put("PARAM_OPTUSERID", context.getUserId());
        dataEntity.getDynamicObjectType().getName();
        taskParams.put("PARAM_RELATION_USERID", userId);
        taskParams.put("PARAM_RELATION_REMARK", remark);
        taskParams.put("PARAM_WATER_JSON", JSON.toJSONString(waterMark));
        String routeAppId = this.getView().getFormShowParameter().getServiceAppId();

        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setAppId(routeAppId);
        jobInfo.setNumber("eafr_borrow_apply_task");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setParams(taskParams);
        jobInfo.setTaskClassname(VoucherRelationTask.class.getName());
        jobInfo.setRunConcurrently(true);
        return ScheduleServiceHelper.dispatch(jobInfo);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Narrows the two pickers before they open; other basedata fields pass through with only
        // the base class filters.
        super.beforeF7Select(evt);
        BasedataEdit source = (BasedataEdit) evt.getSource();
        String key = source.getKey();
        if ("eafc_select_dept".equals(key)) {
            //用户借调过滤机构
            Object borrowUser = this.getModel().getValue("eafc_borrow_user");
            Object borrowPhone = this.getModel().getValue("eafc_borrow_phone");
            // The borrower is matched by name and phone together, and only the first match's orgs
            // are offered; e.g. two users sharing a name are told apart by phone.
            if (StringUtil.isNotEmpty(borrowUser)) {

                DynamicObject[] userObjects = BusinessDataServiceHelper.load("bos_user", "id", new QFilter("name", "=", borrowUser).and("phone", "=", borrowPhone).toArray());
                if (userObjects.length > 0) {
                    DynamicObject userObject = userObjects[0];
                    List<Long> orgIds = UserServiceHelper.getOrgsUserJoin(userObject.getLong("id"));

                    evt.getCustomQFilters().add(new QFilter("id", "in", orgIds));
                } else {
                    // With no matching user, or no borrower name, the list is filtered to id 0
                    // instead of an org list.
                    evt.getCustomQFilters().add(new QFilter("id", "=", 0L));
                }

            } else {
                evt.getCustomQFilters().add(new QFilter("id", "=", 0L));
            }

        } else if ("eafc_borrow_way_type".equals(key)) {
            //去除库房其他的业务分类
            QFilter qFilter = new QFilter("number", "not in",OTHER_LIST);
            // The event's show parameter must be a ListShowParameter; setFilter replaces its list
            // filter with the OTHER_LIST exclusion.
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }

    }

    /**
     * Returns a new empty list on each call.
     */
    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }

}
