/*
 * Runs the loan-record list and its tab form as a user would. Loans are saved through loan(), with
 * a return date a number of days from NOW and an address derived from the borrow number. list()
 * opens the list and selects rows, and stored() reloads records to see what operations wrote. The
 * tests cover the per-status tabs and their columns, the notice and recall buttons, stopping a
 * loan, the borrow address, renewal, and confirming a return against storage-in bills.
 */
package kd.eafc.aruse.formplugin.borrow;

import static kd.eafc.aruse.TestStore.save;
import static kd.eafc.aruse.TestStore.select;
import static kd.eafc.aruse.TestStore.shown;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormRuntime;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.container.Tab;
import kd.bos.list.BillList;
import kd.bos.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.util.DateUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The loan-record list (BorrowManageListPlugin) and its tab form, run as a user does. */
class BorrowManageListPluginTest {
    static final String MANAGE = "fpy_borrow_manage";
    static final String APPLY = "eafc_aruse_borrow_apply";
    /**
     * Fixed once, so expected dates are computed from the same instant the loans were saved with.
     */
    static final Date NOW = new Date();

    @BeforeEach
    void setUp() {
        DataStore.reset();
        CacheFactory.reset();
        FormRuntime.reset();
        RequestContext ctx = new RequestContext();
        ctx.setUserId("1");
        // The borrow-address link is built from this context path.
        ctx.setClientFullContextPath("http://host/ierp/");
        RequestContext.set(ctx);
    }

    static DynamicObject loan(String no, String status, int daysLeft) {
        return save(MANAGE, "eafc_borrow_no", no, "billstatus", status, "eafc_return_date", DateUtils.addDays(NOW, daysLeft),
                "eafc_borrow_email", no + "@example.com", "eafc_borrow_user", "Li");
    }

    /**
     * Reloads by pk, so assertions see what an operation stored rather than the in-memory object
     * the test holds.
     */
    static DynamicObject stored(String entity, DynamicObject o) {
        return BusinessDataServiceHelper.loadSingle(o.getPkValue(), entity);
    }

    static ListView list(DynamicObject... selected) {
        ListView list = FormRuntime.openList(MANAGE);
        select(list, selected);
        return list;
    }

    @Test
    void tabFormShowsOneListPerStatusWithDaysToReturnAndItsColumns() {
        // The first tab lists only statuses "3" and "7"; "5" and "4" appear on their own tabs.
        DynamicObject lent = loan("JY-1", "3", 3);
        DynamicObject due = loan("JY-2", "7", 10);
        DynamicObject overdue = loan("JY-3", "5", -1);
        DynamicObject back = loan("JY-4", "4", 0);
        FormView tabForm = FormRuntime.open("fpy_borrow_manage_tab");
        ListView lents = (ListView) tabForm.getChild(MANAGE);
        assertEquals(List.of(lent.getPkValue(), due.getPkValue()), shown(lents));
        BillList grid = lents.getControl("billlistap");
        // Three days left is shown in red, ten days has no style, and the row with status "7"
        // hides the borrowAddress operation.
        assertEquals(List.of(3, 10), List.of(grid.getCellFieldValue("fpy_return_days", 0), grid.getCellFieldValue("fpy_return_days", 1)));
        assertEquals("#FF0000", grid.getCellStyle("fpy_return_days", 0).getForeColor());
        assertNull(grid.getCellStyle("fpy_return_days", 1));
        assertEquals(List.of(), grid.getHiddenOperateItems(0));
        assertEquals(List.of("borrowAddress"), grid.getHiddenOperateItems(1));
        for (String key : List.of("eafc_baritemap3", "eafc_sendback", "eafc_slippage", "fpy_recall_status", "fpy_return_days")) {
            assertFalse(lents.isVisible(key), key);
        }
        assertTrue(lents.isVisible("eafc_sendnotice") && lents.isVisible("fpy_notice_status"));

        Tab tab = tabForm.getControl("fpy_tabap");
        // Each tab switch opens another list, and getChild now returns that one. Back on the first
        // tab, three lists remain as children, one per tab visited.
        tab.selectTab("fpy_tabpageap1");
        ListView overdues = (ListView) tabForm.getChild(MANAGE);
        assertEquals(List.of(overdue.getPkValue()), shown(overdues));
        assertEquals(-1, ((BillList) overdues.getControl("billlistap")).getCellFieldValue("fpy_return_days", 0));
        assertFalse(overdues.isVisible("eafc_sendnotice") || overdues.isVisible("fpy_notice_status"));
        assertTrue(overdues.isVisible("eafc_sendback") && overdues.isVisible("eafc_baritemap3"));

        tab.selectTab("fpy_tabpageap2");
        ListView backs = (ListView) tabForm.getChild(MANAGE);
        assertEquals(List.of(back.getPkValue()), shown(backs));
        for (String key : List.of("eafc_sendback", "eafc_sendnotice", "eafc_baritemap", "eafc_baritemap4", "fpy_notice_status")) {
            assertFalse(backs.isVisible(key), key);
        }
        tab.selectTab("fpy_tabpageap");
        assertEquals(3, tabForm.getChildren().size());
        // Closing the embedded list closes the whole tab form.
        lents.close();
        assertTrue(tabForm.isClosed());
    }

    @Test
    void noticeAndRecallOpenTheNoticeBillForExactlyOneLoanAndItsNoticesAreListed() {
        DynamicObject a = loan("JY-1", "3", 2);
        DynamicObject b = loan("JY-2", "5", -1);
        DynamicObject notice = save("fpy_message_notice", "fpy_apply_no", "JY-1");
        save("fpy_message_notice", "fpy_apply_no", "JY-2");
        ListView list = list();
        // sendnotice and sendlist with nothing selected, and sendback with two loans selected,
        // only raise tips, in that order, and open no notice bill.
        list.invokeOperation("sendnotice");
        list.invokeOperation("sendlist");
        select(list, a, b);
        list.invokeOperation("sendback");
        assertEquals(List.of("请先选择数据！", "请先选择数据！", "只能选择一条数据！"), list.getNotifications("tip"));
        assertNull(list.getChild("fpy_message_notice"));

        select(list, a);
        list.invokeOperation("sendnotice");
        FormShowParameter p = list.getChild("fpy_message_notice").getFormShowParameter();
        // The notice bill receives the borrow number, store type "4", pk, address and borrower.
        // givebackDate is set only by sendback, as that loan's formatted return date.
        assertEquals(List.of("JY-1", "4", a.getPkValue(), "JY-1@example.com", "Li"), List.of(p.getCustomParam("applyNo"),
                p.getCustomParam("storeType"), p.getCustomParam("pkValue"), p.getCustomParam("email"), p.getCustomParam("recipient")));
        assertNull(p.getCustomParam("givebackDate"));
        select(list, b);
        list.invokeOperation("sendback");
        p = list.getChild("fpy_message_notice").getFormShowParameter();
        assertEquals(List.of("JY-2", "4", DateUtils.format(DateUtils.addDays(NOW, -1))),
                List.of(p.getCustomParam("applyNo"), p.getCustomParam("storeType"), p.getCustomParam("givebackDate")));

        select(list, a);
        // Both list operations show only the notices whose fpy_apply_no matches the selected loan.
        for (String op : List.of("sendlist", "sendbacklist")) {
            list.invokeOperation(op);
            assertEquals(List.of(notice.getPkValue()), shown((ListView) list.getChild("fpy_message_notice")), op);
        }
    }

    @Test
    void stopBorrowingTerminatesTheSelectedLoansAndViewAddressShowsTheApprovedApplication() {
        DynamicObject lent = loan("JY-1", "3", 5);
        DynamicObject back = loan("JY-2", "4", 0);
        DynamicObject apply = save(APPLY, "eafc_borrow_no", "JY-1", "billstatus", "2");
        ListView list = list(lent, back);
        // Having one loan at "4" in the selection refuses the whole stop. After a stop, the loan
        // is "8", its return date becomes today, and the open list row is refreshed.
        list.invokeOperation("stopborrow");
        assertEquals(List.of("该借阅单存在（待提交/已归还/已终止）单据，无法执行终止借阅"), list.getNotifications("error"));
        assertNull(list.getChild("eafc_aruse_stop_borrow"));

        select(list, lent);
        list.invokeOperation("stopborrow");
        FormView dialog = list.getChild("eafc_aruse_stop_borrow");
        dialog.getModel().setValue("eafc_reason_desc", "lost");
        dialog.getControl("btnok").click();
        assertTrue(dialog.isClosed());
        assertEquals("8", stored(MANAGE, lent).getString("billstatus"));
        assertEquals(DateUtils.format(NOW), DateUtils.format(stored(MANAGE, lent).getDate("eafc_return_date")));
        assertEquals("8", list.getRows().get(0).getString("billstatus"));
        assertEquals("4", stored(MANAGE, back).getString("billstatus"));

        // The address is refused while the matching application is at "2" and shown once it is
        // "3". The link joins the context path, the form id, the application pk and
        // "&userId=guest".
        list.invokeOperation("borrowaddress");
        assertEquals("只有审批通过或者未逾期的借阅单才能查看借阅地址，请重新选择", list.getNotifications("error").get(1));
        assertNull(list.getChild("eafc_borrow_address"));
        apply.set("billstatus", "3");
        SaveServiceHelper.save(new DynamicObject[]{apply});
        list.invokeOperation("borrowaddress");
        assertEquals("http://host/ierp/index.html?formId=" + APPLY + "&pkId=" + apply.getPkValue() + "&userId=guest",
                list.getChild("eafc_borrow_address").getModel().getValue("eafc_hyperlink"));
    }

    @Test
    void extendOpensARenewalWhoseAuditRedatesTheLoan() {
        DynamicObject loan = loan("JY-1", "7", 1);
        DynamicObject old = BusinessDataServiceHelper.newDynamicObject(APPLY);
        old.set("eafc_borrow_no", "JY-1");
        old.set("billstatus", "7");
        old.set("eafc_borrow_way", "1");
        old.set("eafc_borrow_type", "1");
        // The old application ends 2024-05-10, so the renewal opens as bill type "2" starting
        // 2024-05-11. Auditing it gives the loan end and return dates of 2024-06-10 and puts it
        // back to "3".
        old.set("eafc_end_time", DateUtils.parseDate("2024-05-10"));
        old.getDynamicObjectCollection("eafc_entryentity").addNew().set("eafc_file_code1", "F-1");
        SaveServiceHelper.save(new DynamicObject[]{old});
        ListView list = list(loan, loan("JY-2", "7", 1));
        // Two selected loans give an error; renewal needs exactly one.
        list.invokeOperation("renewal");
        assertEquals(List.of("请选中一条数据"), list.getNotifications("error"));

        select(list, loan);
        list.invokeOperation("renewal");
        FormView renewal = list.getChild(APPLY);
        assertEquals("JY-1", renewal.getFormShowParameter().getCustomParam("borrowNo"));
        assertEquals("2", renewal.getModel().getValue("eafc_bill_type"));
        assertEquals("2024-05-11", DateUtils.format(renewal.getModel().getDataEntity().getDate("eafc_start_time")));
        assertTrue(renewal.invokeOperation("submit").isSuccess());
        assertTrue(renewal.invokeOperation("audit").isSuccess());
        DynamicObject redated = stored(MANAGE, loan);
        assertEquals("2024-06-10", DateUtils.format(redated.getDate("eafc_end_time")));
        assertEquals("2024-06-10", DateUtils.format(redated.getDate("eafc_return_date")));
        assertEquals("3", redated.getString("billstatus"));
    }

    @Test
    void confirmReturnWaitsForRegisteredStorageInThenReturnsLoanAndApplication() {
        DynamicObject loan = loan("JY-1", "5", -2);
        Date end = DateUtils.parseDate("2024-05-10");
        DynamicObject apply = save(APPLY, "eafc_borrow_no", "JY-1", "billstatus", "5", "eafc_borrow_type", "2", "eafc_end_time", end);
        // RK-1 at "1" blocks the return while RK-2 at "2" does not. The refusal lists RK-1 plus a
        // blank entry and changes no storage, loan or application record.
        DynamicObject pending = save("fpy_storage_in", "billno", "RK-1", "fpy_apply_no", "JY-1", "billstatus", "1");
        save("fpy_storage_in", "billno", "RK-2", "fpy_apply_no", "JY-1", "billstatus", "2");
        DynamicObject out = save("fpy_storage_manage", "fpy_apply_no", "JY-1", "billstatus", "1");
        ListView list = list(loan);
        list.invokeOperation("confirmreturn");
        OperationResult shown = list.getOperationResults().get(0);
        assertTrue(shown.getMessage().startsWith("系统检测到以下借阅单号存在已出库且尚未归还的实物档案"));
        assertEquals(List.of("RK-1", "  "), shown.getAllErrorOrValidateInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList()));
        assertNull(stored("fpy_storage_in", pending).getDate("fpy_giveback_date"));  // refused: storage unchanged
        assertEquals("1", stored("fpy_storage_manage", out).getString("billstatus"));
        assertEquals("5", stored(MANAGE, loan).getString("billstatus"));
        assertEquals("5", stored(APPLY, apply).getString("billstatus"));

        // Once no storage-in bill is pending, the return succeeds. It stamps the giveback date
        // with the application's end time, moves the storage-out bill to "3", puts loan and
        // application at "4" and refreshes the list row.
        pending.set("billstatus", "2");
        SaveServiceHelper.save(new DynamicObject[]{pending});
        list.invokeOperation("confirmreturn");
        assertEquals(List.of("已归还"), list.getNotifications("success"));
        assertEquals(end, stored("fpy_storage_in", pending).getDate("fpy_giveback_date"));
        assertEquals("3", stored("fpy_storage_manage", out).getString("billstatus"));
        assertEquals("4", stored(MANAGE, loan).getString("billstatus"));
        assertNotNull(stored(MANAGE, loan).getDate("eafc_return_date"));
        assertEquals("4", stored(APPLY, apply).getString("billstatus"));
        assertEquals("4", list.getRows().get(0).getString("billstatus"));
    }
}
