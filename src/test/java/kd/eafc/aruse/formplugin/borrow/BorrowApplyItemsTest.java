/*
 * Drives the borrow application form through each way of adding archive items, and through the
 * links of a stored, approved application. KINDS gives, per kind, eight space-separated values
 * that the tests read by index. Each test stores source records, opens the form, and lets pick()
 * return pks from the picker the plugin opened. It then reads the filled entries, or the
 * parameters of the child forms the plugin opened. setUp clears the store, caches and open forms
 * before each test and logs in a fresh user.
 */
package kd.eafc.aruse.formplugin.borrow;

import static kd.eafc.aruse.TestStore.save;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormRuntime;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Archive items on the borrow application (BorrowApplyFormPlugin): adding each kind, the category entry, opening rows. */
class BorrowApplyItemsTest {
    static final String FORM = "eafc_aruse_borrow_apply";
    /** op, picker, source entity, entry, relation field, location field, source field, entry field. */
    static final String[] KINDS = {
        "addfile eafc_file_search_appraise eafc_base_bill eafc_entryentity eafc_relation_fid1 eafc_location_file eafc_archivenum eafc_archivenum1",
        "addvolume eafc_volume_layout eafc_volume eafc_eafc_entryentity eafc_relation_fid2 eafc_location_volume eafc_volume_name eafc_file_sign2",
        "addvoucher eafc_voucher_retrieval eafc_voucher eafc_entry_pz eafc_relation_fid_pz eafc_location_voucher eafc_vouchernum eafc_vouchernum_pz",
        "addbill eafc_fr_bill_report eafc_bill eafc_entry_dj eafc_relation_fid_dj eafc_location_bill eafc_billno eafc_billno_dj",
        "addinvoice eafc_fr_invoice_report eafc_invoice eafc_entry_fp eafc_relation_fid_fp eafc_location_invoice invoice_no invoice_no",
        "addbank eafc_bank_search eafc_bank_receipt eafc_entry_yhhd eafc_relation_fid_yhhd eafc_location_bank eafc_tradeid eafc_tradeid_yhhd",
        "addledger eafc_fr_ledger_report eafc_ledger eafc_entry_zz eafc_relation_fid_zz eafc_location_ledger eafc_archivenum eafc_archivenum_zz",
        "addsubledger eafc_fr_subledger_report eafc_subledger eafc_entry_mxz eafc_relation_fid_mxz eafc_location_subledger eafc_subjname eafc_subjname_mxz",
        "addcash eafc_fr_cash_report eafc_journal_cash eafc_entry_xjrj eafc_relation_fid_xjrj eafc_location_cash eafc_archivenum eafc_archivenum_xjrj",
        "addbankdeposit eafc_fr_bankdeposit eafc_journal_deposit eafc_entry_yhck eafc_relation_fid_yhck eafc_location_bankdeposit eafc_archivenum eafc_archivenum_yhck",
        "addassetscard eafc_fr_assetscard_report eafc_assetscard eafc_entry_gdzc eafc_relation_fid_gdzc eafc_location_assetscard eafc_assetscard_code eafc_assetscard_code_gdzc",
        "addyear eafc_fr_year_report eafc_report_year eafc_entry_nb eafc_relation_fid_nb eafc_location_year eafc_type eafc_type_nb",
        "addhalfyear eafc_fr_half_year_report eafc_report_half_year eafc_entry_bnb eafc_relation_fid_bnb eafc_location_halfyear eafc_half_year eafc_half_year_bnb",
        "addquarter eafc_fr_quarter_report eafc_report_quarter eafc_entry_jb eafc_relation_fid_jb eafc_location_quarter eafc_quarter eafc_quarter_jb",
        "addmonth eafc_fr_month_report eafc_report_month eafc_entry_yb eafc_relation_fid_yb eafc_location_month eafc_type eafc_type_yb",
        "addstatement eafc_fr_bank_statement eafc_bank_statement eafc_entry_dzd eafc_relation_fid_dzd eafc_location_stateme eafc_bank_account eafc_bank_account_dzd",
        "addtax eafc_tax_declaration_repo eafc_tax_declaration_src eafc_entry_sw eafc_relation_fid_sw eafc_location_tax eafc_tax_name eafc_tax_name_sw",
        "addreconciliation eafc_bank_reconciliation eafc_bank_reconciliatio eafc_entry_ye eafc_relation_fid_ye eafc_location_reco eafc_bank_account_name eafc_bank_account_name_ye"};
    /**
     * The archive org set on the form, the logged-in user, and a shelf that every stored item
     * points at, either directly or through a base bill.
     */
    DynamicObject org;
    DynamicObject user;
    DynamicObject shelf;

    @BeforeEach
    void setUp() {
        DataStore.reset();
        CacheFactory.reset();
        FormRuntime.reset();
        org = save("bos_org", "name", "Archive centre");
        user = save("bos_user", "name", "Li Lei", "phone", "138");
        shelf = save("eafc_shelf_location", "name", "Shelf A-3");
        login(String.valueOf(user.getPkValue()));
    }

    /**
     * Replaces the whole request context, so changing the user id partway through a test changes
     * who the plugin treats as the current user.
     */
    static void login(String userId) {
        RequestContext ctx = new RequestContext();
        ctx.setUserId(userId);
        ctx.setClientFullContextPath("http://host/ierp/");
        RequestContext.set(ctx);
    }

    /** The picker of view for formId returns these pks and closes. */
    static FormView pick(FormView view, String formId, Object... pks) {
        // The picker must already be open as a child of the view. Returning data before closing is
        // the order in which the parent receives the selection.
        FormView picker = view.getChild(formId);
        picker.returnDataToParent(pks);
        picker.close();
        return picker;
    }

    @Test
    void eachKindOpensItsPickerAndFillsItsEntryFromTheStoredRecord() {
        FormView view = FormRuntime.open(FORM);
        IDataModel model = view.getModel();
        model.setValue("eafc_arcorg", org);
        for (String kind : KINDS) {
            String[] k = kind.split(" ");
            // Files and volumes carry their own shelf. The other kinds get physical status 2 and
            // find their shelf through a base bill stored under the same id.
            boolean ownLocation = "addfile".equals(k[0]) || "addvolume".equals(k[0]);
            // The source field holds V- plus the op name. For invoices the last pair sets serial
            // SN-1, because invoice rows are related by serial and not by pk. For the other kinds
            // that pair only repeats the source field.
            DynamicObject src = save(k[2], k[6], "V-" + k[0], ownLocation ? "eafc_shelf_location_obj" : "eafc_entity_status",
                    ownLocation ? shelf : "2", "addinvoice".equals(k[0]) ? "serial_no" : k[6], "addinvoice".equals(k[0]) ? "SN-1" : "V-" + k[0]);
            String id = String.valueOf(src.getPkValue());
            if (!ownLocation) {
                save("eafc_base_bill", "id", src.getPkValue(), "eafc_shelf_location_obj", shelf);
            }
            // Reset before each kind, so the checks at the end of the loop see only this kind's
            // effect on the borrow type and the id list.
            model.setValue("item_eafc_borrow_type", "1");
            model.setValue("eafc_relation_fid_lists", "");

            view.invokeOperation(k[0]);
            FormShowParameter p = view.getChild(k[1]).getFormShowParameter();
            // Every picker gets the parent page id, the archive org as focus org, and this form as
            // the entity whose rights are checked.
            assertEquals(view.getPageId(), p.getCustomParam("parentViewId"), k[0]);
            assertEquals(org.getPkValue(), p.getCustomParam("NEW_FORM_FOCUS_ORG"), k[0]);
            assertEquals(FORM, p.getCustomParam("HAS_RIGHT_PERM_ENTITY"), k[0]);
            String relation = "addinvoice".equals(k[0]) ? "SN-1" : id;
            pick(view, k[1], relation);

            // The entry holds the source field's value, the relation (serial or pk text) and the
            // shelf name.
            assertEquals(1, model.getEntryRowCount(k[3]), k[0]);
            assertEquals("V-" + k[0], model.getValue(k[7], 0), k[0]);
            assertEquals(relation, model.getValue(k[4], 0), k[0]);
            assertEquals("Shelf A-3", model.getValue(k[5], 0), k[0]);
            // The other kinds have status 2, which marks the application physical and records the
            // source id in the list. Files and volumes leave both as they were reset.
            assertEquals(ownLocation ? "1" : "2", model.getValue("item_eafc_borrow_type"), k[0]);
            assertEquals(ownLocation ? "" : id, model.getValue("eafc_relation_fid_lists"), k[0]);
        }
    }

    @Test
    void categoryWithMappingShowsItsColumnsAndFillsTheCategoryEntry() {
        // QT has no field mapping, so choosing it is refused with the tip and the category is
        // cleared.
        DynamicObject bare = save("eafc_business_type", "number", "QT", "name", "Other");
        // HT names eafc_base_bill and eafc_fr_bill_report, and the category's add button opens
        // that report as the picker. Its one mapping row copies eafc_file_sign into custom column
        // eafc_cus_text2, captioned Contract title.
        DynamicObject type = save("eafc_business_type", "number", "HT", "name", "Contracts",
                "eafc_billid", "eafc_base_bill", "eafc_layout_report", "eafc_fr_bill_report");
        DynamicObject rel = BusinessDataServiceHelper.newDynamicObject("fpy_aru_borrow_fieldrel");
        rel.set("fpy_business_type", type);
        DynamicObject row = rel.getDynamicObjectCollection("entryentity").addNew();
        row.set("fpy_src_fieldnum", "eafc_file_sign");
        row.set("fpy_tar_fieldnum", "eafc_cus_text2");
        row.set("fpy_tar_colname", "Contract title");
        SaveServiceHelper.save(new DynamicObject[]{rel});
        DynamicObject bill = save("eafc_base_bill", "eafc_file_sign", "Lease 2024", "eafc_file_code", "F-77",
                "eafc_entity_status", "2", "eafc_shelf_location_obj", shelf);

        FormView view = FormRuntime.open(FORM);
        IDataModel model = view.getModel();
        model.setValue("eafc_arcorg", org);
        model.setValue("eafc_borrow_way", "3");
        // Under way 3 the category panel stays hidden until a category with a mapping is chosen.
        assertFalse(view.isVisible("eafc_flexpanelap_cb"));
        model.setValue("eafc_borrow_way_type", bare);
        assertEquals(List.of("当前分类没配置映射表 ,请配置"), view.getNotifications("tip"));
        assertNull(model.getValue("eafc_borrow_way_type"));

        model.setValue("eafc_borrow_way_type", type);
        assertTrue(view.isVisible("eafc_flexpanelap_cb"));
        // Only the mapped custom column is shown, and its header is the caption from the mapping
        // row.
        assertTrue(view.isVisible("eafc_cus_text2"));
        assertFalse(view.isVisible("eafc_cus_text1"));
        assertEquals("Contract title", ((EntryGrid) view.getControl("eafc_entry_cb")).getColumnProperty("eafc_cus_text2", "header"));

        ((Toolbar) view.getControl("eafc_advcontoolbarap_cb")).itemClick("eafc_add_cb");
        assertEquals(org.getPkValue(), view.getChild("eafc_fr_bill_report").getFormShowParameter().getCustomParam("NEW_FORM_FOCUS_ORG"));
        // The pk comes back as text. The new row takes the mapped value, the bill id, the file
        // code and the shelf name. The bill's status 2 then marks the application physical.
        pick(view, "eafc_fr_bill_report", String.valueOf(bill.getPkValue()));
        assertEquals(1, model.getEntryRowCount("eafc_entry_cb"));
        assertEquals("Lease 2024", model.getValue("eafc_cus_text2", 0));
        assertEquals(String.valueOf(bill.getPkValue()), model.getValue("eafc_relation_fid_cb", 0));
        assertEquals("F-77", model.getValue("eafc_file_code_cb", 0));
        assertEquals("Shelf A-3", model.getValue("eafc_location_cb", 0));
        assertEquals("2", model.getValue("item_eafc_borrow_type"));
    }

    /** A stored application in status "3" (approved) with one row per hyperlinked kind. */
    DynamicObject approved(String way, DynamicObject category) {
        DynamicObject apply = BusinessDataServiceHelper.newDynamicObject(FORM);
        apply.set("billstatus", "3");
        apply.set("eafc_borrow_no", "JYD_202401010001");
        apply.set("eafc_borrow_way", way);
        apply.set("eafc_borrow_way_type", category);
        apply.set("eafc_allow_download", "1");
        apply.set("creator", user);
        apply.set("eafc_borrow_user", "Li Lei");
        apply.set("eafc_borrow_reason", "audit");
        return apply;
    }

    /**
     * Adds a row to an entry of the unsaved application and sets field/value pairs on it; the row
     * is stored when the application is saved.
     */
    static DynamicObject row(DynamicObject apply, String entry, Object... kv) {
        DynamicObject r = apply.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < kv.length; i += 2) {
            r.set((String) kv[i], kv[i + 1]);
        }
        return r;
    }

    /**
     * A base bill with one file row holding the url, saved so its pk can go into a relation field.
     */
    static DynamicObject fileOf(String url) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("eafc_base_bill");
        bill.getDynamicObjectCollection("eafc_entryfile").addNew().set("eafc_fileurl", url);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    @Test
    void approvedRowsOpenTheArchiveBehindThem() {
        DynamicObject typeA = save("eafc_business_type", "number", "KJPZ");
        DynamicObject typeB = save("eafc_business_type", "number", "HT");
        DynamicObject fp = save("eafc_business_type", "number", "FP");
        save("eafc_global_params", "eafc_configkey", "unified_access_switch", "eafc_configvalue", "1");
        // Way 1 with category FP. File rows 101 and 103 share KJPZ while 102 is HT, which decides
        // what batch view accepts below.
        DynamicObject apply = approved("1", fp);
        row(apply, "eafc_entryentity", "eafc_relation_fid1", "101", "eafc_business1", typeA);
        row(apply, "eafc_entryentity", "eafc_relation_fid1", "102", "eafc_business1", typeB);
        row(apply, "eafc_entryentity", "eafc_relation_fid1", "103", "eafc_business1", typeA);
        row(apply, "eafc_entry_pz", "eafc_relation_fid_pz", "201");
        DynamicObject billFile = fileOf("/arch/bill.pdf");
        // The bill row names uniqueid U-1. The link resolves it to an eafc_bill whose id is the
        // base bill holding the file, and from there to the file url.
        save("eafc_bill", "id", billFile.getPkValue(), "eafc_uniqueid", "U-1");
        row(apply, "eafc_entry_dj", "eafc_relation_uuid_dj", "U-1");
        // Invoice rows find their file by serial number, through the invoice's download_url.
        save("eafc_invoice", "serial_no", "SN-9", "download_url", "/arch/inv9.pdf");
        row(apply, "eafc_entry_fp", "invocie_serial_no", "SN-9");
        DynamicObject receipt = save("eafc_bank_receipt", "eafc_tradeid", "T-1");
        // Bank receipt rows keep the receipt pk as text.
        row(apply, "eafc_entry_yhhd", "eafc_uuid_yhhd", String.valueOf(receipt.getPkValue()));
        // Each entry here links straight to a base bill. A triple names the entry, the linked
        // column and the relation field that holds the base bill pk.
        String[][] fileLinks = {{"eafc_entry_xjrj", "eafc_archivenum_xjrj", "eafc_relation_fid_xjrj"},
            {"eafc_entry_yhck", "eafc_archivenum_yhck", "eafc_relation_fid_yhck"},
            {"eafc_entry_gdzc", "eafc_assetscard_code_gdzc", "eafc_relation_fid_gdzc"},
            {"eafc_entry_nb", "eafc_type_nb", "eafc_relation_fid_nb"}, {"eafc_entry_bnb", "eafc_type_bnb", "eafc_relation_fid_bnb"},
            {"eafc_entry_jb", "eafc_type_jb", "eafc_relation_fid_jb"}, {"eafc_entry_yb", "eafc_type_yb", "eafc_relation_fid_yb"}};
        for (String[] link : fileLinks) {
            row(apply, link[0], link[2], fileOf("/arch/" + link[0] + ".pdf").getPkValue());
        }
        row(apply, "eafc_entry_cb", "eafc_relation_fid_cb", "301");
        SaveServiceHelper.save(new DynamicObject[]{apply});

        FormView view = FormRuntime.openBill(FORM, apply.getPkValue());
        ((EntryGrid) view.getControl("eafc_entryentity")).hyperLinkClick("eafc_file_code1", 1);
        FormShowParameter p = view.getChild("eafc_voucher_details").getFormShowParameter();
        assertEquals(List.of("102"), p.getCustomParam("voucherId"));
        assertEquals("true", p.getCustomParam("HAS_BATCH_VIEW_DOWNLOAD"));
        assertEquals(user.getPkValue(), p.getCustomParam("PARAM_WATERMASK_USER"));
        assertEquals("Li Lei audit", p.getCustomParam("PARAM_WATERMASK_REMARK"));
        login("-1");  // the administrator sees no watermark
        ((EntryGrid) view.getControl("eafc_entryentity")).hyperLinkClick("eafc_file_code1", 1);
        assertNull(view.getChild("eafc_voucher_details").getFormShowParameter().getCustomParam("PARAM_WATERMASK_USER"));
        // The user is logged in again so the later links carry a watermark.
        login(String.valueOf(user.getPkValue()));

        ((EntryGrid) view.getControl("eafc_entry_pz")).hyperLinkClick("eafc_vouchernum_pz", 0);
        assertEquals(List.of("201"), view.getChild("eafc_voucher_view").getFormShowParameter().getCustomParam("voucherId"));
        ((EntryGrid) view.getControl("eafc_entry_cb")).hyperLinkClick("eafc_file_code_cb", 0);
        p = view.getChild("eafc_voucher_details").getFormShowParameter();
        assertEquals(List.of("301"), p.getCustomParam("voucherId"));
        assertEquals("3", p.getCustomParam("sourceType"));
        assertEquals(user.getPkValue(), p.getCustomParam("PARAM_WATERMASK_USER"));
        ((EntryGrid) view.getControl("eafc_entry_yhhd")).hyperLinkClick("eafc_tradeid_yhhd", 0);
        assertEquals("T-1", view.getChild("eafc_bank_receipt").getModel().getValue("eafc_tradeid"));

        ((EntryGrid) view.getControl("eafc_entry_dj")).hyperLinkClick("eafc_billno_dj", 0);
        // The path is URL-encoded, so each slash becomes %2F. last() reads the url opened most
        // recently.
        assertEquals("attachment/preview.do?path=%2Farch%2Fbill.pdf", last(view.getUrls()));
        ((EntryGrid) view.getControl("eafc_entry_fp")).hyperLinkClick("invocie_serial_no", 0);
        assertEquals("attachment/preview.do?path=%2Farch%2Finv9.pdf", last(view.getUrls()));
        for (String[] link : fileLinks) {
            ((EntryGrid) view.getControl(link[0])).hyperLinkClick(link[1], 0);
            assertEquals("attachment/preview.do?path=%2Farch%2F" + link[0] + ".pdf", last(view.getUrls()), link[1]);
        }

        EntryGrid files = view.getControl("eafc_entryentity");
        Toolbar bar = view.getControl("eafc_advcontoolbarap");
        // Rows 0 and 1 have different categories, so batch view is refused with a tip. Rows 0 and
        // 2 share KJPZ and open together, this time with the ids as Long.
        files.setSelectRows(0, 1);
        bar.itemClick("eafc_batch_view_file");
        assertEquals(List.of("请选择同一个分类的文件进行调阅!"), view.getNotifications("tip"));
        files.setSelectRows(0, 2);
        bar.itemClick("eafc_batch_view_file");
        assertEquals(List.of(101L, 103L), view.getChild("eafc_voucher_details").getFormShowParameter().getCustomParam("voucherId"));
        ((EntryGrid) view.getControl("eafc_entry_cb")).setSelectRows(0);
        ((Toolbar) view.getControl("eafc_advcontoolbarap_cb")).itemClick("eafc_batch_view_cb");
        assertEquals(List.of(301L), view.getChild("eafc_voucher_details").getFormShowParameter().getCustomParam("voucherId"));

        // After the bill is set back to status 2, a link click opens no child form, so the count
        // does not change.
        int opened = view.getChildren().size();
        view.getModel().setValue("billstatus", "2");
        ((EntryGrid) view.getControl("eafc_entry_pz")).hyperLinkClick("eafc_vouchernum_pz", 0);
        assertEquals(opened, view.getChildren().size());
    }

    /**
     * Most recently added element; the list must not be empty.
     */
    static String last(List<String> list) {
        return list.get(list.size() - 1);
    }

    @Test
    void volumeRowsShowTheirFileTreeInTheChildPanel() {
        DynamicObject v1 = save("eafc_volume", "eafc_volume_name", "Vol 1");
        DynamicObject v2 = save("eafc_volume", "eafc_volume_name", "Vol 2");
        DynamicObject apply = approved("2", null);
        row(apply, "eafc_eafc_entryentity", "eafc_relation_fid2", v1.getPkValue());
        row(apply, "eafc_eafc_entryentity", "eafc_relation_fid2", v2.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{apply});

        // Opening the approved bill shows the first volume's file tree in the child panel, with
        // the application number as batch number and the watermark user.
        FormView view = FormRuntime.openBill(FORM, apply.getPkValue());
        FormShowParameter p = view.getChild("eafc_voucher_tree_dyform").getFormShowParameter();
        assertEquals(v1.getPkValue(), p.getCustomParam("CUS_ID"));
        assertEquals("CUS_TYPE_TREE_VOLUME_HISTORY_VIEW", p.getCustomParam("CUS_TYPE"));
        assertEquals("JYD_202401010001", p.getCustomParam("CUS_BATCH_NUM"));
        assertEquals("eafc_advconchildpanelap1", p.getOpenStyle().getTargetKey());
        assertEquals(user.getPkValue(), p.getCustomParam("PARAM_WATERMASK_USER"));

        EntryGrid volumes = view.getControl("eafc_eafc_entryentity");
        // Clicking a row opens the tree for that volume. Going back to row 0 adds no further child
        // form.
        volumes.rowClick(1);
        assertEquals(v2.getPkValue(), view.getChild("eafc_voucher_tree_dyform").getFormShowParameter().getCustomParam("CUS_ID"));
        volumes.rowClick(0);
        assertEquals(2, view.getChildren().size());

        // A new, unsaved application also shows the tree for picked volumes, with the watermark
        // user, once a volume row is clicked.
        FormView draft = FormRuntime.open(FORM);
        draft.getModel().setValue("eafc_borrow_way", "2");
        draft.invokeOperation("addvolume");
        pick(draft, "eafc_volume_layout", String.valueOf(v1.getPkValue()), String.valueOf(v2.getPkValue()));
        ((EntryGrid) draft.getControl("eafc_eafc_entryentity")).rowClick(1);
        p = draft.getChild("eafc_voucher_tree_dyform").getFormShowParameter();
        assertEquals(v2.getPkValue(), p.getCustomParam("CUS_ID"));
        assertEquals(user.getPkValue(), p.getCustomParam("PARAM_WATERMASK_USER"));
    }
}
