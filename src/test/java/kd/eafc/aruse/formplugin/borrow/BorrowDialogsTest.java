/*
 * Drives the borrow-application dialogs through the form runtime: stop-borrowing, send-mail,
 * renewal and the borrowed-archive view. Most tests build applications with the apply-list test
 * helpers, select rows on a list and invoke a list operation. They then fill and confirm the child
 * dialog through ok, and check its notifications and the reloaded bills. Mail goes to an
 * in-process SMTP server on a dynamic port. Before each test, after logging in, system properties
 * point the mail settings at that server. The renewal and view tests open their forms directly
 * instead of going through a list.
 */
package kd.eafc.aruse.formplugin.borrow;

import static kd.eafc.aruse.formplugin.borrow.BorrowApplyListPluginTest.GUEST;
import static kd.eafc.aruse.formplugin.borrow.BorrowApplyListPluginTest.apply;
import static kd.eafc.aruse.formplugin.borrow.BorrowApplyListPluginTest.list;
import static kd.eafc.aruse.TestStore.select;
import static kd.eafc.aruse.formplugin.borrow.BorrowApplyListPluginTest.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import jakarta.mail.internet.MimeMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormRuntime;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.util.DateUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The dialogs of the borrow applications: stop borrowing, send mail, renewal, borrowed-archive view. */
class BorrowDialogsTest {
    /**
     * Static, so one SMTP server serves the whole class; send-mail assertions read what it has
     * received.
     */
    @RegisterExtension
    static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

    @BeforeEach
    void setUp() {
        BorrowApplyFormPluginTest.login();
        // The port has to be read from the running extension because it is dynamic, so these
        // properties can only be set once the server has started.
        System.setProperty("mail.smtp.host", "localhost");
        System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
        System.setProperty("mail.from", "archive@example.com");
        System.setProperty("mail.smtp.localhost", "localhost");
    }

    /**
     * Each call is one confirm attempt. A rejected attempt leaves the dialog open with an error
     * notification, so tests call ok again on the same dialog with a better value.
     */
    static void ok(FormView dialog, String field, Object value) {
        dialog.getModel().setValue(field, value);
        ((Control) dialog.getControl("btnok")).click();
    }

    @Test
    void stopBorrowingRefusesClosedBillsThenTerminatesWithAReason() {
        // Variable names follow the status codes: "3" is lent and "7" is due. The codes "1", "4"
        // and "8" are the statuses the refusal message below names as not stoppable, and "8" is
        // also what a stopped bill becomes.
        DynamicObject lent = apply("3");
        DynamicObject due = apply("7");
        ListView list = list();
        // Each pass pairs the lent bill with one refusable bill, so a single bad row is enough to
        // refuse the whole selection. Three passes give three errors and never open the dialog.
        for (String closed : List.of("1", "4", "8")) {
            select(list, lent, apply(closed));
            list.invokeOperation("stopborrow");
        }
        assertEquals(3, list.getNotifications("error").size());
        assertEquals("该借阅单存在（待提交/已归还/已终止）单据，无法执行终止借阅", list.getNotifications("error").get(0));
        assertNull(list.getChild("eafc_aruse_stop_borrow"));

        select(list, lent, due);
        list.invokeOperation("stopborrow");
        FormView dialog = list.getChild("eafc_aruse_stop_borrow");
        // An empty reason and one of 51 characters are both rejected. The bill keeps status "3"
        // until a valid reason is confirmed.
        ok(dialog, "eafc_reason_desc", "");
        ok(dialog, "eafc_reason_desc", "x".repeat(51));
        assertEquals(List.of("请输入原因说明", "原因说明不得超过50字数"), dialog.getNotifications("error"));
        assertEquals("3", stored(lent).getString("billstatus"));

        // Fifty characters is the longest reason accepted. Confirming writes status "8", the
        // reason and a return date to every selected bill.
        ok(dialog, "eafc_reason_desc", "y".repeat(50));
        assertTrue(dialog.isClosed());
        for (DynamicObject bill : List.of(lent, due)) {
            assertEquals("8", stored(bill).getString("billstatus"));
            assertEquals("y".repeat(50), stored(bill).getString("eafc_stop_reason"));
            assertNotNull(stored(bill).getDate("eafc_return_date"));
        }
        // the list was refreshed by the dialog's callback
        assertEquals("8", list.getRows().stream().filter(r -> r.getPkValue().equals(lent.getPkValue()))
                .findFirst().get().getString("billstatus"));
    }

    @Test
    void sendMailChecksTheAddressAndMailsEveryGuestLinkOncePerMinute() throws Exception {
        DynamicObject a = apply("3", "eafc_borrow_no", "JY1", "eafc_borrow_email", "old@example.com");
        DynamicObject b = apply("3", "eafc_borrow_no", "JY2", "eafc_borrow_email", "old@example.com");
        // The first attempt mixes addresses (old@ and x@). The second mixes a lent bill with one
        // of status "2". The errors appear in the order of the attempts.
        ListView list = list(a, apply("3", "eafc_borrow_email", "x@example.com"));
        list.invokeOperation("sendmail");
        select(list, a, apply("2", "eafc_borrow_email", "old@example.com"));
        list.invokeOperation("sendmail");
        assertEquals(List.of("批量借阅单邮件地址不一致，请重新选择", "只有借阅中的借阅单才可以发邮件，请重新选择"),
                list.getNotifications("error"));
        assertNull(list.getChild("eafc_aruse_send_email"));

        select(list, a, b);
        list.invokeOperation("sendmail");
        FormView dialog = list.getChild("eafc_aruse_send_email");
        // The dialog opens prefilled with the address the selected bills share.
        assertEquals("old@example.com", dialog.getModel().getValue("eafc_borrow_email"));
        ok(dialog, "eafc_borrow_email", "");
        ok(dialog, "eafc_borrow_email", "new@example");
        assertEquals(List.of("请输入邮箱", "请输入正确邮箱"), dialog.getNotifications("error"));

        ok(dialog, "eafc_borrow_email", "new@example.com");
        assertTrue(dialog.isClosed());
        // Both bills go out in one message to the confirmed address, with one line per bill split
        // on "<br>". Each line holds the bill number and its guest link, GUEST + pk +
        // "&userId=guest ".
        MimeMessage[] mails = smtp.getReceivedMessages();
        assertEquals(1, mails.length);
        assertEquals("new@example.com", mails[0].getAllRecipients()[0].toString());
        String body = (String) mails[0].getContent();
        String[] lines = body.split("<br>");
        assertEquals(2, lines.length, body);
        assertTrue(lines[0].contains("JY1") && lines[0].contains(GUEST + a.getPkValue() + "&userId=guest "), body);
        assertTrue(lines[1].contains("JY2") && lines[1].contains(GUEST + b.getPkValue() + "&userId=guest "), body);
        // The confirmed address is also written back to every mailed bill.
        assertEquals("new@example.com", stored(a).getString("eafc_borrow_email"));
        assertEquals("new@example.com", stored(b).getString("eafc_borrow_email"));
        assertEquals(List.of("发送借阅邮件成功,借阅单号:JY1,JY2"), list.getNotifications("success"));

        // A second send to the same address is refused with a tip and sends no mail. This relies
        // on the test reaching it within 60 seconds of the first send.
        list.invokeOperation("sendmail");
        FormView again = list.getChild("eafc_aruse_send_email");
        ok(again, "eafc_borrow_email", "new@example.com");
        assertEquals(List.of("同一邮箱60秒内只能发送一次。"), again.getNotifications("tip"));
        assertEquals(1, smtp.getReceivedMessages().length);
    }

    @Test
    void renewalDialogSetsTheEndDateAndApprovesWhenMoreThanThreeDaysRemain() {
        DynamicObject overdue = apply("5");
        DynamicObject due = apply("7");
        // Two days left is not more than three, so the overdue bill gets the new end date but
        // stays at "5". Ten days returns both bills to "3".
        Date soon = DateUtils.addDays(new Date(), 2);
        Date later = DateUtils.addDays(new Date(), 10);
        FormView dialog = renewal(overdue, due);
        // Confirming with no end date is rejected and nothing is stored.
        ok(dialog, "eafc_end_time", null);
        assertEquals(List.of("请输入续期到期日"), dialog.getNotifications("error"));

        ok(dialog, "eafc_end_time", soon);
        assertTrue(dialog.isClosed());
        assertEquals(soon, stored(overdue).getDate("eafc_end_time"));
        assertEquals("5", stored(overdue).getString("billstatus"));

        // A fresh dialog is needed because the previous one closed on success.
        ok(renewal(overdue, due), "eafc_end_time", later);
        for (DynamicObject bill : List.of(overdue, due)) {
            assertEquals(later, stored(bill).getDate("eafc_end_time"));
            assertEquals("3", stored(bill).getString("billstatus"));
        }
    }

    /**
     * Opens the renewal form the way a parent list would, passing the selected pk values as a list
     * under successPkIds.
     */
    static FormView renewal(DynamicObject... bills) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("eafc_aruse_borrow_renewal");
        p.setCustomParam("successPkIds", List.of(java.util.Arrays.stream(bills).map(DynamicObject::getPkValue).toArray()));
        return FormRuntime.open(p);
    }

    @Test
    void borrowedArchiveViewClosesOutsideTheWindowAndOpensTheVoucherOfAFileCode() {
        Date now = new Date();
        // The view closes itself when now lies outside the start-to-end window: first a window
        // wholly in the past, then one wholly in the future.
        assertTrue(view(DateUtils.addDays(now, -10), DateUtils.addDays(now, -1)).isClosed());
        assertTrue(view(DateUtils.addDays(now, 1), DateUtils.addDays(now, 10)).isClosed());

        // A window that straddles now keeps the view open. The file-code link on row 0 then opens
        // the voucher with that row's relation id, "123", in a main new tab.
        FormView view = view(DateUtils.addDays(now, -1), DateUtils.addDays(now, 1));
        assertFalse(view.isClosed());
        ((EntryGrid) view.getControl("eafc_entryentity")).hyperLinkClick("eafc_file_code1", 0);
        FormShowParameter voucher = view.getChild("eafc_voucher_details").getFormShowParameter();
        assertEquals(List.of("123"), voucher.getCustomParam("voucherId"));
        assertEquals(ShowType.MainNewTabPage, voucher.getOpenStyle().getShowType());
    }

    /**
     * Saves an application with one file row and opens it in the view form. The file-code check
     * confirms the row was loaded before the caller looks at whether the view closed.
     */
    static FormView view(Date start, Date end) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("eafc_aruse_borrow_apply");
        o.set("eafc_start_time", start);
        o.set("eafc_end_time", end);
        DynamicObject row = o.getDynamicObjectCollection("eafc_entryentity").addNew();
        row.set("eafc_file_code1", "PZ-1");
        row.set("eafc_relation_fid1", "123");
        SaveServiceHelper.save(new DynamicObject[]{o});
        FormView view = FormRuntime.openBill("eafc_aruse_borrow_view", o.getPkValue());
        assertEquals("PZ-1", view.getModel().getValue("eafc_file_code1", 0));
        return view;
    }
}
