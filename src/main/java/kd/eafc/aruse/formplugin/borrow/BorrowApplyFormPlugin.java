package kd.eafc.aruse.formplugin.borrow;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.eafc.aruse.common.enuz.BorrowStatusEnum;
import kd.eafc.common.constant.aruse.EafcAruseBorrowApplyConstant;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;

/**
 * Form plugin for the borrow application. It wires the listeners for its grids and toolbars, fills
 * defaults for new and renewed applications, and limits viewing by callers that pass a userId.
 */
public class BorrowApplyFormPlugin extends AbstractCommonFormPlugin implements RowClickEventListener, HyperLinkClickListener {
    private static final Log LOG = LogFactory.getLog(BorrowApplyFormPlugin.class);
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");
    private static final String REDIS_JY_KEY = "JY:NUM";
    private static final List<String> OTHER_LIST = Arrays.asList("BGQC", "JDYJS", "XHQC", "YJQC");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // This grid gets row clicks. The grids below get hyperlink clicks instead.
        EntryGrid grid = (EntryGrid) this.getControl("eafc_eafc_entryentity");
        // Grids and the two text fields are null-checked, so a form without them still opens.
        if (grid != null) {
            grid.addRowClickListener(this);
        }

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

        TextEdit textEdit = (TextEdit) this.getControl("eafc_borrow_user");
        if (textEdit != null) {
            textEdit.addButtonClickListener(this);
        }

        // Toolbars and the two basedata fields are not null-checked, so each of these controls
        // must exist on the form.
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
        Toolbar toolbar18 = (Toolbar) this.getControl("eafc_advcontoolbarap_cb");
        toolbar18.addItemClickListener(this);


        TextEdit deptEdit = (TextEdit) this.getControl("eafc_borrow_dept");
        if (deptEdit != null) {
            deptEdit.addButtonClickListener(this);
        }

        BasedataEdit selectDeptField = ((BasedataEdit) this.getControl("eafc_select_dept"));
        selectDeptField.addBeforeF7SelectListener(this);

        BasedataEdit wayTypeField = ((BasedataEdit) this.getControl("eafc_borrow_way_type"));
        wayTypeField.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity();


        RequestContext context = RequestContext.get();
        //个人移动端取消查看档案
        if (null == context || "-1".equals(context.getUserId())) {
            Container splitpanel = this.getView().getControl("eafc_splitpanelap1");
            SplitContainer splitcontainer = this.getView().getControl("eafc_splitcontainerap");
            splitcontainer.hidePanel(SplitDirection.right, true);
        }
        //已出借或已逾期显示借阅链接
        String borrowStatus = (String) getModel().getValue("billstatus");
        // The guest link is built only for approved or overdue bills, from the stored domain and
        // this bill's id.
        if (BorrowStatusEnum.APPROVED.getStatus().equals(borrowStatus) ||
                BorrowStatusEnum.DUE.getStatus().equals(borrowStatus)) {
            String domain = (String) this.getModel().getValue("eafc_borrow_address");
            String borrowAddress = EafcUtil.getGuestUrl(domain, "eafc_aruse_borrow_apply", getModel().getValue("id") + "");
            dataEntity.set("eafc_borrow_address", borrowAddress);
        }
        /**隐藏出借机构*/
        this.getView().setVisible(false, "eafc_borrow_org");

        // Callers that pass a userId only view the bill, so every applicant field and every add
        // and delete button is hidden.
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

        String borrowWay = (String) this.getModel().getValue("eafc_borrow_way");
        DynamicObject borrowWayType = (DynamicObject) this.getModel().getValue("eafc_borrow_way_type");
        // Way "3" shows the extra form section through codeShowForm. Every other way hides the cb
        // panel.
        if ("3".equals(borrowWay)) {
            codeShowForm();
        } else {
            this.getView().setVisible(false, "eafc_flexpanelap_cb");
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object successPkId = this.getView().getFormShowParameter().getCustomParam("successPkId");
        Date startDate = new Date();
        // A missing or zero successPkId means a new application. Any other value starts a renewal
        // of that bill. The cast needs a Long value, so another numeric type would fail here.
        if (successPkId == null || (long) successPkId == 0) {
            DateRangeEdit headFieldEdit = (DateRangeEdit) this.getView().getControl("eafc_daterangefield");
            headFieldEdit.setMinDate(startDate);
            // Only a new application is filled with the current user's details. The earliest
            // selectable date is today.
            setUserInfo(UserServiceHelper.getCurrentUserId());
        } else {
            // 续借
            Object oldBorrowNo = this.getView().getFormShowParameter().getCustomParam("borrowNo");
            this.getModel().setValue("originally_eafc_borrow_no", (String) oldBorrowNo);
            startDate = setRenewalData(successPkId);
            // When renewal data cannot be set, the method stops before the address, number, dates
            // and save button are filled in.
            if (startDate == null) {
                return;
            }
        }

        String domain = RequestContext.get().getClientFullContextPath();
        // At this point the address field holds only the client context path. beforeBindData later
        // turns it into the full guest link once the bill is approved or overdue.
        this.getModel().setValue("eafc_borrow_address", domain);

        DynamicObject dataInfo = this.getModel().getDataEntity();
        // A number is generated here only when no coding rule exists for this bill type. Otherwise
        // the rule supplies it, and both the borrow number and billno hold the same value.
        boolean rules = CodeRuleServiceHelper.isExist("eafc_aruse_borrow_apply", dataInfo, null);
        if (!rules) {
            String borrowNo = getBorrowNo();
            this.getModel().setValue("eafc_borrow_no", borrowNo);
            this.getModel().setValue("billno", borrowNo);
        }


        // The borrow window always spans 30 days from the start. A start on day N ends on day
        // N+30. For a renewal, the start comes from setRenewalData rather than from today.
        this.getModel().setValue("eafc_start_time", DateUtils.addDays(startDate, 0));
        this.getModel().setValue("eafc_end_time", DateUtils.addDays(startDate, 30));
        this.getView().setVisible(false, "eafc_stop_reason");
        //借阅详情单据状态不能保存
        String borrowStatus = (String) getModel().getValue("billstatus");
        // Saving is offered only while the status is empty or not yet submitted.
        if (StringUtil.isEmpty(borrowStatus) || BorrowStatusEnum.UNSUBMIT.getStatus().equals(borrowStatus)) {
            this.getView().setVisible(true, "bar_save");
        } else {
            this.getView().setVisible(false, "bar_save");
        }

        this.getView().setVisible(false, "eafc_borrow_org");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Closing never prompts about unsaved changes, including the values this plugin writes
        // while creating and binding data.
        e.setCheckDataChange(false);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {

        // A userId custom parameter always forces read-only view, matching the fields
        // beforeBindData hides for the same parameter.
        if (e.getFormShowParameter().getCustomParam("userId") != null) {
            e.getFormShowParameter().setStatus(OperationStatus.VIEW);
        }

        /**对于B端与C端，此校验需编写代码验证**/
        FormShowParameter showParameter = e.getFormShowParameter();
        if (showParameter instanceof BillShowParameter) {
            BillShowParameter billShowParameter = (BillShowParameter) showParameter;
            Object pkId = ((BillShowParameter) showParameter).getPkId();
            Object userId = billShowParameter.getCustomParam("userId");
            // The date and status check only runs for a bill opened by id with a userId custom
            // parameter. A bill opened without a userId is never filtered here.
            if (pkId != null && userId != null) {
                // The primary key must be numeric text, or parseLong throws before any check runs.
                Long id = Long.parseLong(pkId.toString());
                String sql = "billstatus,eafc_start_time,eafc_end_time";
                DynamicObject[] dyObjs = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply",
                        sql,
                        new QFilter("id", "=", id).toArray());
                // When no bill matches the id, the method returns without cancelling, so the form
                // still opens.
                if (dyObjs == null || dyObjs.length == 0) return;
                DynamicObject dyObj = dyObjs[0];
                Date startTime = dyObj.getDate("eafc_start_time");
                Date endTime = dyObj.getDate("eafc_end_time");
                String borrowStatus = dyObj.getString("billstatus");
                Date now = new Date();
                // Both checks run independently, so a bill that is outside its date range and also
                // in the wrong status is cancelled with the status message, because the later
                // setCancelMessage replaces the earlier one.
                if (now.before(startTime) || now.after(endTime)) {
                    e.setCancel(true);
                    e.setCancelMessage("不在借阅申请日期内，无法查看");
                }
                // Only bills in status VAR_3 or VAR_7 may be viewed through the userId path. Every
                // other status cancels the open.
                if (!EafcAruseBorrowApplyConstant.Billstatus.VAR_3.getValue().equals(borrowStatus) &&
                        !EafcAruseBorrowApplyConstant.Billstatus.VAR_7.getValue().equals(borrowStatus)) {
                    e.setCancel(true);
                    e.setCancelMessage("无效的借阅单，无法查看");
                }
            }
        }
    }

}
