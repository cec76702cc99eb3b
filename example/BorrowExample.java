import java.util.Date;
import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormRuntime;
import kd.bos.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.aruse.task.ExpireAutoReturnTask;
import kd.eafc.common.util.DateUtils;

/**
 * A first try: does the host's part (its users and archives, the request context, the user's clicks, the
 * scheduler) and lets the project's plug-ins do the rest: a borrow application from new to approved, then the
 * expiry task. Mail goes to the SMTP server named by -Dmail.smtp.host/-Dmail.smtp.port (none: not sent).
 */
public class BorrowExample {
    private static final String FORM = "eafc_aruse_borrow_apply";

    public static void main(String[] args) {
        // The host's data: a department, a user in it, and a filed archive on a shelf.
        DynamicObject dept = save(BusinessDataServiceHelper.newDynamicObject("bos_org"), "name", "Finance");
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.getDynamicObjectCollection("entryentity").addNew().set("dpt", dept);
        save(user, "name", "Li Lei", "email", "lilei@example.com", "phone", "13800000000");
        DynamicObject shelf = save(BusinessDataServiceHelper.newDynamicObject("eafc_shelf_location"), "name", "Shelf A-1");
        DynamicObject file = save(BusinessDataServiceHelper.newDynamicObject("eafc_base_bill"),
                "eafc_archivenum", "KJ-2024-0001", "eafc_file_sign", "Voucher bundle 1", "eafc_shelf_location_obj", shelf);

        // The host logs the user in.
        RequestContext ctx = new RequestContext();
        ctx.setUserId(user.getPkValue().toString());
        ctx.setClientFullContextPath("http://localhost:8080/ierp/");
        RequestContext.set(ctx);

        // The user opens a new application (filled by the plug-in), fills it and adds a file through the picker.
        FormView view = FormRuntime.open(FORM);
        IDataModel model = view.getModel();
        model.setValue("eafc_borrow_way", "1");
        model.setValue("eafc_borrow_type", "1");
        model.setValue("eafc_borrow_reason_type", "1");
        model.setValue("eafc_arcorg", dept);
        model.setValue("eafc_end_time", DateUtils.addDays(new Date(), 2));
        view.invokeOperation("addfile");
        FormView picker = view.getChild("eafc_file_search_appraise");
        picker.returnDataToParent(new Object[]{file.getPkValue()});
        picker.close();
        for (String op : new String[]{"save", "submit", "audit"}) {
            System.out.println(op + ": " + (view.invokeOperation(op).isSuccess() ? "ok" : "failed"));
        }

        // The scheduler runs the expiry task: the loan ends within 72 hours, so it becomes "7" (due soon).
        new ExpireAutoReturnTask().execute(RequestContext.get(), new HashMap<>());

        Object pk = model.getDataEntity().getPkValue();
        print("application", BusinessDataServiceHelper.loadSingle(pk, FORM), "billno", "billstatus", "eafc_borrow_no",
                "eafc_borrow_user", "eafc_borrow_dept", "eafc_borrow_count", "eafc_start_time", "eafc_end_time");
        System.out.println("  file row: " + model.getValue("eafc_archivenum1", 0) + " at " + model.getValue("eafc_location_file", 0));
        DynamicObject loan = BusinessDataServiceHelper.loadSingle("fpy_borrow_manage", "id",
                new QFilter("eafc_borrow_no", "=", model.getValue("eafc_borrow_no")).toArray());
        print("loan record", BusinessDataServiceHelper.loadSingle(loan.getPkValue(), "fpy_borrow_manage"), "eafc_borrow_no", "billstatus", "eafc_borrow_user",
                "eafc_end_time", "fpy_notice_status");
    }

    private static DynamicObject save(DynamicObject o, Object... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            o.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    private static void print(String title, DynamicObject o, String... keys) {
        System.out.println(title + ":");
        for (String key : keys) {
            Object v = o.get(key);
            System.out.println("  " + key + " = " + (v instanceof Date ? DateUtils.format((Date) v, "yyyy-MM-dd HH:mm:ss") : v));
        }
    }
}
