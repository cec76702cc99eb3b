/*
 * Borrowing statuses, each pairing a one-character numeric string code ("1" to "8") with a Chinese
 * label for display.
 */
package kd.eafc.aruse.common.enuz;

public enum BorrowStatusEnum {
    UNSUBMIT("1","未提交"),
    PENDING_APPROVAL("2","审批中"),
    APPROVED("3","已审批/借阅中"),
    RETURNED("4","已归还"),
    OVERDUE("5","已逾期"),
    REJECTED("6","已驳回"),
    DUE("7","即将到期"),
    TERMINATED("8","已终止");
    private String status;
    private String desc;

    BorrowStatusEnum(String status, String desc) {
        this.status = status;
        this.desc = desc;
    }

    public String getStatus() {
        return status;
    }

    /**
     * The constants are shared singletons, so a setter call changes the code or label seen by
     * every user of that constant.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
