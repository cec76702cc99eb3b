/*
 * Exercises the field-relation bill, which maps fields of a third-level category to eafc_cus_*
 * columns. Clicking the source-name field of the selected entry row opens a field chooser.
 * Clicking the target-name field opens a list of custom columns. Each chooser returns its pick
 * through returnDataToParent, and the echoed CUS_CURRENT_ROW decides which row receives the
 * values. setUp resets the data store, cache and form runtime, sets user "1" and opens a new bill.
 */
package kd.eafc.aruse.formplugin.borrow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormRuntime;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The field-relation bill fpy_aru_borrow_fieldrel: mapping a category field to an eafc_cus_* column of the application. */
class BorrowFieldRelationFormPluginTest {
    /**
     * Fresh for each test, since setUp opens a new bill every time.
     */
    FormView view;
    IDataModel model;

    @BeforeEach
    void setUp() {
        DataStore.reset();
        CacheFactory.reset();
        FormRuntime.reset();
        RequestContext ctx = new RequestContext();
        ctx.setUserId("1");
        RequestContext.set(ctx);
        view = FormRuntime.open("fpy_aru_borrow_fieldrel");
        model = view.getModel();
    }

    void click(String field) {
        ((Control) view.getControl(field)).click();
    }

    @Test
    void picksSourceAndTargetFieldsForTheSelectedRow() {
        // With no business type chosen, neither chooser opens; only a tip is shown.
        click("fpy_src_fieldname");
        assertEquals(List.of("配置前先选择三级门类!"), view.getNotifications("tip"));
        assertTrue(view.getChildren().isEmpty());

        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("eafc_business_type");
        type.set("number", "HT");
        // The type's eafc_billid is what the source chooser later receives as CUS_TYPE_1.
        type.set("eafc_billid", "eafc_base_bill");
        SaveServiceHelper.save(new DynamicObject[]{type});
        model.setValue("fpy_business_type", type);
        model.batchCreateNewEntryRow("entryentity", 2);
        click("fpy_tar_fieldname");  // no source field chosen yet
        // Index 1 because the earlier tip is still in the view's notification list.
        assertEquals("请先选择源字段!", view.getNotifications("tip").get(1));
        assertTrue(view.getChildren().isEmpty());
        // Row 0 already maps eafc_cus_text1, so the target chooser for row 1 leaves it out and
        // offers eafc_cus_text2 to eafc_cus_text4. Row 1 is selected so both choosers act on it.
        model.setValue("fpy_tar_fieldnum", "eafc_cus_text1", 0);
        ((EntryGrid) view.getControl("entryentity")).setSelectRows(1);

        click("fpy_src_fieldname");
        FormView src = view.getChild("eafc_coderule_attr");
        FormShowParameter p = src.getFormShowParameter();
        assertEquals("BORROW_FIELD_SRC_REL_FORM", p.getCustomParam("CUS_TYPE"));
        assertEquals("eafc_base_bill", p.getCustomParam("CUS_TYPE_1"));
        assertEquals("Archive file", p.getCaption());
        // Echoing CUS_CURRENT_ROW back routes the result to row 1. displayText fills both the
        // source name and the target column name, and valueatribute fills the source field number.
        src.returnDataToParent(Map.of("CUS_CURRENT_ROW", p.getCustomParam("CUS_CURRENT_ROW"), "valueatribute", "eafc_file_sign",
                "valueatributeshow", "Title", "displayText", "Title(eafc_file_sign)"));
        src.close();
        assertEquals("Title(eafc_file_sign)", model.getValue("fpy_src_fieldname", 1));
        assertEquals("eafc_file_sign", model.getValue("fpy_src_fieldnum", 1));
        assertEquals("Title(eafc_file_sign)", model.getValue("fpy_tar_colname", 1));

        click("fpy_tar_fieldname");
        FormView tar = view.getChild("fpy_base_codelist_dyui");
        p = tar.getFormShowParameter();
        assertEquals("BORROW_FIELD_TAR_REL_FORM", p.getCustomParam("CUS_TYPE"));
        JSONArray offered = p.getCustomParam("CUS_TYPE_1");
        assertEquals(List.of("eafc_cus_text2", "eafc_cus_text3", "eafc_cus_text4"),
                offered.stream().map(o -> ((JSONObject) o).getString("number")).collect(Collectors.toList()));
        assertEquals("Custom text 2", offered.getJSONObject(0).getString("displayName"));
        // The row arrives as the string "1", and the name and number fill the target fields of
        // that row.
        tar.returnDataToParent(Map.of("CUS_CURRENT_ROW", "1", "name", "Custom text 2", "number", "eafc_cus_text2"));
        tar.close();
        assertEquals("Custom text 2", model.getValue("fpy_tar_fieldname", 1));
        assertEquals("eafc_cus_text2", model.getValue("fpy_tar_fieldnum", 1));
        // Row 0 is untouched, so its source number is still empty.
        assertEquals("", model.getValue("fpy_src_fieldnum", 0));
    }
}
