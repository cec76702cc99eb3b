/*
 * Tests save, submit and approve the borrow application form and check what each step writes.
 * GreenMail, registered as a JUnit extension, receives the mail the approval sends. setUp logs in,
 * keeps the returned org and user, and points the mail system properties at that server. Each test
 * works a FormView and then reads persisted records through stored, which also asserts that
 * exactly one record of the entity exists. The tests cover normalising on save and submit,
 * validation per borrow way, approval side effects, a failing mail server and a renewal that
 * redates the earlier loan and storage records.
 */
package kd.eafc.aruse.formplugin.borrow;

import static kd.eafc.aruse.formplugin.borrow.BorrowApplyFormPluginTest.FORM;
import static kd.eafc.aruse.TestStore.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import jakarta.mail.internet.MimeMessage;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormRuntime;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.util.DateUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Save, submit and approval of the borrow application through BorrowApplyOpPlugin and BorrowApplyValidator. */
class BorrowApplyOpPluginTest {
    @RegisterExtension
    static GreenMailExtension mail = new GreenMailExtension(ServerSetupTest.SMTP);
    DynamicObject org;
    DynamicObject user;

    @BeforeEach
    void setUp() {
        DynamicObject[] login = BorrowApplyFormPluginTest.login();
        org = login[0];
        user = login[1];
        // System properties outlive a test, so setUp resets the port each time; the
        // electronic-loan test changes it to 1 after this runs.
        System.setProperty("mail.smtp.host", "localhost");
        System.setProperty("mail.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
        System.setProperty("mail.from", "archive@example.com");
    }

    static DynamicObject stored(String entity) {
        List<DynamicObject> all = DataStore.loadAll(entity);
        // The entity name is the assertion message, so a missing or duplicated write fails here
        // with the entity named.
        assertEquals(1, all.size(), entity);
        return all.get(0);
    }

    static String time(DynamicObject o, String key) {
        // Formats to the second so normalised start and end times can be compared as strings.
        return DateUtils.format(o.getDate(key), "yyyy-MM-dd HH:mm:ss");
    }

    @Test
    void saveAndSubmitNormaliseTheBill() {
        // Registers a code rule for the form so save generates the billno checked below.
        CodeRuleServiceHelper.RULES.add(FORM);
        FormView view = FormRuntime.open(FORM);
        IDataModel m = view.getModel();
        m.setValue("eafc_borrow_way", "1");
        m.setValue("eafc_start_time", DateUtils.parseDate("2030-01-02 14:30:00"));
        m.setValue("eafc_end_time", DateUtils.parseDate("2030-01-31 08:00:00"));
        m.batchCreateNewEntryRow("eafc_entryentity", 2);
        // A volume row added while the way is "1": save drops it, leaving only the list of the
        // chosen way.
        m.batchCreateNewEntryRow("eafc_eafc_entryentity", 1);
        assertTrue(view.invokeOperation("save").isSuccess());
        DynamicObject bill = stored(FORM);
        // The count text follows the way's rows: two file rows give "2件", and after switching to
        // way "2" one volume row gives "1卷".
        assertEquals("2件", bill.getString("eafc_borrow_count"));
        assertEquals("1", bill.getString("eafc_borrow_status"));
        // Start time is cut to midnight and end time is pushed to 23:59:59 of the same day.
        assertEquals("2030-01-02 00:00:00", time(bill, "eafc_start_time"));
        assertEquals("2030-01-31 23:59:59", time(bill, "eafc_end_time"));
        assertEquals(0, bill.getDynamicObjectCollection("eafc_eafc_entryentity").size());
        assertFalse(bill.getString("billno").isEmpty());
        // The generated billno is copied to eafc_borrow_no both in the stored bill and in the open
        // model.
        assertEquals(bill.getString("billno"), bill.getString("eafc_borrow_no"));
        assertEquals(bill.getString("billno"), m.getValue("eafc_borrow_no"));

        m.setValue("eafc_borrow_way", "2");
        m.batchCreateNewEntryRow("eafc_eafc_entryentity", 1);
        assertTrue(view.invokeOperation("submit").isSuccess());
        bill = stored(FORM);
        assertEquals("1卷", bill.getString("eafc_borrow_count"));
        assertEquals("2", bill.getString("eafc_borrow_status"));
        assertEquals("2", m.getValue("billstatus"));  // refreshed: submitted bills are no longer saved or submitted
        assertFalse(view.isVisible("bar_save") || view.isVisible("bar_submit"));
    }

    @Test
    void submitWithoutRowsOfTheBorrowWayFails() {
        // Each borrow way requires its own list, and its error message names that list.
        String[][] cases = {{"1", "文件列表不能为空!"}, {"2", "案卷列表不能为空!"}, {"3", "分类列表不能为空!"}};
        for (String[] c : cases) {
            FormView view = FormRuntime.open(FORM);
            view.getModel().setValue("eafc_borrow_way", c[0]);
            OperationResult result = view.invokeOperation("submit");
            assertFalse(result.isSuccess());
            assertEquals(c[1], result.getMessage());
        }
        // No failed submit stores a bill.
        assertTrue(DataStore.loadAll(FORM).isEmpty());
    }

    @Test
    void approvingAPhysicalVolumeLoanWritesLogStockOutLoanRecordAndMail() throws Exception {
        // Builds a shelf, a volume on it (box B-7, file count 3) and a file F-1 inside that
        // volume, for the approval to read from.
        DynamicObject shelf = save("eafc_shelf_location", "number", "A-1", "name", "Shelf A-1");
        DynamicObject volume = save("eafc_volume", "eafc_archivenum", "V-1", "eafc_boxnumber", "B-7", "eafc_filecount", 3,
                "eafc_shelf_location_obj", shelf);
        save("eafc_base_bill", "eafc_archivenum", "F-1", "eafc_file_sign", "S-1", "eafc_volume", volume);
        FormView view = FormRuntime.open(FORM);
        IDataModel m = view.getModel();
        m.setValue("eafc_borrow_way", "2");
        m.setValue("eafc_borrow_type", "2");
        m.setValue("eafc_arcorg", org);
        m.setValue("eafc_remake", "audit");
        // One volume row pointing at the volume, with entity status "2".
        int row = m.batchCreateNewEntryRow("eafc_eafc_entryentity", 1)[0];
        m.setValue("eafc_relation_fid2", volume.getPkValue(), row);
        m.setValue("eafc_entity_status2", "2", row);
        assertTrue(view.invokeOperation("save").isSuccess());
        assertTrue(view.invokeOperation("submit").isSuccess());
        assertTrue(view.invokeOperation("audit").isSuccess());
        DynamicObject bill = stored(FORM);
        String no = bill.getString("eafc_borrow_no");
        // Audit moves the bill to status "3", and its borrow no keys all the records checked
        // below.
        assertEquals("3", bill.getString("billstatus"));

        // The volume back log takes the borrow no as batch number and lists the volume's file F-1.
        DynamicObject log = stored("eafc_volume_back_log");
        assertEquals(no, log.getString("eafc_batchnum"));
        assertEquals("F-1", log.getDynamicObjectCollection("eafc_entryentity").get(0).getString("eafc_file_archivenum"));

        // The stock-out and stock-in records are built alike: store type "4", carrier "2", total 1
        // for the single volume row and the bill's remark; their entry copies the box, volume
        // number, file count and shelf name.
        for (String entity : new String[]{"fpy_storage_manage", "fpy_storage_in"}) {
            DynamicObject out = stored(entity);
            assertEquals(no, out.getString("fpy_apply_no"));
            assertEquals(user.getPkValue(), out.getDynamicObject("fpy_applicant").getPkValue());
            assertEquals(List.of("4", "2", 1, "audit"), List.of(out.getString("fpy_store_type"), out.getString("fpy_carrier_type"),
                    out.getInt("fpy_total_amount"), out.getString("fpy_remark")));
            DynamicObject item = out.getDynamicObjectCollection("entryentity").get(0);
            assertEquals(List.of("B-7", "V-1", 3, "Shelf A-1"), List.of(item.getString("fpy_box_no"), item.getString("fpy_archivenum"),
                    item.getInt("fpy_bill_amount"), item.getString("fpy_location.name")));
        }

        // The loan record takes the borrow no, the logged-in user's name and department, the count
        // text, the carrier and the statuses, and uses the bill's end time and archive org.
        DynamicObject loan = stored("fpy_borrow_manage");
        assertEquals(List.of(no, "Li Lei", "Finance", "1卷", "2", "3", "1", "2", "2"), List.of(loan.getString("eafc_borrow_no"),
                loan.getString("eafc_borrow_user"), loan.getString("eafc_borrow_dept"), loan.getString("eafc_borrow_count"),
                loan.getString("eafc_carrier_type"), loan.getString("billstatus"), loan.getString("fpy_recall_status"),
                loan.getString("fpy_notice_status"), loan.getString("eafc_borrow_type")));
        assertEquals(time(bill, "eafc_end_time"), time(loan, "eafc_end_time"));
        assertEquals(org.getPkValue(), loan.getDynamicObject("eafc_arcorg").getPkValue());
        // Exactly one mail goes to the logged-in user; its body carries the guest link and the
        // warehouse pickup wording.
        MimeMessage[] sent = mail.getReceivedMessages();
        assertEquals(1, sent.length);
        assertEquals("档案借阅", sent[0].getSubject());
        assertEquals("li@example.com", sent[0].getAllRecipients()[0].toString());
        String body = sent[0].getContent().toString();
        assertTrue(body.contains("index.html?formId=" + FORM + "&pkId=" + bill.getPkValue() + "&userId=guest"), body);
        assertTrue(body.contains("请到库房中领取"), body);
    }

    @Test
    void electronicLoanWhoseMailFailsKeepsNoticeUnsent() {
        // Nothing listens on port 1, so sending fails, yet the approval still succeeds.
        System.setProperty("mail.smtp.port", "1");
        FormView view = FormRuntime.open(FORM);
        IDataModel m = view.getModel();
        m.setValue("eafc_borrow_way", "1");
        m.setValue("eafc_borrow_type", "1");
        m.batchCreateNewEntryRow("eafc_entryentity", 1);
        assertTrue(view.invokeOperation("submit").isSuccess());
        // Approves through "agree" right after submit, without a separate save.
        assertTrue(view.invokeOperation("agree").isSuccess());
        DynamicObject loan = stored("fpy_borrow_manage");
        // Notice status stays "1" here, where the delivered mail above gave "2"; an electronic
        // loan writes no storage or back log records.
        assertEquals("1", loan.getString("fpy_notice_status"));
        assertEquals("1", loan.getString("eafc_carrier_type"));
        assertTrue(DataStore.loadAll("fpy_storage_manage").isEmpty());
        assertTrue(DataStore.loadAll("eafc_volume_back_log").isEmpty());
    }

    @Test
    void approvingARenewalRedatesTheEarlierLoanAndStorage() {
        Date oldEnd = DateUtils.parseDate("2030-01-31 23:59:59");
        DynamicObject file = save("eafc_base_bill", "eafc_archivenum", "F-1");
        DynamicObject old = save(FORM, "billno", "OLD", "eafc_borrow_no", "OLD", "billstatus", "5", "eafc_borrow_way", "1",
                "eafc_borrow_type", "2", "eafc_arcorg", org, "creator", user, "eafc_end_time", oldEnd);
        DynamicObject oldRow = old.getDynamicObjectCollection("eafc_entryentity").addNew();
        oldRow.set("eafc_relation_fid1", file.getPkValue());
        oldRow.set("eafc_entity_status1", "2");
        SaveServiceHelper.save(new DynamicObject[]{old});
        // Earlier loan, stock-in and stock-out records for OLD, with statuses and dates the
        // renewal should overwrite.
        save("fpy_borrow_manage", "eafc_borrow_no", "OLD", "billstatus", "5", "eafc_slippage", 3, "eafc_end_time", oldEnd);
        save("fpy_storage_in", "fpy_apply_no", "OLD", "billstatus", "3", "fpy_giveback_date", oldEnd);
        save("fpy_storage_manage", "fpy_apply_no", "OLD", "billstatus", "1", "fpy_giveback_date", oldEnd);

        FormShowParameter p = new FormShowParameter();
        p.setFormId(FORM);
        // These custom params open the form as a renewal of the OLD bill.
        p.setCustomParam("successPkId", old.getPkValue());
        p.setCustomParam("borrowNo", "OLD");
        FormView view = FormRuntime.open(p);
        assertTrue(view.invokeOperation("submit").isSuccess());
        assertTrue(view.invokeOperation("audit").isSuccess());
        // Index 1 is the second stored application, the renewal created after OLD.
        DynamicObject renewal = DataStore.loadAll(FORM).get(1);
        assertEquals("OLD", renewal.getString("originally_eafc_borrow_no"));
        // The old end 2030-01-31 23:59:59 gives start 2030-02-01, and 30 days later (February has
        // 28 days) the end is 2030-03-03 23:59:59.
        assertEquals("2030-03-03 23:59:59", time(renewal, "eafc_end_time"));

        DynamicObject loan = stored("fpy_borrow_manage");
        // The earlier loan goes back to status "3" with slippage 0, and both its end and return
        // dates move to the new end.
        assertEquals(List.of("3", 0, "2030-03-03 23:59:59", "2030-03-03 23:59:59"), List.of(loan.getString("billstatus"),
                loan.getInt("eafc_slippage"), time(loan, "eafc_end_time"), time(loan, "eafc_return_date")));
        DynamicObject oldBill = DataStore.load(FORM, old.getPkValue());
        // The old bill also returns from "5" to "3" with the new end date.
        assertEquals(List.of("3", "2030-03-03 23:59:59"), List.of(oldBill.getString("billstatus"), time(oldBill, "eafc_end_time")));
        DynamicObject in = stored("fpy_storage_in");
        // Stock-in changes from "3" to "1"; both storage records get the new giveback date.
        assertEquals(List.of("1", "2030-03-03 23:59:59"), List.of(in.getString("billstatus"), time(in, "fpy_giveback_date")));
        assertEquals("2030-03-03 23:59:59", time(stored("fpy_storage_manage"), "fpy_giveback_date"));
        // A renewal approval sends no mail.
        assertEquals(0, mail.getReceivedMessages().length);
    }
}
