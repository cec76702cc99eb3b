/*
 * Tests the scheduled expiry task over borrow applications and loan records. Records are built
 * with a status, borrow type and end time relative to now. After execute, the test checks the new
 * statuses, the overdue days in eafc_slippage, the message-center notices collected in
 * MessageCenterServiceHelper.SENT, and the HTML mail received by GreenMail. A second pass with
 * loan records only checks that they are handled without any matching application.
 */
package kd.eafc.aruse.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import jakarta.mail.internet.MimeMessage;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class ExpireAutoReturnTaskTest {
    private static final String APPLY = "eafc_aruse_borrow_apply", MANAGE = "fpy_borrow_manage";
    /**
     * Milliseconds; end times use whole days plus an extra hour, e.g. now − 3 days − 1 hour is
     * expected to give eafc_slippage 3.
     */
    private static final long HOUR = 3_600_000L, DAY = 24 * HOUR;

    @RegisterExtension
    static GreenMailExtension mail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

    @BeforeEach
    void reset() {
        DataStore.reset();
        CacheFactory.reset();
        // SENT is static and keeps entries between tests, so it is cleared to make the size check
        // count only this run.
        MessageCenterServiceHelper.SENT.clear();
        RequestContext.set(new RequestContext());
        System.setProperty("mail.smtp.host", "localhost");
        System.setProperty("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
    }

    /**
     * more holds key/value pairs, read two at a time; an odd length throws
     * ArrayIndexOutOfBoundsException. Returns the generated primary key.
     */
    private static long rec(String entity, String status, String type, long end, Object... more) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("billstatus", status);
        o.set("eafc_borrow_type", type);
        o.set("eafc_end_time", new Date(end));
        for (int i = 0; i < more.length; i += 2) {
            o.set((String) more[i], more[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return (Long) o.getPkValue();
    }

    private static DynamicObject get(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    @Test
    void expiresMarksDueNotifiesAndCountsOverdueDays() throws Exception {
        long now = System.currentTimeMillis();
        // 23:59:59 today in the system time zone: not yet past, but due today.
        long endToday = Date.from(LocalDate.now().atTime(23, 59, 59).atZone(ZoneId.systemDefault()).toInstant()).getTime();
        Date start = new Date(now - 10 * DAY);
        // Past due with status "3" and borrow type "1": expected to become "4".
        long returned = rec(APPLY, "3", "1", now - 2 * DAY - HOUR);
        // Past due by three days and an hour with status "7", type "2": expected "5" with slippage
        // 3.
        long overdue = rec(APPLY, "7", "2", now - 3 * DAY - HOUR);
        // Due in five days with status "3": must stay unchanged.
        long later = rec(APPLY, "3", "2", now + 5 * DAY);
        // Due today: expected to move from "3" to "7", with a message to creator 42 and a mail
        // linking back through eafc_borrow_address.
        long dueToday = rec(APPLY, "3", "2", endToday, "creator", 42L, "eafc_borrow_no", "JY-1", "eafc_start_time", start,
                "eafc_borrow_email", "a@example.com", "eafc_borrow_address", "http://archive.example/ierp/");
        long dueLater = rec(APPLY, "7", "2", now + 2 * DAY, "creator", 43L, "eafc_borrow_no", "JY-2", "eafc_start_time", start,
                "eafc_borrow_email", "b@example.com");
        // Loan records: two days and an hour past due expects "5" with slippage 2; due in two days
        // expects "7".
        long managed = rec(MANAGE, "3", "2", now - 2 * DAY - HOUR);
        long managedDue = rec(MANAGE, "3", "2", now + 2 * DAY);

        new ExpireAutoReturnTask().execute(RequestContext.get(), new HashMap<>());

        assertEquals("4", get(APPLY, returned).getString("billstatus"));
        assertEquals("5", get(APPLY, overdue).getString("billstatus"));
        assertEquals(3, get(APPLY, overdue).getInt("eafc_slippage"));
        assertEquals("3", get(APPLY, later).getString("billstatus"));
        assertEquals("7", get(APPLY, dueToday).getString("billstatus"));
        assertEquals("7", get(APPLY, dueLater).getString("billstatus"));
        assertEquals("5", get(MANAGE, managed).getString("billstatus"));
        assertEquals(2, get(MANAGE, managed).getInt("eafc_slippage"));
        assertEquals("7", get(MANAGE, managedDue).getString("billstatus"));

        // Two message-center notices, of which the first goes to user 42 and names JY-1; only one
        // mail is sent.
        assertEquals(2, MessageCenterServiceHelper.SENT.size());
        assertEquals(List.of(42L), MessageCenterServiceHelper.SENT.get(0).getUserIds());
        assertTrue(MessageCenterServiceHelper.SENT.get(0).getTitle().contains("JY-1"));
        MimeMessage[] sent = mail.getReceivedMessages();
        assertEquals(1, sent.length);
        assertEquals("a@example.com", sent[0].getAllRecipients()[0].toString());
        assertTrue(sent[0].getContentType().startsWith("text/html"));
        assertTrue(((String) sent[0].getContent()).contains(
                "http://archive.example/ierp/index.html?formId=eafc_aruse_borrow_apply&pkId=" + dueToday + "&userId=guest"));

        DataStore.reset();  // loan records without a matching application follow all the same
        // Same loan records as above, now without applications, and the same results are expected.
        managed = rec(MANAGE, "3", "2", now - 2 * DAY - HOUR);
        managedDue = rec(MANAGE, "3", "2", now + 2 * DAY);
        new ExpireAutoReturnTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals("5", get(MANAGE, managed).getString("billstatus"));
        assertEquals(2, get(MANAGE, managed).getInt("eafc_slippage"));
        assertEquals("7", get(MANAGE, managedDue).getString("billstatus"));
    }
}
