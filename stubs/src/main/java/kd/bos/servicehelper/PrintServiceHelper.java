// Stand-in for the host platform's print service: gives the url of a bill's print output.
package kd.bos.servicehelper;

public class PrintServiceHelper {

    /** The print url of the stored bill pkId of formId with the template, or null when no such bill is stored. */
    public static String createPdfUrl(String pageId, String formId, String templateId, Object pkId) {
        if (!QueryServiceHelper.exists(formId, pkId)) {
            return null;
        }
        return "print/pdf.do?formId=" + formId + "&templateId=" + templateId + "&pkId=" + pkId;
    }
}
