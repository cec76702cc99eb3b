// Stand-in for the host platform's message-center message bean.
package kd.bos.workflow.engine.msg.info;

import java.util.List;

/**
 * Keeps only these six fields; the platform's message bean carries more.
 */
public class MessageInfo {
    private String type;
    private String title;
    private List<Long> userIds;
    private String senderName;
    private String tag;
    private String content;

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public List<Long> getUserIds() { return userIds; }
    public void setUserIds(List<Long> userIds) { this.userIds = userIds; }
    public String getSenderName() { return senderName; }
    public void setSenderName(String senderName) { this.senderName = senderName; }
    public String getTag() { return tag; }
    public void setTag(String tag) { this.tag = tag; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
}
