// Stand-in for the host platform's e-mail sender: SMTP through Jakarta Mail, configured by the mail.* system properties.
package kd.bos.message.service.handler;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import java.util.HashMap;
import java.util.Map;
import kd.bos.message.api.EmailInfo;

public class EmailHandler {

    /**
     * Sends the mail to the SMTP server named by mail.smtp.host / mail.smtp.port (sender: mail.from).
     * Returns code "0" on success, else code "1" with the error as description.
     */
    public static Map<String, Object> sendEmail(EmailInfo info) {
        Map<String, Object> result = new HashMap<>();
        try {
            MimeMessage msg = new MimeMessage(Session.getInstance(System.getProperties()));
            msg.setFrom();
            for (String to : info.getReceiver()) {
                msg.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
            }
            msg.setSubject(info.getTitle(), "UTF-8");
            String subtype = "HTML".equalsIgnoreCase(info.getContentMimeType()) ? "html" : "plain";
            msg.setText(info.getContent(), "UTF-8", subtype);
            Transport.send(msg);
            result.put("code", "0");
            result.put("description", "sent");
        } catch (Exception e) {
            result.put("code", "1");
            result.put("description", e.toString());
        }
        return result;
    }
}
