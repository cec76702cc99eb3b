package kd.eafc.common.util.formshow;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Opens archived files and bills from borrow forms: file previews through the attachment
 * service's preview page, and the bank receipt bill.
 */
public class FormShowUtil {

    /**
     * Previews the archived file of the bill ({@code eafc_bill}) whose {@code eafc_uniqueid} is
     * the given uuid; shows a tip when there is none.
     */
    public static void showSingleFileOfUuid(String title, String uuid, IFormView view) {
        DynamicObject bill = QueryServiceHelper.queryOne("eafc_bill", "id", new QFilter[]{new QFilter("eafc_uniqueid", "=", uuid)});
        if (bill == null) {
            view.showTipNotification(title + ": 没有找到单据");
            return;
        }
        showSingleFileOfBaseBillId(title, bill.getLong("id"), view);
    }

    /**
     * Previews the first archived file ({@code eafc_entryfile.eafc_fileurl}) of the base bill
     * {@code eafc_base_bill} with the given id; shows a tip when it has none.
     */
    public static void showSingleFileOfBaseBillId(String title, long baseBillId, IFormView view) {
        DynamicObjectCollection files = QueryServiceHelper.query("eafc_base_bill", "eafc_entryfile.eafc_fileurl fileurl",
                new QFilter[]{new QFilter("id", "=", baseBillId)});
        String url = files.stream().map(row -> row.getString("fileurl")).filter(u -> u != null && !u.isEmpty()).findFirst().orElse(null);
        if (url == null) {
            view.showTipNotification(title + ": 没有归档文件");
            return;
        }
        showSingleFileOfFileUrl(title, url, view, null);
    }

    /**
     * Opens the preview page of the file at the given file-service path; every caller passes
     * null as the extra parameters, which are not used.
     */
    public static void showSingleFileOfFileUrl(String title, String url, IFormView view, Map<String, Object> params) {
        if (url == null || url.isEmpty()) {
            view.showTipNotification(title + ": 没有文件");
            return;
        }
        view.openUrl("attachment/preview.do?path=" + URLEncoder.encode(url, StandardCharsets.UTF_8));
    }

    /**
     * Parameter that opens the bank receipt {@code eafc_bank_receipt} with the given pk (as text)
     * read-only in a new main tab.
     */
    public static FormShowParameter formShowUtils(String billUuid) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("eafc_bank_receipt");
        parameter.setPkId(Long.valueOf(billUuid));
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }
}
