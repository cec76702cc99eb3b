// Stand-in for the host platform's form view: one open form page (model, controls, plug-ins, events), readable by tests.
package kd.bos.form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {
    protected final FormShowParameter param;
    protected final FormView parent;
    protected final JSONObject meta;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    protected DataModel model;
    private final Map<String, String> cache = new HashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        public String get(String key) { return cache.get(key); }

        public void put(String key, String value) { cache.put(key, value); }
    };
    private final Map<String, Boolean> visible = new HashMap<>();
    private final List<String[]> notifications = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private final List<String> urls = new ArrayList<>();
    private final List<OperationResult> operationResults = new ArrayList<>();
    private Object returnData;
    private boolean closed;
    private String cancelMessage;
    private String f7Key;

    public FormView(FormShowParameter param, FormView parent) {
        this.param = param;
        this.parent = parent;
        this.meta = EntityMetadataCache.getMetadata(metaId());
    }

    /** The metadata id the view is built from. */
    protected String metaId() { return param.getFormId(); }

    /** The entity whose data the view shows: the metadata's "entity" (a form over another entity's data), else its own id. */
    protected String entityId() { return meta != null && meta.getString("entity") != null ? meta.getString("entity") : metaId(); }

    /** The metadata key naming the view's plug-ins. */
    protected String pluginsKey() { return "plugins"; }

    void start() {
        JSONArray names = meta == null ? null : meta.getJSONArray(pluginsKey());
        for (Object name : names == null ? new JSONArray() : names) {
            try {
                AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(name.toString(), true,
                        Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
                p.setView(this);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new KDException("Cannot create plug-in " + name, e);
            }
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(param);
        firePlugins(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            cancelMessage = pre.getCancelMessage();
            closed = true;
            return;
        }
        buildControls();
        model = new DataModel(this, createData());
        FormRuntime.register(this);
        EventObject e = new EventObject(this);
        firePlugins(p -> p.registerListener(e));
        if (pkId() == null) {
            firePlugins(p -> p.afterCreateNewData(e));
        }
        bind();
    }

    private Object pkId() { return param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null; }

    /** The stored bill, or new data holding the fields' "default" values, its creator (the current user) and create time. */
    protected DynamicObject createData() {
        if (meta == null) {
            return null;
        }
        if (pkId() != null) {
            return BusinessDataServiceHelper.loadSingle(pkId(), entityId());
        }
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(entityId());
        JSONObject fields = EntityMetadataCache.getMetadata(entityId()).getJSONObject("fields");
        for (String key : fields == null ? new ArrayList<String>() : fields.keySet()) {
            Object value = "creator".equals(key) ? (RequestContext.get() == null ? null : RequestContext.get().getUserId())
                    : "createtime".equals(key) ? new Date() : fields.getJSONObject(key).get("default");
            if (value != null) {
                data.set(key, value);
            }
        }
        return data;
    }

    /** Field controls by field type, an EntryGrid per entry, then the metadata's "controls". */
    protected void buildControls() {
        if (meta == null) {
            return;
        }
        addFieldControls(meta.getJSONObject("fields"));
        JSONObject entries = meta.getJSONObject("entries");
        for (String key : entries == null ? new ArrayList<String>() : entries.keySet()) {
            addControl(key, new EntryGrid());
            addFieldControls(entries.getJSONObject(key).getJSONObject("fields"));
        }
        JSONObject cs = meta.getJSONObject("controls");
        for (String key : cs == null ? new ArrayList<String>() : cs.keySet()) {
            addControl(key, newControl(cs.getString(key)));
        }
    }

    private void addFieldControls(JSONObject fields) {
        for (String key : fields == null ? new ArrayList<String>() : fields.keySet()) {
            String type = fields.getJSONObject(key).getString("type");
            addControl(key, "basedata".equals(type) ? new BasedataEdit() : "date".equals(type) ? new DateEdit()
                    : type == null || type.endsWith("text") ? new TextEdit() : new FieldEdit());
        }
    }

    private static Control newControl(String type) {
        switch (type) {
            case "Toolbar": return new Toolbar();
            case "Tab": return new Tab();
            case "Container": return new Container();
            case "SplitContainer": return new SplitContainer();
            case "Button": return new Button();
            case "TreeView": return new TreeView();
            case "AttachmentPanel": return new AttachmentPanel();
            case "ReportList": return new ReportList();
            case "BillList": return new BillList();
            case "EntryGrid": return new EntryGrid();
            case "TextEdit": return new TextEdit();
            case "BasedataEdit": return new BasedataEdit();
            case "DateEdit": return new DateEdit();
            case "DateRangeEdit": return new DateRangeEdit();
            case "FieldEdit": return new FieldEdit();
            default: throw new KDBizException("Unknown control type " + type);
        }
    }

    protected void addControl(String key, Control c) {
        c.setKey(key);
        c.setView(this);
        controls.put(key, c);
    }

    protected void bind() {
        EventObject e = new EventObject(this);
        firePlugins(p -> p.beforeBindData(e));
        bindData();
        firePlugins(p -> p.afterBindData(e));
    }

    /** Binds the data to the controls (a list queries its rows here). */
    protected void bindData() {
    }

    /** Calls every plug-in of the view, in metadata order. */
    public void firePlugins(Consumer<AbstractFormPlugin> call) {
        new ArrayList<>(plugins).forEach(call);
    }

    @Override
    public IDataModel getModel() { return model; }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) { return (T) controls.get(key); }

    @Override
    public String getEntityId() { return metaId(); }

    @Override
    public String getPageId() { return param.getPageId(); }

    @Override
    public FormShowParameter getFormShowParameter() { return param; }

    @Override
    public IPageCache getPageCache() { return pageCache; }

    @Override
    public IFormView getParentView() { return parent; }

    @Override
    public IFormView getView(String pageId) { return FormRuntime.getView(pageId); }

    /** Runs an operation as the user does: beforeDoOperation (a cancel stops it, giving null), the operation, afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        FormOperate operate = new FormOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selectedRows());
        firePlugins(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = operate(operateKey);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        firePlugins(p -> p.afterDoOperation(after));
        return result;
    }

    protected ListSelectedRowCollection selectedRows() { return new ListSelectedRowCollection(); }

    /** The metadata definition of an operation, or null. */
    protected JSONObject operation(String key) {
        JSONObject ops = meta == null ? null : meta.getJSONObject("operations");
        return ops == null ? null : ops.getJSONObject(key);
    }

    protected static boolean isDataAction(JSONObject op) {
        String type = op == null ? null : op.getString("type");
        return "save".equals(type) || "delete".equals(type) || "status".equals(type);
    }

    /**
     * "refresh" reloads the stored bill and binds again; a metadata operation runs on the model's data entity. A save
     * or submit is refused while a field whose control is marked must-input is empty.
     */
    protected OperationResult operate(String key) {
        DynamicObject data = model.getDataEntity();
        long pk = data == null ? 0L : DynamicObject.toLong(data.getPkValue());
        if ("save".equals(key) || "submit".equals(key)) {
            for (Control c : controls.values()) {
                if (c instanceof FieldEdit && ((FieldEdit) c).isMustInput() && empty(model.getValue(c.getKey()))) {
                    return mustInputError(c.getKey());
                }
            }
        }
        if ("refresh".equals(key)) {
            DynamicObject stored = pk == 0L ? null : BusinessDataServiceHelper.loadSingle(pk, metaId());
            if (stored != null) {
                model.setDataEntity(stored);
            }
            bind();
        } else if (operation(key) != null && data != null) {
            return OperationServiceHelper.executeOperate(key, metaId(), new DynamicObject[]{data}, OperateOption.create());
        }
        return success(pk == 0L ? List.of() : List.<Object>of(pk));
    }

    private static boolean empty(Object value) { return value == null || value.toString().trim().isEmpty(); }

    /** A failed result whose message names the empty must-input field (its display name, else its key). */
    private OperationResult mustInputError(String key) {
        LocaleString name = model.getProperty(key).getDisplayName();
        OperateErrorInfo error = new OperateErrorInfo();
        error.setLevel(ErrorLevel.Error);
        error.setMessage("Please enter \"" + (name == null ? key : name.toString()) + "\".");
        OperationResult r = new OperationResult();
        r.addErrorInfo(error);
        r.setMessage(error.getMessage());
        return r;
    }

    protected static OperationResult success(Collection<Object> pks) {
        OperationResult r = new OperationResult();
        r.setSuccess(true);
        r.getSuccessPkIds().addAll(pks);
        return r;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        openChild(parameter);
    }

    /** Opens a child view with its own plug-ins; a cancelled open shows its cancel message here. */
    public FormView openChild(FormShowParameter parameter) {
        FormView child = FormRuntime.open(parameter, this);
        children.add(child);
        if (child.cancelMessage != null) {
            showMessage(child.cancelMessage);
        }
        return child;
    }

    /** The F7 of a basedata field: beforeF7Select to the field's listeners, then the lookup list of the referenced entity. */
    public FormView showF7(BasedataEdit edit) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(((BasedataProp) model.getProperty(edit.getKey())).getBaseEntityId());
        p.setLookUp(true);
        p.getOpenStyle().setShowType(ShowType.Modal);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, p);
        edit.fireBeforeF7Select(e);
        p.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        FormView child = openChild(p);
        child.f7Key = edit.getKey();
        return child;
    }

    @Override
    public void returnDataToParent(Object data) { returnData = data; }

    /** beforeClosed (a cancel keeps it open); then an F7 list sets its selection into the parent's field and the parent's closedCallBack gets the returned data. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        firePlugins(p -> p.beforeClosed(e));
        if (e.isCancel()) {
            return;
        }
        closed = true;
        FormRuntime.unregister(this);
        if (parent == null) {
            return;
        }
        if (f7Key != null && returnData instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) returnData).isEmpty()) {
            parent.getModel().setValue(f7Key, ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue());
        }
        CloseCallBack cb = param.getCloseCallBack();
        if (cb != null) {
            ((AbstractFormPlugin) cb.getPlugin()).closedCallBack(new ClosedCallBackEvent(parent, cb.getActionId(), returnData));
        }
    }

    /**
     * Only records the flag, which isVisible reads back; the host platform also shows or hides the
     * controls on the client page.
     */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    public boolean isVisible(String key) { return !Boolean.FALSE.equals(visible.get(key)); }

    /**
     * This and the next three methods only append the kind and message to a list read by
     * getNotifications; the host platform shows them to the user.
     */
    @Override
    public void showTipNotification(String msg) { notifications.add(new String[]{"tip", msg}); }

    @Override
    public void showErrorNotification(String msg) { notifications.add(new String[]{"error", msg}); }

    @Override
    public void showSuccessNotification(String msg) { notifications.add(new String[]{"success", msg}); }

    @Override
    public void showMessage(String msg) { notifications.add(new String[]{"message", msg}); }

    /** The messages shown of a kind ("tip", "error", "success", "message"), oldest first. */
    public List<String> getNotifications(String kind) {
        return notifications.stream().filter(n -> n[0].equals(kind)).map(n -> n[1]).collect(Collectors.toList());
    }

    /** All messages shown, oldest first. */
    public List<String> getNotifications() {
        return notifications.stream().map(n -> n[1]).collect(Collectors.toList());
    }

    /**
     * Only stored for getOperationResults; the host platform displays the result to the user.
     */
    @Override
    public void showOperationResult(OperationResult result) { operationResults.add(result); }

    public List<OperationResult> getOperationResults() { return operationResults; }

    /**
     * Only recorded for getUrls; the host platform has the client download the url.
     */
    @Override
    public void download(String url) { urls.add(url); }

    /**
     * Only recorded for getUrls; the host platform has the client open the url.
     */
    @Override
    public void openUrl(String url) { urls.add(url); }

    /** The urls downloaded or opened, oldest first. */
    public List<String> getUrls() { return urls; }

    /**
     * Empty in this stub; the host platform sends the view's pending changes to the client.
     */
    @Override
    public void updateView() {
    }

    /**
     * Empty in this stub; the host platform delivers the given view's pending actions to the
     * client.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /** The child views opened from this view, oldest first (cancelled opens included, closed). */
    public List<FormView> getChildren() { return children; }

    /** The last child opened for a form id (for a list: its form id or its entity id), or null. */
    public FormView getChild(String formId) {
        for (int i = children.size() - 1; i >= 0; i--) {
            FormView c = children.get(i);
            if (formId.equals(c.param.getFormId()) || formId.equals(c.getEntityId())) {
                return c;
            }
        }
        return null;
    }

    public Object getReturnData() { return returnData; }

    public boolean isClosed() { return closed; }

    /** The message of a cancelled open (preOpenForm), else null. */
    public String getCancelMessage() { return cancelMessage; }

    /** The plug-in instance of a class, or null. */
    public <T> T getPlugin(Class<T> cls) {
        return plugins.stream().filter(cls::isInstance).map(cls::cast).findFirst().orElse(null);
    }
}
