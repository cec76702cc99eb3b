// Stand-in for the host platform's FormShowParameter: which form to open, how, with which custom params and close callback.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private String formId;
    private String caption;
    private String serviceAppId;
    private final String pageId = UUID.randomUUID().toString().replace("-", "");
    private final OpenStyle openStyle = new OpenStyle();
    private Map<String, Object> customParams = new HashMap<>();
    private CloseCallBack closeCallBack;
    private OperationStatus status = OperationStatus.ADDNEW;
    private boolean hasRight;
    private boolean showTitle = true;
    private boolean showFullScreen;

    public String getFormId() { return formId; }

    public void setFormId(String formId) { this.formId = formId; }

    public String getCaption() { return caption; }

    public void setCaption(String caption) { this.caption = caption; }

    public String getServiceAppId() { return serviceAppId; }

    public void setServiceAppId(String serviceAppId) { this.serviceAppId = serviceAppId; }

    public String getPageId() { return pageId; }

    public OpenStyle getOpenStyle() { return openStyle; }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) { return (T) customParams.get(key); }

    public void setCustomParam(String key, Object value) { customParams.put(key, value); }

    public Map<String, Object> getCustomParams() { return customParams; }

    public void setCustomParams(Map<String, Object> customParams) { this.customParams = customParams; }

    public CloseCallBack getCloseCallBack() { return closeCallBack; }

    public void setCloseCallBack(CloseCallBack closeCallBack) { this.closeCallBack = closeCallBack; }

    public OperationStatus getStatus() { return status; }

    public void setStatus(OperationStatus status) { this.status = status; }

    public boolean isHasRight() { return hasRight; }

    public void setHasRight(boolean hasRight) { this.hasRight = hasRight; }

    public boolean isShowTitle() { return showTitle; }

    public void setShowTitle(boolean showTitle) { this.showTitle = showTitle; }

    public boolean isShowFullScreen() { return showFullScreen; }

    public void setShowFullScreen(boolean showFullScreen) { this.showFullScreen = showFullScreen; }
}
