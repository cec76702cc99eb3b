// Stand-in for the host platform's OperationResult: outcome, success pks and messages of an operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> errorInfos = new ArrayList<>();
    private String message;
    private int messageType;
    private int billCount;
    private boolean needSign;
    private boolean showMessage = true;
    private boolean cancelWriteLog;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        errorInfos.add(info);
    }

    public List<OperateErrorInfo> getAllErrorOrValidateInfo() {
        return errorInfos;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public void setNeedSign(boolean needSign) {
        this.needSign = needSign;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public void setCancelWriteLog(boolean cancelWriteLog) {
        this.cancelWriteLog = cancelWriteLog;
    }
}
