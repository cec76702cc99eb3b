// Stand-in for the host platform's message center: sent messages are kept in memory.
package kd.bos.servicehelper.workflow;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    /** Every message sent so far, in order; the message id is its position + 1. */
    public static final List<MessageInfo> SENT = new CopyOnWriteArrayList<>();

    public static synchronized Long sendMessage(MessageInfo message) {
        SENT.add(message);
        return (long) SENT.size();
    }
}
