/*
 * Tests the borrow workflow's notify step against an in-process GreenMail SMTP server and the
 * in-memory data store. Each test saves an application JY-1 and loan records JY-1 and JY-2, then
 * calls notify with the application's primary key. It then checks three results: the mail sent,
 * the fpy_message_notice bill saved, and the notice status written back to the loan record with
 * the same number. The data store, cache, request context and SMTP system properties are static
 * state, so reset runs before every test.
 */
package kd.eafc.aruse.formplugin.borrow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import jakarta.mail.internet.MimeMessage;
import java.util.List;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class BorrowWFPluginTest {
    @RegisterExtension
    static GreenMailExtension mail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

    @BeforeEach
    void reset() {
        DataStore.reset();
        CacheFactory.reset();
        RequestContext ctx = new RequestContext();
        // The user id "7" is the creator later expected on the saved notice (7L).
        ctx.setUserId("7");
        // The context path is the prefix of the link that the first test expects in the mail body.
        ctx.setClientFullContextPath("http://archive.example/ierp/");
        RequestContext.set(ctx);
        System.setProperty("mail.smtp.host", "localhost");
        // Points the mail sender at GreenMail; failedSendIsRecordedAsThree overwrites this port,
        // and the next reset restores it.
        System.setProperty("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
    }

    /** An approved application JY-1 with its loan record, another loan record JY-2, and the workflow's notify. */
    private static long notifyApply(String email) {
        DynamicObject apply = BusinessDataServiceHelper.newDynamicObject("eafc_aruse_borrow_apply");
        apply.set("eafc_borrow_no", "JY-1");
        apply.set("eafc_borrow_email", email);
        apply.set("eafc_borrow_user", "Li Lei");
        apply.set("eafc_remake", "urgent");
        SaveServiceHelper.save(new DynamicObject[]{apply});
        // JY-2 shares no number with the application, so its notice status must stay empty.
        for (String no : new String[]{"JY-1", "JY-2"}) {
            DynamicObject manage = BusinessDataServiceHelper.newDynamicObject("fpy_borrow_manage");
            manage.set("eafc_borrow_no", no);
            SaveServiceHelper.save(new DynamicObject[]{manage});
        }
        long pk = (Long) apply.getPkValue();
        // notify gets a lambda that yields the application's key as text.
        new BorrowWFPlugin().notify(() -> String.valueOf(pk));
        return pk;
    }

    private static String noticeStatus(String borrowNo) {
        // Loads only fpy_notice_status and takes the first match, so exactly one loan record per
        // number is assumed; an unset status reads as "".
        return BusinessDataServiceHelper.load("fpy_borrow_manage", "fpy_notice_status",
                new QFilter("eafc_borrow_no", "=", borrowNo).toArray())[0].getString("fpy_notice_status");
    }

    @Test
    void mailsApplicantAndRecordsSentNotice() throws Exception {
        long pk = notifyApply("li@example.com");

        MimeMessage[] sent = mail.getReceivedMessages();
        assertEquals(1, sent.length);
        assertEquals("li@example.com", sent[0].getAllRecipients()[0].toString());
        // Expected link: context path + index.html with formId, the application's pkId and
        // userId=guest.
        assertTrue(((String) sent[0].getContent()).contains(
                "http://archive.example/ierp/index.html?formId=eafc_aruse_borrow_apply&pkId=" + pk + "&userId=guest"));
        List<DynamicObject> notices = DataStore.loadAll("fpy_message_notice");
        assertEquals(1, notices.size());
        DynamicObject notice = notices.get(0);
        assertEquals("2", notice.getString("billstatus"));
        assertEquals(String.valueOf(pk), notice.getString("fpy_related_id"));
        assertEquals("JY-1", notice.getString("fpy_apply_no"));
        assertEquals(7L, notice.getDynamicObject("creator").getPkValue());
        DynamicObject row = notice.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("Li Lei", row.getString("fpy_recipient"));
        assertEquals("li@example.com", row.getString("fpy_email"));
        assertEquals("2", noticeStatus("JY-1"));
        assertEquals("", noticeStatus("JY-2"));
    }

    @Test
    void failedSendIsRecordedAsThree() {
        // Port 1 makes the SMTP connection fail; the notice bill is still saved, and both it and
        // loan record JY-1 get status "3".
        System.setProperty("mail.smtp.port", "1");
        notifyApply("li@example.com");

        assertEquals("3", DataStore.loadAll("fpy_message_notice").get(0).getString("billstatus"));
        assertEquals("3", noticeStatus("JY-1"));
    }

    @Test
    void noEmailSendsAndWritesNothing() {
        // With a null email nothing is mailed, no notice bill is saved and JY-1's status stays
        // empty.
        notifyApply(null);

        assertEquals(0, mail.getReceivedMessages().length);
        assertTrue(DataStore.loadAll("fpy_message_notice").isEmpty());
        assertEquals("", noticeStatus("JY-1"));
    }
}
