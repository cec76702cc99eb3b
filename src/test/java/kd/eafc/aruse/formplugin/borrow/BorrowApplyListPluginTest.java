/*
 * Tests drive the borrow application list and its tab form through the FormRuntime test runtime,
 * after a login in setUp. Helpers create applications in two ways: apply stores one directly with
 * a chosen billstatus, and saved fills and saves one on the form. stored reloads a bill by primary
 * key, and list opens the list with rows selected. Each test then invokes a list operation and
 * checks the shown primary keys, toolbar item visibility, notifications and the stored records.
 */
package kd.eafc.aruse.formplugin.borrow;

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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormRuntime;
import kd.bos.form.FormView;
import kd.bos.form.container.Tab;
import kd.bos.list.BillList;
import kd.bos.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.util.DateUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The borrow application list (BorrowApplyListPlugin) and its tab form, run as a user does. */
class BorrowApplyListPluginTest {
    static final String APPLY = "eafc_aruse_borrow_apply";
    /**
     * Expected guest link prefix: the address test adds the bill's primary key and "&userId=guest"
     * to it.
     */
    static final String GUEST = "http://host/ierp/index.html?formId=eafc_aruse_borrow_apply&pkId=";

    @BeforeEach
    void setUp() {
        // Reuses the form-plugin test's login so every test starts logged in; the org and user it
        // returns are not needed here.
        BorrowApplyFormPluginTest.login();
    }

    /** A stored application with a status and further field values. */
    static DynamicObject apply(String status, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(APPLY);
        o.set("billstatus", status);
        // kv is read as alternating key and value pairs, e.g. apply("2", "eafc_remake", "x") sets
        // billstatus "2" and eafc_remake "x"; an odd-length kv makes kv[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /** An application filled and saved on the form, as a user does: a draft. */
    static DynamicObject saved() {
        FormView form = FormRuntime.open(APPLY);
        // Borrow way "1" needs file rows, so two eafc_entryentity rows are added before save; the
        // op-plugin test shows that the missing list is rejected on submit.
        form.getModel().setValue("eafc_borrow_way", "1");
        form.getModel().batchCreateNewEntryRow("eafc_entryentity", 2);
        assertTrue(form.invokeOperation("save").isSuccess());
        // Returns the form's own data entity, whose primary key has been assigned by the save.
        return form.getModel().getDataEntity();
    }

    static DynamicObject stored(DynamicObject o) {
        // A null result means the bill was deleted, which the delete test relies on.
        return BusinessDataServiceHelper.loadSingle(o.getPkValue(), APPLY);
    }

    /** The application list with these rows selected. */
    static ListView list(DynamicObject... selected) {
        ListView list = FormRuntime.openList(APPLY);
        select(list, selected);
        return list;
    }

    @Test
    void tabFormShowsOneFilteredListPerStatusAndReusesIt() {
        DynamicObject draft = saved();
        DynamicObject pending = apply("2");
        DynamicObject lent = apply("3");
        DynamicObject due = apply("7");
        FormView tabForm = FormRuntime.open("eafc_aruse_borrow_tab");
        Tab tab = tabForm.getControl("fpy_tabap");
        // The tab form hosts the list as a child under the entity id; the first tab shows only
        // drafts, with new and submit available.
        ListView drafts = (ListView) tabForm.getChild(APPLY);
        assertEquals(List.of(draft.getPkValue()), shown(drafts));
        assertFalse(drafts.isVisible("eafc_baritemap6") || drafts.isVisible("tblcheck"));
        assertTrue(drafts.isVisible("tblnew") && drafts.isVisible("eafc_tblsubmit"));

        tab.selectTab("fpy_tabpageap1");
        ListView pendings = (ListView) tabForm.getChild(APPLY);
        assertEquals(List.of(pending.getPkValue()), shown(pendings));
        assertFalse(pendings.isVisible("tblnew") || pendings.isVisible("eafc_tblsubmit"));
        assertTrue(pendings.isVisible("eafc_baritemap6"));

        tab.selectTab("fpy_tabpageap2");
        ListView lents = (ListView) tabForm.getChild(APPLY);
        // The third tab holds both the "3" and "7" rows, in creation order, and hides all four
        // toolbar items.
        assertEquals(List.of(lent.getPkValue(), due.getPkValue()), shown(lents));
        for (String item : List.of("eafc_baritemap6", "tblcheck", "tblnew", "eafc_tblsubmit")) {
            assertFalse(lents.isVisible(item), item);
        }
        // only the approved row keeps the "view address" row action
        BillList grid = lents.getControl("billlistap");
        // Hidden row actions are looked up by row index, following the shown order: index 0 is the
        // "3" row and index 1 the "7" row.
        assertEquals(List.of(), grid.getHiddenOperateItems(0));
        assertEquals(List.of("borrowAddress"), grid.getHiddenOperateItems(1));

        // A draft created after the tabs were built; going back to the first tab must refresh the
        // same drafts list instead of opening a fourth child.
        DynamicObject draft2 = apply("1");
        tab.selectTab("fpy_tabpageap");
        assertEquals(3, tabForm.getChildren().size());
        assertEquals(List.of(draft.getPkValue(), draft2.getPkValue()), shown(drafts));

        // Closing the embedded list also closes the hosting tab form.
        drafts.close();
        assertTrue(tabForm.isClosed());
    }

    @Test
    void deleteUncommittedOnlyWhenAllAreUnsubmitted() {
        DynamicObject draft = saved();
        DynamicObject pending = apply("2");
        // A mixed selection is rejected as a whole, so the draft survives.
        ListView list = list(draft, pending);
        list.invokeOperation("delete_uncommitted");
        assertEquals(List.of("只有待提交的借阅单才能删除，请重新选择"), list.getNotifications("error"));
        assertNotNull(stored(draft));

        // Once only the draft is selected the delete runs, and the refreshed list then shows only
        // the pending row.
        select(list, draft);
        list.invokeOperation("delete_uncommitted");
        assertNull(stored(draft));
        assertEquals(List.of(pending.getPkValue()), shown(list));
    }

    @Test
    void viewAddressOfOneApprovedOrDueBillShowsItsGuestLink() {
        DynamicObject draft = apply("1");
        DynamicObject due = apply("7");
        ListView list = list(draft, due);
        // With two rows selected a tip asks for a single row; a draft then gets an error; in both
        // cases no address form opens.
        list.invokeOperation("borrowaddress");
        assertEquals(List.of("请选择一条数据查看"), list.getNotifications("tip"));
        select(list, draft);
        list.invokeOperation("borrowaddress");
        assertEquals(List.of("只有审批通过的借阅单才能查看借阅地址，请重新选择"), list.getNotifications("error"));
        assertNull(list.getChild("eafc_borrow_address"));

        select(list, due);
        list.invokeOperation("borrowaddress");
        // The address form's hyperlink is the guest prefix, the primary key and the guest user
        // parameter.
        assertEquals(GUEST + due.getPkValue() + "&userId=guest",
                list.getChild("eafc_borrow_address").getModel().getValue("eafc_hyperlink"));
    }

    @Test
    void confirmReturnOnlyForOverdueBills() {
        DynamicObject overdue = apply("5");
        DynamicObject lent = apply("3");
        ListView list = list(overdue, lent);
        // The selection holds a non-overdue row, so nothing is returned and the overdue bill stays
        // at "5".
        list.invokeOperation("confirmreturn");
        assertEquals(List.of("只有已逾期的借阅单才能归还，请重新选择"), list.getNotifications("error"));
        assertEquals("5", stored(overdue).getString("billstatus"));

        select(list, overdue);
        list.invokeOperation("confirmreturn");
        // Returning sets status "4" and a return date, and the list row shows the new status
        // without reopening.
        assertEquals("4", stored(overdue).getString("billstatus"));
        assertNotNull(stored(overdue).getDate("eafc_return_date"));
        assertEquals("4", list.getRows().get(0).getString("billstatus"));
    }

    @Test
    void renewalOfOneDueBillOpensAPrefilledNewApplication() {
        // Old due bill: slippage 5, end 2024-05-10 and two file rows, all to be checked against
        // the renewal.
        Date oldEnd = DateUtils.parseDate("2024-05-10");
        DynamicObject old = BusinessDataServiceHelper.newDynamicObject(APPLY);
        old.set("billstatus", "7");
        old.set("eafc_borrow_way", "1");
        old.set("eafc_remake", "audit");
        old.set("eafc_slippage", 5);
        old.set("eafc_end_time", oldEnd);
        old.getDynamicObjectCollection("eafc_entryentity").addNew().set("eafc_file_code1", "F-1");
        old.getDynamicObjectCollection("eafc_entryentity").addNew().set("eafc_file_code1", "F-2");
        SaveServiceHelper.save(new DynamicObject[]{old});
        DynamicObject lent = apply("3");

        ListView list = list(old, lent);
        // Two selected rows, then one lent row: each call adds its own error in order, and neither
        // opens a new application.
        list.invokeOperation("renewal");
        select(list, lent);
        list.invokeOperation("renewal");
        assertEquals(List.of("请选中一条数据", "只有即将到期或已逾期的借阅单才能续期，请重新选择"), list.getNotifications("error"));
        assertNull(list.getChild(APPLY));

        select(list, old);
        list.invokeOperation("renewal");
        // The renewal opens as a new unsaved application: it gets a different primary key, bill
        // type "2", slippage reset to 0, copied file rows and the remark with "(增加续期30天)"
        // appended.
        DynamicObject bill = list.getChild(APPLY).getModel().getDataEntity();
        assertFalse(old.getPkValue().equals(bill.getPkValue()));
        assertEquals("2", bill.getString("eafc_bill_type"));
        assertEquals(0, bill.getInt("eafc_slippage"));
        assertEquals(List.of("F-1", "F-2"), bill.getDynamicObjectCollection("eafc_entryentity").stream()
                .map(r -> r.getString("eafc_file_code1")).collect(Collectors.toList()));
        assertEquals("audit(增加续期30天)", bill.getString("eafc_remake"));
        // Start is the old end plus one day (2024-05-10 to 2024-05-11), and end is that start plus
        // 30 days (2024-06-10).
        assertEquals("2024-05-11", DateUtils.format(bill.getDate("eafc_start_time"), "yyyy-MM-dd"));
        assertEquals("2024-06-10", DateUtils.format(bill.getDate("eafc_end_time"), "yyyy-MM-dd"));
    }
}
