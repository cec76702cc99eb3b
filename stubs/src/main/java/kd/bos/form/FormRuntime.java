// Stand-in for the host's form runtime: opens a form id (or an entity's list) as a view built from its metadata, as a user would.
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListView;

/**
 * Entry of the form runtime. A view is built from metadata/&lt;id&gt;.json (a list view from the metadata of its
 * billFormId): data model (new data, or the stored bill for a pk, of the entity its "entity" names, else its own), controls, plug-ins ("plugins", for a list
 * "listPlugins"); then preOpenForm (a cancel stops the open), registerListener, afterCreateNewData (new data only),
 * beforeBindData, afterBindData. Views stay reachable by page id until closed.
 */
public final class FormRuntime {
    private static final Map<String, FormView> VIEWS = new ConcurrentHashMap<>();

    private FormRuntime() {
    }

    /** Opens a form with new data. */
    public static FormView open(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return open(p);
    }

    /** Opens the stored bill pkId of a bill form, status EDIT. */
    public static FormView openBill(String formId, Object pkId) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pkId);
        p.setStatus(OperationStatus.EDIT);
        return open(p);
    }

    /** Opens the list ("bos_list") of an entity. */
    public static ListView openList(String billFormId) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(billFormId);
        return (ListView) open(p);
    }

    /** Opens a form for a show parameter, as the host does; a ListShowParameter opens a list view. */
    public static FormView open(FormShowParameter p) {
        return open(p, null);
    }

    static FormView open(FormShowParameter p, FormView parent) {
        FormView view = p instanceof ListShowParameter ? new ListView(p, parent) : new FormView(p, parent);
        view.start();
        return view;
    }

    /** The open view with this page id, or null. */
    public static FormView getView(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    static void register(FormView view) {
        VIEWS.put(view.getPageId(), view);
    }

    static void unregister(FormView view) {
        VIEWS.remove(view.getPageId());
    }

    /** Forgets all open views (for tests). */
    public static void reset() {
        VIEWS.clear();
    }
}
