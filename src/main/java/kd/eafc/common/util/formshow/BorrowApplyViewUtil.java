package kd.eafc.common.util.formshow;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;

/**
 * Drives the category entry {@code eafc_entry_cb} of a borrow form (application or loan record):
 * which custom columns ({@code eafc_cus_*}) it shows under which caption, and filling its rows
 * from bills of the chosen category through the category's field mapping
 * ({@code fpy_aru_borrow_fieldrel}).
 */
public class BorrowApplyViewUtil {

    private static final String ENTRY = "eafc_entry_cb";
    private static final String CUS_PREFIX = "eafc_cus_";

    private final IDataModel model;
    private final IFormView view;

    public BorrowApplyViewUtil(IDataModel model, IFormView view) {
        this.model = model;
        this.view = view;
    }

    /**
     * Shows the custom columns that the mapping rows target ({@code fpy_tar_fieldnum}), captioned
     * {@code fpy_tar_colname}, and hides the other custom columns.
     */
    public void customFieldVisible(DynamicObjectCollection mappingRows) {
        List<String> shown = mappingRows.stream().map(row -> row.getString("fpy_tar_fieldnum")).collect(Collectors.toList());
        List<String> hidden = new ArrayList<>();
        EntryProp entry = (EntryProp) model.getDataEntity().getDynamicObjectType().getProperty(ENTRY);
        for (IDataEntityProperty prop : entry.getDynamicCollectionItemPropertyType().getProperties()) {
            if (prop.getName().startsWith(CUS_PREFIX) && !shown.contains(prop.getName())) {
                hidden.add(prop.getName());
            }
        }
        view.setVisible(false, hidden.toArray(new String[0]));
        view.setVisible(true, shown.toArray(new String[0]));
        EntryGrid grid = view.getControl(ENTRY);
        for (DynamicObject row : mappingRows) {
            grid.setColumnProperty(row.getString("fpy_tar_fieldnum"), "header", row.getString("fpy_tar_colname"));
        }
    }

    /**
     * Adds a row to {@code eafc_entry_cb} for each bill (pk as Long or numeric text) of the form's
     * category ({@code eafc_borrow_way_type}): the mapped fields, the bill id as text in
     * {@code eafc_relation_fid_cb}, its file code, physical status and shelf location. As the
     * other add actions do, it marks the application physical ({@code item_eafc_borrow_type} "2")
     * when a bill is not electronic-only and records this selection's ids in
     * {@code eafc_relation_fid_lists}.
     */
    public void fullCusEntryDataById(List<Object> pkList) {
        DynamicObject category = (DynamicObject) model.getValue("eafc_borrow_way_type");
        BusinessTypeDto type = category == null ? null : BusinessTypeConfig.getBusinessObjCacheByBusNum(category.getString("number"));
        if (type == null || pkList == null || pkList.isEmpty()) {
            return;
        }
        Object[] pks = pkList.stream().map(pk -> Long.valueOf(pk.toString())).toArray();
        DynamicObject[] bills = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(type.getFormId()));
        if (bills.length == 0) {
            return;
        }
        DynamicObject[] mappings = BusinessDataServiceHelper.load("fpy_aru_borrow_fieldrel", "id,entryentity.fpy_src_fieldnum,entryentity.fpy_tar_fieldnum",
                new QFilter[]{new QFilter("fpy_business_type.id", "=", category.getLong("id"))});
        List<DynamicObject> mappingRows = mappings.length == 0 ? new ArrayList<>() : mappings[0].getDynamicObjectCollection("entryentity");
        int[] index = model.batchCreateNewEntryRow(ENTRY, bills.length);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < bills.length; i++) {
            DynamicObject bill = bills[i];
            for (DynamicObject mapping : mappingRows) {
                Object value = value(bill, mapping.getString("fpy_src_fieldnum"));
                model.setValue(mapping.getString("fpy_tar_fieldnum"),
                        value instanceof DynamicObject ? ((DynamicObject) value).getString("name") : value, index[i]);
            }
            String status = (String) value(bill, "eafc_entity_status");
            DynamicObject location = (DynamicObject) value(bill, "eafc_shelf_location_obj");
            model.setValue("eafc_relation_fid_cb", bill.getString("id"), index[i]);
            model.setValue("eafc_file_code_cb", value(bill, "eafc_file_code"), index[i]);
            model.setValue("eafc_entity_status_cb", status, index[i]);
            model.setValue("eafc_location_cb", location == null ? null : location.getString("name"), index[i]);
            if (!"1".equals(status)) {
                model.setValue("item_eafc_borrow_type", "2");
            }
            ids.add(bill.getString("id"));
        }
        model.setValue("eafc_relation_fid_lists", String.join(",", ids));
    }

    /**
     * The bill's value of the field, null when the bill has no such field; a localised text gives
     * its text.
     */
    private static Object value(DynamicObject bill, String field) {
        if (field == null || bill.getDynamicObjectType().getProperties().get(field) == null) {
            return null;
        }
        Object value = bill.get(field);
        return value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value;
    }
}
