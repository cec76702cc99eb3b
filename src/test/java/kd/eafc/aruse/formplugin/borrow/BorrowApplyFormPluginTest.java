/*
 * Opens the borrow application form the way a user does and checks what its plugin does. The tests
 * cover default values on a new bill, the borrower and department pickers, the reason and way
 * switches, and the category check. They also cover a guest opening a stored bill and the
 * reopening of saved bills with their item rows. Each test starts from login(), which clears the
 * data store, caches, open forms and code rules. Bill numbers therefore restart at sequence 0001,
 * and no record carries over from one test to the next.
 */
package kd.eafc.aruse.formplugin.borrow;

import static kd.eafc.aruse.TestStore.save;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.FormRuntime;
import kd.bos.form.FormView;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.util.DateUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The borrow application form through BorrowApplyFormPlugin, opened as a user does. */
class BorrowApplyFormPluginTest {
    static final String FORM = "eafc_aruse_borrow_apply";
    /**
     * Department and user made by login(); tests compare form defaults against them and use the
     * user as a bill's creator.
     */
    DynamicObject org;
    DynamicObject user;

    @BeforeEach
    void setUp() {
        DynamicObject[] login = login();
        org = login[0];
        user = login[1];
    }

    /** Empties the stand-in and logs in user Li Lei of department Finance: {org, user}. */
    static DynamicObject[] login() {
        DataStore.reset();
        CacheFactory.reset();
        FormRuntime.reset();
        // Clearing the code rules resets the numbering, which the expected sequence 0001 in the
        // first new bill depends on.
        CodeRuleServiceHelper.RULES.clear();
        DynamicObject org = save("bos_org", "name", "Finance");
        DynamicObject user = save("bos_user", "name", "Li Lei", "phone", "138", "email", "li@example.com");
        // The department is a row in the user's entry, so the user is saved a second time after
        // the row is added. With exactly one department row, the form can fill the department by
        // itself.
        user.getDynamicObjectCollection("entryentity").addNew().set("dpt", org);
        SaveServiceHelper.save(new DynamicObject[]{user});
        RequestContext ctx = new RequestContext();
        // The plugin takes the current user from this context as the pk in text form, and takes
        // the borrow address from the client path.
        ctx.setUserId(String.valueOf(user.getPkValue()));
        ctx.setClientFullContextPath("http://host/ierp/");
        RequestContext.set(ctx);
        return new DynamicObject[]{org, user};
    }

    @Test
    void newApplicationIsFilledForTheUser() {
        FormView view = FormRuntime.open(FORM);
        DynamicObject bill = view.getModel().getDataEntity();
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        assertEquals("Li Lei", bill.getString("eafc_borrow_user"));
        assertEquals("Finance", bill.getString("eafc_borrow_dept"));
        assertEquals(org.getPkValue(), bill.getDynamicObject("eafc_select_dept").getPkValue());
        assertEquals("li@example.com", bill.getString("eafc_borrow_email"));
        assertEquals("138", bill.getString("eafc_borrow_phone"));
        // The number is the prefix, today's date as yyyyMMdd and a four-digit sequence. billno and
        // eafc_borrow_no hold the same value.
        assertEquals("JYD_" + today + "0001", bill.getString("eafc_borrow_no"));
        assertEquals(bill.getString("billno"), bill.getString("eafc_borrow_no"));
        assertEquals("http://host/ierp/", bill.getString("eafc_borrow_address"));
        assertEquals(DateUtils.format(new Date(), "yyyy-MM-dd"), DateUtils.format(bill.getDate("eafc_start_time"), "yyyy-MM-dd"));
        // The end date defaults to 30 days after today. Only the yyyy-MM-dd part is compared, so
        // the time of day the test runs at cannot make it fail.
        assertEquals(DateUtils.format(DateUtils.addDays(new Date(), 30), "yyyy-MM-dd"), DateUtils.format(bill.getDate("eafc_end_time"), "yyyy-MM-dd"));
        // A second form opened on the same day takes the next sequence number, 0002.
        assertEquals("JYD_" + today + "0002", FormRuntime.open(FORM).getModel().getValue("billno"));
    }

    @Test
    void pickersFillBorrowerAndDepartment() {
        // This user belongs to two departments, so picking them fills the phone and email but
        // leaves the department for the user to choose.
        DynamicObject other = save("bos_org", "name", "Audit");
        DynamicObject wang = save("bos_user", "name", "Wang", "phone", "139", "email", "wang@example.com");
        wang.getDynamicObjectCollection("entryentity").addNew().set("dpt", org);
        wang.getDynamicObjectCollection("entryentity").addNew().set("dpt", other);
        SaveServiceHelper.save(new DynamicObject[]{wang});
        FormView view = FormRuntime.open(FORM);
        ((TextEdit) view.getControl("eafc_borrow_user")).clickButton();
        // The button opens the user list as a child form. Returning the selection before closing
        // is the order in which the form receives the pick.
        ListView users = (ListView) view.getChild("bos_user");
        users.setSelectedRows(wang.getPkValue());
        users.returnDataToParent(users.getSelectedRows());
        users.close();
        IDataModel m = view.getModel();
        assertEquals("Wang", m.getValue("eafc_borrow_user"));
        assertEquals("139", m.getValue("eafc_borrow_phone"));
        assertEquals("wang@example.com", m.getValue("eafc_borrow_email"));
        assertEquals("", m.getValue("eafc_borrow_dept"));  // two departments: none is chosen
        ((TextEdit) view.getControl("eafc_borrow_dept")).clickButton();
        ListView depts = (ListView) view.getChild("bos_org");
        // The department picker lists only the departments of the chosen borrower, here both of
        // them.
        assertEquals(2, depts.getRows().size());
        depts.setSelectedRows(other.getPkValue());
        depts.returnDataToParent(depts.getSelectedRows());
        depts.close();
        assertEquals("Audit", m.getValue("eafc_borrow_dept"));
        // A borrower name that matches no user clears the phone and the department. The department
        // picker then has nothing to list.
        m.setValue("eafc_borrow_user", "Nobody");
        assertEquals("", m.getValue("eafc_borrow_phone"));
        assertEquals("", m.getValue("eafc_borrow_dept"));
        ((TextEdit) view.getControl("eafc_borrow_dept")).clickButton();
        assertEquals(0, ((ListView) view.getChild("bos_org")).getRows().size());
    }

    @Test
    void reasonOtherMustBeEnteredAndSwitchingClearsEntries() {
        FormView view = FormRuntime.open(FORM);
        IDataModel m = view.getModel();
        // Reason type 10 shows the free-text reason and makes it mandatory on both the control and
        // the model property. The save is therefore refused with the field's message, and nothing
        // is stored.
        m.setValue("eafc_borrow_reason_type", "10");
        assertTrue(view.isVisible("eafc_borrow_reason"));
        assertTrue(((FieldEdit) view.getControl("eafc_borrow_reason")).isMustInput());
        assertTrue(((FieldProp) m.getProperty("eafc_borrow_reason")).isMustInput());
        OperationResult refused = view.invokeOperation("save");
        assertFalse(refused.isSuccess());
        assertEquals("Please enter \"Borrow reason\".", refused.getMessage());
        assertTrue(DataStore.loadAll(FORM).isEmpty());
        // Switching to type 1 hides the reason field and drops the requirement again.
        m.setValue("eafc_borrow_reason_type", "1");
        assertFalse(view.isVisible("eafc_borrow_reason"));
        assertFalse(((FieldProp) m.getProperty("eafc_borrow_reason")).isMustInput());

        // Editing billno copies the value into eafc_borrow_no.
        m.setValue("billno", "B-1");
        assertEquals("B-1", m.getValue("eafc_borrow_no"));
        DateRangeEdit range = view.getControl("eafc_daterangefield");
        // The range's minimum date is cleared here. Changing an unrelated field such as
        // eafc_remake sets it again.
        range.setMinDate(null);
        m.setValue("eafc_remake", "x");
        assertTrue(range.getMinDate() != null);

        // Changing either the borrow way or the archive org empties all three item entries.
        // addRows gives each of them one row before every change, so the sum shows all were
        // cleared.
        for (String change : new String[]{"eafc_borrow_way", "eafc_arcorg"}) {
            addRows(m);
            m.setValue(change, change.equals("eafc_arcorg") ? org : "2");
            assertEquals(0, m.getEntryRowCount("eafc_entryentity") + m.getEntryRowCount("eafc_eafc_entryentity")
                    + m.getEntryRowCount("eafc_entry_cb"), change);
        }
        // The category numbered BGQC is kept out of the category picker, so only PZ is listed.
        save("eafc_business_type", "number", "BGQC", "name", "Other");  // hidden from the picker
        DynamicObject pz = save("eafc_business_type", "number", "PZ", "name", "Vouchers");
        m.setValue("eafc_borrow_way", "3");
        view.getControl("eafc_borrow_way_type").click();
        ListView types = (ListView) view.getChild("eafc_business_type");
        assertEquals(List.of(pz.getPkValue()), types.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        addRows(m);
        // PZ has no field mapping. The form shows the tip, empties the category again and clears
        // only the category entry, so the file entry keeps its row.
        m.setValue("eafc_borrow_way_type", pz);
        assertEquals(List.of("当前分类没配置映射表 ,请配置"), view.getNotifications("tip"));
        assertNull(m.getValue("eafc_borrow_way_type"));
        assertEquals(0, m.getEntryRowCount("eafc_entry_cb"));
        assertEquals(1, m.getEntryRowCount("eafc_entryentity"));
    }

    /**
     * Puts one row in each of the file, volume and category entries, so a check can tell which
     * entries a change cleared.
     */
    static void addRows(IDataModel m) {
        m.batchCreateNewEntryRow("eafc_entryentity", 1);
        m.batchCreateNewEntryRow("eafc_eafc_entryentity", 1);
        m.batchCreateNewEntryRow("eafc_entry_cb", 1);
    }

    @Test
    void guestOpensOnlyApprovedBillsInTheirWindowReadOnly() {
        Date now = new Date();
        // late is approved but its window starts tomorrow, so the guest is refused for the date.
        // open is within its window but in status 2, so it is refused as an invalid bill. The
        // refusal shows as the cancel message.
        DynamicObject late = save(FORM, "billstatus", "3", "eafc_start_time", DateUtils.addDays(now, 1), "eafc_end_time", DateUtils.addDays(now, 5));
        DynamicObject open = save(FORM, "billstatus", "2", "eafc_start_time", DateUtils.addDays(now, -1), "eafc_end_time", DateUtils.addDays(now, 5));
        assertEquals("不在借阅申请日期内，无法查看", guest(late).getCancelMessage());
        assertEquals("无效的借阅单，无法查看", guest(open).getCancelMessage());
        // Once it is approved and allows download, the same bill opens for the guest.
        open.set("billstatus", "3");
        open.set("eafc_allow_download", "1");
        open.set("eafc_borrow_address", "http://host/ierp/");
        SaveServiceHelper.save(new DynamicObject[]{open});
        FormView view = guest(open);
        // The guest gets view status with the phone, the add and delete controls, save, submit and
        // the org hidden. The address and both file buttons stay visible. The address is rewritten
        // into a link to this bill carrying the guest user id.
        assertFalse(view.isClosed());
        assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
        for (String key : new String[]{"eafc_borrow_phone", "eafc_add_file", "eafc_delete_cb", "bar_save", "bar_submit", "eafc_borrow_org"}) {
            assertFalse(view.isVisible(key), key);
        }
        assertTrue(view.isVisible("eafc_borrow_address") && view.isVisible("eafc_batchdown_file1") && view.isVisible("eafc_batch_view_file"));
        assertEquals("http://host/ierp/index.html?formId=" + FORM + "&pkId=" + open.getPkValue() + "&userId=guest",
                view.getModel().getValue("eafc_borrow_address"));

        // With the context user set to -1 and download turned off, the right panel of the split
        // container is hidden. Only batch viewing remains, without batch download.
        RequestContext.get().setUserId("-1");
        open.set("eafc_allow_download", "0");
        SaveServiceHelper.save(new DynamicObject[]{open});
        view = guest(open);
        assertTrue(((SplitContainer) view.getControl("eafc_splitcontainerap")).isPanelHidden(SplitDirection.right));
        assertFalse(view.isVisible("eafc_batchdown_file1"));
        assertTrue(view.isVisible("eafc_batch_view_file"));
    }

    /**
     * Opens a stored bill as the guest link does: by pk, with the userId custom parameter set to
     * guest. This is the parameter the date and status checks above react to.
     */
    static FormView guest(DynamicObject bill) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(FORM);
        p.setPkId(bill.getPkValue());
        p.setCustomParam("userId", "guest");
        return FormRuntime.open(p);
    }

    @Test
    void rowsShowTheirShelfLocationAndCloseDoesNotAskToSave() {
        // The file and the volume each point at the shelf themselves. On reopening, the plugin
        // shows that shelf's name in the location column of their entry.
        DynamicObject shelf = save("eafc_shelf_location", "number", "A-1", "name", "Shelf A-1");
        DynamicObject file = save("eafc_base_bill", "eafc_archivenum", "F-1", "eafc_shelf_location_obj", shelf);
        DynamicObject volume = save("eafc_volume", "eafc_archivenum", "V-1", "eafc_shelf_location_obj", shelf);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(FORM);
        bill.set("eafc_borrow_way", "1");
        bill.set("creator", user);
        // The relation field holds the pk of the base bill that the row stands for.
        bill.getDynamicObjectCollection("eafc_entryentity").addNew().set("eafc_relation_fid1", file.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{bill});
        FormView view = FormRuntime.openBill(FORM, bill.getPkValue());
        assertEquals("Shelf A-1", view.getModel().getValue("eafc_location_file", 0));

        // Under way 2 the volume row shows its shelf in the same way. Neither the volume download
        // button nor the file view button is shown.
        bill.set("eafc_borrow_way", "2");
        bill.getDynamicObjectCollection("eafc_eafc_entryentity").addNew().set("eafc_relation_fid2", volume.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{bill});
        view = FormRuntime.openBill(FORM, bill.getPkValue());
        assertEquals("Shelf A-1", view.getModel().getValue("eafc_location_volume", 0));
        assertFalse(view.isVisible("eafc_batchdown_file2") || view.isVisible("eafc_batch_view_file"));

        // Way 3 with a category that has a mapping but no category rows. The category download and
        // view buttons stay hidden.
        DynamicObject category = save("eafc_business_type", "number", "HT");
        DynamicObject rel = BusinessDataServiceHelper.newDynamicObject("fpy_aru_borrow_fieldrel");
        rel.set("fpy_business_type", category);
        rel.getDynamicObjectCollection("entryentity").addNew().set("fpy_tar_fieldnum", "eafc_cus_text1");
        SaveServiceHelper.save(new DynamicObject[]{rel});
        bill.set("eafc_borrow_way", "3");
        bill.set("eafc_borrow_way_type", category);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        view = FormRuntime.openBill(FORM, bill.getPkValue());  // no box rows yet: still no download or view
        assertFalse(view.isVisible("eafc_batchdown_cb") || view.isVisible("eafc_batch_view_cb"));

        // The plugin turns off the data-change check before closing, so closing a reopened bill
        // does not ask the user to save.
        BeforeClosedEvent e = new BeforeClosedEvent(view);
        view.firePlugins(p -> p.beforeClosed(e));
        assertFalse(e.isCheckDataChange());
    }
}
