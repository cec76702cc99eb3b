// Stand-in for the host platform's list view: an entity's stored rows under the list plug-ins of its metadata, with settable selected rows.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Plug-ins: the "listPlugins" of the entity's metadata. Rows: the stored objects of the entity matching the
 * ListFilterParameter (filter and F7 filters), bound on open, on "refresh", on updateView and after a list operation
 * that changes data. An operation runs on the selected pks; a metadata operation goes through OperationServiceHelper,
 * any other key succeeds with the selected pks.
 */
public class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private boolean filterInit;

    public ListView(FormShowParameter param, FormView parent) {
        super(param, parent);
    }

    @Override
    protected String metaId() { return ((ListShowParameter) param).getBillFormId(); }

    @Override
    protected String pluginsKey() { return "listPlugins"; }

    @Override
    protected DynamicObject createData() { return null; }

    @Override
    protected void buildControls() {
        addControl("billlistap", new BillList());
    }

    @Override
    protected void bindData() {
        if (!filterInit) {
            filterInit = true;
            FilterContainerInitArgs args = new FilterContainerInitArgs();
            firePlugins(p -> {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).filterContainerInit(args);
                }
            });
        }
        ListFilterParameter f = ((ListShowParameter) param).getListFilterParameter();
        List<QFilter> filters = new ArrayList<>(f.getQFilters());
        if (f.getFilter() != null) {
            filters.add(f.getFilter());
        }
        rows = new DynamicObjectCollection();
        if (EntityMetadataCache.isStored(metaId())) {
            rows.addAll(BusinessDataServiceHelper.find(metaId(), filters.toArray(new QFilter[0])));
        }
        ((BillList) getControl("billlistap")).fireAfterBindData();
    }

    /** The rows the list shows. */
    public DynamicObjectCollection getRows() { return rows; }

    @Override
    public ListSelectedRowCollection getSelectedRows() { return selectedRows; }

    /** The user selects rows by pk. */
    public void setSelectedRows(Object... pks) {
        selectedRows.clear();
        Arrays.stream(pks).forEach(pk -> selectedRows.add(new ListSelectedRow(pk)));
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selectedRows);
        return copy;
    }

    @Override
    protected OperationResult operate(String key) {
        Object[] pks = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
        if ("refresh".equals(key)) {
            bindData();
        } else if (operation(key) != null) {
            OperationResult r = OperationServiceHelper.executeOperate(key, metaId(), pks, OperateOption.create());
            if (isDataAction(operation(key))) {
                bindData();
            }
            return r;
        }
        return success(Arrays.asList(pks));
    }

    @Override
    public void updateView() {
        bindData();
    }
}
