/*
 * Opens loan records (fpy_borrow_manage) as a user would and checks the entry rows the form shows.
 * The rows come from the application with the same borrow number, and the grid depends on the
 * borrow way. Way "1" uses the file grid eafc_entryentity, way "2" the volume grid
 * eafc_eafc_entryentity, and way "3" the category grid eafc_entry_cb. Each row shows the shelf
 * name, the box number and a returned flag taken from the linked archive record. In every case
 * shown, fpy_storage_status 1 shows "否" and 2 shows "是". setUp saves a user before setting it as
 * the request user, so loans, the watermark and the context all share its pk.
 */
package kd.eafc.aruse.formplugin.borrow;

import static kd.eafc.aruse.TestStore.save;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormRuntime;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.util.DateUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A loan record (fpy_borrow_manage) opened through BorrowManageFormPlugin, as a user does. */
class BorrowManageFormPluginTest {
    static final String FORM = "fpy_borrow_manage";
    static final String APPLY = "eafc_aruse_borrow_apply";
    /**
     * Built in setUp: user is the request user and the creator of every loan, shelf is linked from
     * some archive records, and category is the business type for way "3".
     */
    DynamicObject user;
    DynamicObject shelf;
    DynamicObject category;

    @BeforeEach
    void setUp() {
        DataStore.reset();
        CacheFactory.reset();
        FormRuntime.reset();
        user = save("bos_user", "name", "Li Lei");
        RequestContext ctx = new RequestContext();
        ctx.setUserId(String.valueOf(user.getPkValue()));
        RequestContext.set(ctx);
        shelf = save("eafc_shelf_location", "number", "A-1", "name", "Shelf A-1");
        category = save("eafc_business_type", "number", "PZ", "name", "Vouchers");
    }

    /** An approved application of a borrow way (with a category for way 3, the only way that needs one). */
    DynamicObject apply(String no, String way, String entry, Object[]... rows) {
        DynamicObject a = BusinessDataServiceHelper.newDynamicObject(APPLY);
        a.set("eafc_borrow_no", no);
        a.set("eafc_borrow_way", way);
        a.set("eafc_borrow_way_type", "3".equals(way) ? category : null);
        // Each row array alternates field name and value, so it must have even length; the entry
        // name differs by borrow way.
        for (Object[] kv : rows) {
            DynamicObject row = a.getDynamicObjectCollection(entry).addNew();
            for (int i = 0; i < kv.length; i += 2) {
                row.set((String) kv[i], kv[i + 1]);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{a});
        return a;
    }

    /**
     * Every loan starts at status "3", created by the test user and typed "PZ". The extra
     * name/value pairs are applied after the first save, then the loan is saved again.
     */
    DynamicObject loan(String no, String way, Object... kv) {
        DynamicObject m = save(FORM, "eafc_borrow_no", no, "eafc_borrow_way", way, "billstatus", "3", "creator", user,
                "eafc_borrow_way_type", "PZ");
        for (int i = 0; i < kv.length; i += 2) {
            m.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{m});
        return m;
    }

    @Test
    void fileRowsAreCopiedWithShelfBoxAndReturnedFlag() {
        DynamicObject out = save("eafc_base_bill", "eafc_shelf_location_obj", shelf, "eafc_box_no", "B-7", "fpy_storage_status", 1);
        DynamicObject back = save("eafc_base_bill", "eafc_box_no", "B-8", "fpy_storage_status", 2);
        apply("JY-1", "1", "eafc_entryentity", new Object[]{"eafc_file_code1", "F-1", "eafc_relation_fid1", out.getPkValue()},
                new Object[]{"eafc_file_code1", "F-2", "eafc_relation_fid1", back.getPkValue()});
        // A return date five days ahead shows as 5 in fpy_return_days.
        DynamicObject loan = loan("JY-1", "1", "eafc_return_date", DateUtils.addDays(new Date(), 5));
        DynamicObject kept = loan.getDynamicObjectCollection("eafc_entryentity").addNew();  // saved with its rows: shown once
        kept.set("eafc_file_code1", "F-1");
        kept.set("eafc_relation_fid1", out.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{loan});
        FormView view = FormRuntime.openBill(FORM, loan.getPkValue());
        IDataModel m = view.getModel();
        assertEquals(5L, ((Number) m.getValue("fpy_return_days")).longValue());
        // Only two rows appear even though F-1 also sits on the loan itself, so the saved row is
        // not shown a second time.
        assertEquals(2, m.getEntryRowCount("eafc_entryentity"));
        assertEquals("F-1", m.getValue("eafc_file_code1", 0));
        // Storage status 1 gives "否" and 2 gives "是". The shelf name shows only where the archive
        // record links a shelf.
        assertEquals("Shelf A-1", m.getValue("eafc_location_file", 0));
        assertEquals("B-7", m.getValue("eafc_box_no_file", 0));
        assertEquals("否", m.getValue("eafc_has_return_file", 0));
        assertEquals("F-2", m.getValue("eafc_file_code1", 1));
        assertEquals("B-8", m.getValue("eafc_box_no_file", 1));
        assertEquals("是", m.getValue("eafc_has_return_file", 1));
    }

    @Test
    void volumeRowsShowTheirFileTreeOncePerVolume() {
        DynamicObject v1 = save("eafc_volume", "eafc_shelf_location_obj", shelf, "eafc_boxnumber", "VB-1", "fpy_storage_status", 1);
        DynamicObject v2 = save("eafc_volume", "eafc_boxnumber", "VB-2", "fpy_storage_status", 2);
        apply("JY-2", "2", "eafc_eafc_entryentity", new Object[]{"eafc_archivenum2", "V-1", "eafc_relation_fid2", v1.getPkValue()},
                new Object[]{"eafc_archivenum2", "V-2", "eafc_relation_fid2", v2.getPkValue()});
        FormView view = FormRuntime.openBill(FORM, loan("JY-2", "2").getPkValue());
        IDataModel m = view.getModel();
        assertEquals(List.of("Shelf A-1", "VB-1", "否"), List.of(m.getValue("eafc_location_volume", 0),
                m.getValue("eafc_box_no_volume", 0), m.getValue("eafc_has_return_volume", 0)));
        assertEquals(List.of("V-2", "VB-2", "是"), List.of(m.getValue("eafc_archivenum2", 1),
                m.getValue("eafc_box_no_volume", 1), m.getValue("eafc_has_return_volume", 1)));
        // The category panel stays hidden for way "2".
        assertFalse(view.isVisible("eafc_flexpanelap_cb"));

        // Opening a volume loan also opens the voucher tree for the first volume row inside
        // eafc_advconchildpanelap1. It passes the pk as a Long, the history-view type and the
        // borrow number.
        FormView tree = view.getChild("eafc_voucher_tree_dyform");
        assertEquals(DynamicObject.toLong(v1.getPkValue()), (Long) tree.getFormShowParameter().getCustomParam("CUS_ID"));
        assertEquals("CUS_TYPE_TREE_VOLUME_HISTORY_VIEW", tree.getFormShowParameter().getCustomParam("CUS_TYPE"));
        assertEquals("JY-2", tree.getFormShowParameter().getCustomParam("CUS_BATCH_NUM"));
        assertEquals("eafc_advconchildpanelap1", tree.getFormShowParameter().getOpenStyle().getTargetKey());
        EntryGrid grid = view.getControl("eafc_eafc_entryentity");
        // Clicking row 1 points the tree at v2. Going back to row 0 leaves the child count at two,
        // so a click replaces the tree rather than adding one.
        grid.rowClick(1);
        assertEquals(DynamicObject.toLong(v2.getPkValue()),
                (Long) view.getChild("eafc_voucher_tree_dyform").getFormShowParameter().getCustomParam("CUS_ID"));
        grid.rowClick(0);
        assertEquals(2, view.getChildren().size());
    }

    @Test
    void wayThreeShowsTheCategoryPanelAndItsMappedColumns() {
        // The field relation for the category maps eafc_cus_text1 to the header "Voucher no". Only
        // mapped custom columns are made visible, which is why eafc_cus_text2 stays hidden.
        DynamicObject rel = BusinessDataServiceHelper.newDynamicObject("fpy_aru_borrow_fieldrel");
        rel.set("fpy_business_type", category);
        DynamicObject map = rel.getDynamicObjectCollection("entryentity").addNew();
        map.set("fpy_tar_fieldnum", "eafc_cus_text1");
        map.set("fpy_tar_colname", "Voucher no");
        SaveServiceHelper.save(new DynamicObject[]{rel});
        DynamicObject bill = save("eafc_base_bill", "eafc_box_no", "B-9", "fpy_storage_status", 1);
        apply("JY-3", "3", "eafc_entry_cb", new Object[]{"eafc_file_code_cb", "C-1", "eafc_cus_text1", "PZ-001",
                "eafc_relation_fid_cb", bill.getPkValue()});
        FormView view = FormRuntime.openBill(FORM, loan("JY-3", "3").getPkValue());
        IDataModel m = view.getModel();
        assertTrue(view.isVisible("eafc_flexpanelap_cb") && view.isVisible("eafc_cus_text1"));
        assertFalse(view.isVisible("eafc_cus_text2"));
        assertEquals("Voucher no", ((EntryGrid) view.getControl("eafc_entry_cb")).getColumnProperty("eafc_cus_text1", "header"));
        assertEquals(List.of("C-1", "PZ-001", "B-9", "否"), List.of(m.getValue("eafc_file_code_cb", 0),
                m.getValue("eafc_cus_text1", 0), m.getValue("eafc_box_no_cb", 0), m.getValue("eafc_has_return_cb", 0)));

        ((EntryGrid) view.getControl("eafc_entry_cb")).hyperLinkClick("eafc_file_code_cb", 0);
        FormView voucher = view.getChild("eafc_voucher_details");
        assertEquals(List.of(bill.getPkValue().toString()), voucher.getFormShowParameter().getCustomParam("voucherId"));
        assertNull(voucher.getFormShowParameter().getCustomParam("sourceType"));
        assertEquals(user.getPkValue(), voucher.getFormShowParameter().getCustomParam("PARAM_WATERMASK_USER"));
    }

    @Test
    void fileHyperlinkOpensTheVoucherOnlyWhileLent() {
        DynamicObject file = save("eafc_base_bill", "eafc_box_no", "B-1");
        apply("JY-4", "1", "eafc_entryentity", new Object[]{"eafc_file_code1", "F-1", "eafc_relation_fid1", file.getPkValue()});
        DynamicObject loan = loan("JY-4", "1", "eafc_borrow_user", "Li", "eafc_borrow_reason", "audit");
        FormView view = FormRuntime.openBill(FORM, loan.getPkValue());
        ((EntryGrid) view.getControl("eafc_entryentity")).hyperLinkClick("eafc_file_code1", 0);
        FormView voucher = view.getChild("eafc_voucher_details");
        assertEquals(List.of(file.getPkValue().toString()), voucher.getFormShowParameter().getCustomParam("voucherId"));
        // The watermark remark joins borrower and reason with one space.
        assertEquals("Li audit", voucher.getFormShowParameter().getCustomParam("PARAM_WATERMASK_REMARK"));

        // Once the loan is at "4", the same link opens nothing.
        loan.set("billstatus", "4");
        SaveServiceHelper.save(new DynamicObject[]{loan});
        view = FormRuntime.openBill(FORM, loan.getPkValue());
        ((EntryGrid) view.getControl("eafc_entryentity")).hyperLinkClick("eafc_file_code1", 0);
        assertNull(view.getChild("eafc_voucher_details"));
    }

    @Test
    void loanWithoutItsApplicationShowsTheTip() {
        // No application carries "JY-9", so the form shows a tip and leaves the entry empty.
        FormView view = FormRuntime.openBill(FORM, loan("JY-9", "1").getPkValue());
        assertEquals(List.of("上游的借阅申请单单号找不到,无法显示分录信息"), view.getNotifications("tip"));
        assertEquals(0, view.getModel().getEntryRowCount("eafc_entryentity"));
    }
}
