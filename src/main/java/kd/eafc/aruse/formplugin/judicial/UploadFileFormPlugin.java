/*
 * Form plugin that collects attachment uploads and, on confirm, copies each uploaded file into the
 * attachment file service under a tenant path. Each upload event appends url and filename pairs to
 * a JSON array held in the page cache under tempuploadurl; confirm reads that array, fetches each
 * url over HTTP, uploads the stream and writes the returned file url into eafc_uploadfileurl, then
 * empties the cache. The open-url button downloads the file stored in that field.
 */
package kd.eafc.aruse.formplugin.judicial;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.HttpClientUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.eafc.common.util.FileUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class UploadFileFormPlugin extends AbstractFormPlugin implements UploadListener {
    private static final String TEMPUPLOADURL = "tempuploadurl";

    private static final String USER_HOME = System.getProperty("user.home");

    /**
     * Taken from the request context when the plugin instance is created, and used in both path
     * fields below.
     */
    private final String tenant_code = RequestContext.get ().getTenantCode ();

    /**
     * 业务应用编码
     */
    private final String BIZ_APPNUMBER = tenant_code + File.separator + "EAFC";

    private final String APP_NUMBERPATH = USER_HOME + File.separator+ "KINGDEE_EAFC_DOWNLOAD" + File.separator
            + BIZ_APPNUMBER + File.separator + "VOUCHER_DOWNLOAD";

    /**
     * Base path on the file server, e.g. tenant "t1" gives "/EAFC/FR/t1/ATTACHMENT_UPLOAD".
     */
    private final String fileserver_save_path = "/EAFC/FR/" + tenant_code + "/ATTACHMENT_UPLOAD";

    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();

    @Override
    public void registerListener(EventObject e) {
        // Both buttons go to click, and upload events from the attachment panel go to upload.
        addClickListeners("eafc_btnconfirm", "eafc_openurl");
        AttachmentPanel panel = this.getView().getControl("eafc_attachmentpanelap");
        panel.addUploadListener(this);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if(e.getReturnData()==null){
            return;
        }
        String actionId = e.getActionId();
        if("".equals(actionId)){
            Object returnData = e.getReturnData();

        }
    }

    @Override
    public void click(EventObject evt) {
        // The key is lowercased, so the comparisons below must use lowercase keys.
        String key = ( (Control) evt.getSource()).getKey().toLowerCase();

        if ("eafc_btnconfirm".equals(key)) {
            confirm();
        } else if ("eafc_openurl".equals(key)) {
            openUrl();
        }
    }

    private void openUrl() {
        String fileurl = (String) this.getModel().getValue("eafc_uploadfileurl");
        this.getView().download("attachment/download.do?path="+ fileurl);
    }

    private void confirm() {
        JSONArray files = new JSONArray();
        String tempUploadUrl = this.getPageCache().get(TEMPUPLOADURL);
        final JSONArray urlMsgs = JSONArray.parseArray(tempUploadUrl);

        // Nothing uploaded since the last confirm means there is nothing to copy.
        if (urlMsgs == null || urlMsgs.size() <= 0) {
            return;
        }

        this.getView().getFormShowParameter();
        String uploadurl = (String) this.getModel().getValue("eafc_uploadurl");
        // The entered path is appended without a separator, e.g. "/docs" gives
        // ".../ATTACHMENT_UPLOAD/docs"; a value such as "/../../x" normalises outside the base and
        // stops the whole confirm.
        String localPath = this.fileserver_save_path + uploadurl;
        if (!isWithin(this.fileserver_save_path, localPath)) {
            return;
        }
        File localFile = FileUtils.createNewFile(localPath);
        if(!localFile.exists()){
            localFile.mkdirs();
        }

        for (int i = 0; i < urlMsgs.size(); i++) {
            JSONObject urlMsg = urlMsgs.getJSONObject(i);
            String url = urlMsg.getString("url");
            String fileName = urlMsg.getString("filename");
            // The name is recorded before the path check, so a rejected name is still added to
            // this list.
            files.add(fileName);
            String filePath = localPath + "/" + fileName;
            // A file name that leaves the folder, such as "../a.pdf", skips only that file.
            if (!isWithin(localPath, filePath)) {
                continue;
            }

            HttpGet httpUrl = HttpClientUtils.wrapperHttpGet(url);
            HttpClient httpClient = HttpClientUtils.wrapperHttpClient(httpUrl);
            try {

                InputStream in=null;

                try {
                    final HttpResponse httpResponse = httpClient.execute(httpUrl);
                    in = httpResponse.getEntity().getContent();
                    FileItem fileItem =new FileItem(fileName,DevportalUtil.checkFilePath(filePath),in);
                    fileItem.setCreateNewFileWhenExists(true);
                    String upload = fileService.upload(fileItem);
                    // Each upload overwrites the field, so after the loop it holds the url of the
                    // last uploaded file.
                    this.getModel().setValue("eafc_uploadfileurl", upload);
                } finally {
                    // The stream is closed even when upload throws. An IOException is printed and
                    // shown to the user, and the loop continues with the next file.
                    if(in!=null){
                        in.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                this.getView().showErrorNotification("文件上传失败:" + fileName);
            }
        }
        // The confirmed files leave the cache, so a second confirm does not upload them again.
        this.getPageCache().put(TEMPUPLOADURL, new JSONArray().toJSONString());
    }

    /**
     * Normalises both paths and compares them element by element, so "/a/bc" is not within "/a/b";
     * a path the platform cannot parse counts as outside.
     */
    private static boolean isWithin(String base, String path) {
        try {
            Path basePath = Paths.get(base).normalize();
            Path target = Paths.get(path).normalize();
            return target.startsWith(basePath);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    @Override
    public void upload(UploadEvent uploadEvent) {
        // Appends to any entries already cached, so several uploads before one confirm are all
        // kept, each as its url and name.
        JSONArray urls = new JSONArray();
        String tempUploadUrl = this.getPageCache().get(TEMPUPLOADURL);
        if (StringUtils.isNotBlank(tempUploadUrl)) {
            urls = JSONArray.parseArray(tempUploadUrl);
        }
        Object[] urlMsgs = uploadEvent.getUrls();
        if (urlMsgs != null && urlMsgs.length > 0) {
            for (int i = 0; i < urlMsgs.length; i++) {
                Map urlMsg = (Map) urlMsgs[i];
                JSONObject map = new JSONObject();
                map.put("url", urlMsg.get("url"));
                map.put("filename", urlMsg.get("name"));
                urls.add(map);
            }
        }
        this.getPageCache().put(TEMPUPLOADURL, urls.toJSONString());
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        UploadListener.super.afterUpload(evt);
        evt.getUrls();
    }
}
