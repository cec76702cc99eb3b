/*
 * Tests the batch download of borrowed rows end to end on an in-memory platform: each test stores
 * a user, archive files, an approved borrow application and a permission, opens the form and
 * clicks a batch download item. The click opens a progress page whose task id names an
 * eafc_download_mag record, and the test then reads that record, the progress task and the zip in
 * the temporary file service. setUp rebuilds all shared state before each test, so records,
 * caches, open forms and grants never leak between tests. The last test runs VoucherRelationTask
 * directly to cover a failure before any record exists.
 */
package kd.eafc.aruse.task;

import static kd.eafc.aruse.TestStore.save;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormRuntime;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.mvc.export.ExportProgressImpl;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Batch download of borrowed rows (BorrowApplyFormPlugin -> VoucherRelationTask) as a watermarked zip. */
class VoucherRelationTaskTest {
    static final String FORM = "eafc_aruse_borrow_apply";
    static final byte[] TXT = "plain".getBytes(StandardCharsets.UTF_8);
    @TempDir
    Path root;
    DynamicObject user;
    DynamicObject permItem;
    FileService fs = FileServiceFactory.getAttachmentFileService();

    @BeforeEach
    void setUp() throws Exception {
        // The attachment file service stores its files under this JUnit temporary folder, so every
        // upload and generated zip disappears with the test.
        System.setProperty("fileservice.root", root.toString());
        DataStore.reset();
        CacheFactory.reset();
        FormRuntime.reset();
        PermissionServiceHelper.GRANTS.clear();
        user = save("bos_user", "name", "Li Lei");
        // Tenant t1 shows up again in the zip path /EAFC/FR/t1/, and org 7 must match the org
        // passed to the grant in grant().
        RequestContext ctx = new RequestContext();
        ctx.setUserId(String.valueOf(user.getPkValue()));
        ctx.setOrgId(7L);
        ctx.setTenantCode("t1");
        RequestContext.set(ctx);
        permItem = save("perm_permitem", "number", "QXX0001");
        // The watermark text is looked up in the global parameters by the key
        // eafc_water_call_record, so every watermark in these tests reads SECRET.
        save("eafc_global_params", "eafc_configkey", "eafc_water_call_record", "eafc_configvalue", "SECRET");
        put("/arch/a.pdf", pdf());
        put("/arch/b.png", png());
        put("/arch/c.txt", TXT);
    }

    void put(String path, byte[] data) {
        // The file name is the part after the last slash, e.g. a.pdf for /arch/a.pdf.
        fs.upload(new FileItem(path.substring(path.lastIndexOf('/') + 1), path, new ByteArrayInputStream(data)));
    }

    static byte[] pdf() throws Exception {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // The single page is blank and has no XObject, so checkZip can only find one on page 0
            // after the download has stamped the watermark.
            doc.addPage(new PDPage());
            doc.save(out);
            return out.toByteArray();
        }
    }

    static byte[] png() throws Exception {
        BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        int[] white = new int[200 * 200];
        // TYPE_INT_RGB has no alpha, but getRGB reports these pixels as 0xFFFFFFFF, which is the
        // value checkZip treats as untouched white.
        Arrays.fill(white, 0xFFFFFF);
        img.setRGB(0, 0, 200, 200, white, 0, 200);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** An archive file with the given attachment urls. */
    static DynamicObject archive(Object volume, String... urls) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("eafc_base_bill");
        bill.set("eafc_archivenum", "F-1");
        // The volume may be null, which gives a file outside any volume. The volume case in the
        // first test needs the link, because its row names only the volume.
        bill.set("eafc_volume", volume);
        for (String url : urls) {
            DynamicObject f = bill.getDynamicObjectCollection("eafc_entryfile").addNew();
            f.set("eafc_filename", url.substring(url.lastIndexOf('/') + 1));
            f.set("eafc_fileurl", url);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /** An approved application allowing download, with one row in the entry. */
    FormView apply(String entry, String field, Object id, DynamicObject category) {
        DynamicObject apply = BusinessDataServiceHelper.newDynamicObject(FORM);
        apply.set("billstatus", "3");
        apply.set("eafc_allow_download", "1");
        // Without a category the way is "1". With a category it is "3", and the category entry
        // eafc_entry_cb needs that for its category lookup.
        apply.set("eafc_borrow_way", category == null ? "1" : "3");
        apply.set("eafc_borrow_way_type", category);
        apply.set("creator", user);
        apply.set("eafc_borrow_user", "Li Lei");
        apply.set("eafc_borrow_reason", "audit");
        // Only the one named field is set on the new row, which is all a batch download of that
        // entry reads.
        apply.getDynamicObjectCollection(entry).addNew().set(field, id);
        SaveServiceHelper.save(new DynamicObject[]{apply});
        return FormRuntime.openBill(FORM, apply.getPkValue());
    }

    void grant() {
        // The grant is scoped to this user, org 7, the form eafc_voucher_details and the
        // permission item; without it the click stops with a tip.
        PermissionServiceHelper.grant((Long) user.getPkValue(), 7L, "eafc_voucher_details", String.valueOf(permItem.getPkValue()));
    }

    /** Selects the rows and clicks the entry's batch download item; returns the progress page's task id. */
    static String click(FormView view, String grid, String toolbar, String item, int... rows) {
        ((EntryGrid) view.getControl(grid)).setSelectRows(rows);
        ((Toolbar) view.getControl(toolbar)).itemClick(item);
        FormView progress = view.getChild("eafc_download_progress");
        // Null when no progress page opened, which is how the tests see that nothing was
        // dispatched.
        return progress == null ? null : progress.getFormShowParameter().getCustomParam("taskId");
    }

    static DynamicObject record(String taskId) {
        // Indexing [0] makes the test fail with an exception when no record was stored for the
        // task id.
        return BusinessDataServiceHelper.load("eafc_download_mag", "billno,eafc_name,eafc_taskstatus,eafc_taskprocess,eafc_downloadurl,eafc_errmsg",
                new QFilter("billno", "=", taskId).toArray())[0];
    }

    @Test
    void selectedRowsOfEveryKindEndAsAWatermarkedZip() throws Exception {
        grant();
        DynamicObject volume = save("eafc_volume", "eafc_archivenum", "V-1");
        Object fileId = archive(volume.getPkValue(), "/arch/a.pdf", "/arch/b.png", "/arch/c.txt").getPkValue();
        DynamicObject inv = save("eafc_invoice", "serial_no", "SN-1", "invoice_no", "INV1", "download_url", "/arch/a.pdf");
        DynamicObject fp = save("eafc_business_type", "number", "FP", "name", "Invoices");
        DynamicObject rel = BusinessDataServiceHelper.newDynamicObject("fpy_aru_borrow_fieldrel");
        rel.set("fpy_business_type", fp);
        rel.getDynamicObjectCollection("entryentity").addNew().set("fpy_tar_fieldnum", "eafc_cus_text1");
        SaveServiceHelper.save(new DynamicObject[]{rel});
        // Columns: entry, row field, row value, toolbar, item, expected file count in the zip, and
        // category. The archive file and its volume each give three files, the voucher row gives
        // three, and the invoice gives one. The invoice is reached by serial number SN-1 in the
        // invoice entry and by its pk in the category entry.
        Object[][] kinds = {
            {"eafc_entryentity", "eafc_relation_fid1", fileId, "eafc_advcontoolbarap", "eafc_batchdown_file1", 3, null},
            {"eafc_eafc_entryentity", "eafc_relation_fid2", volume.getPkValue(), "eafc_eafc_advcontoolbarap", "eafc_batchdown_file2", 3, null},
            {"eafc_entry_pz", "eafc_relation_fid_pz", fileId, "eafc_advcontoolbarap_pz", "eafc_batchdown_pz", 3, null},
            {"eafc_entry_fp", "eafc_relation_fid_fp", "SN-1", "eafc_advcontoolbarap_fp", "eafc_batchdown_fp", 1, null},
            {"eafc_entry_cb", "eafc_relation_fid_cb", inv.getPkValue(), "eafc_advcontoolbarap_cb", "eafc_batchdown_cb", 1, fp}};
        for (Object[] k : kinds) {
            FormView view = apply((String) k[0], (String) k[1], k[2], (DynamicObject) k[6]);
            String taskId = click(view, (String) k[0], (String) k[3], (String) k[4], 0);
            DynamicObject rec = record(taskId);
            // "2" is the finished status; the item key is the failure message, so a failing
            // assertion names the kind.
            assertEquals("2", rec.getString("eafc_taskstatus"), (String) k[4]);
            String url = rec.getString("eafc_downloadurl");
            assertTrue(url.startsWith("/EAFC/FR/t1/") && url.endsWith(".zip"), url);
            // The progress task hands the client the zip through the download page, with the
            // stored path appended unencoded.
            assertEquals("attachment/download.do?path=" + url, ExportProgressImpl.TASKS.get(taskId).getFileUrl());
            assertEquals(k[5], checkZip(url), (String) k[4]);
        }
        DynamicObject[] marks = BusinessDataServiceHelper.load("eafc_water_call_record", "eafc_user,eafc_remark,eafc_water_text",
                new QFilter[0]);
        // Each of the five downloads writes one watermark record.
        assertEquals(5, marks.length);
        assertEquals("SECRET", marks[0].getString("eafc_water_text"));
        // The remark is the borrower and the reason joined by a space: "Li Lei" and "audit".
        assertEquals("Li Lei audit", marks[0].getString("eafc_remark"));
        assertEquals(user.getPkValue(), marks[0].getDynamicObject("eafc_user").getPkValue());
    }

    /** Every PDF and PNG in the zip carries the watermark, other files are unchanged; returns the file count. */
    static int checkZip(String url) throws Exception {
        int n = 0;
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url);
             ZipInputStream zip = new ZipInputStream(in)) {
            // ZipInputStream moves to the next entry on each call, and readAllBytes below reads
            // only up to the end of the current entry.
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory()) {
                    continue;
                }
                n++;
                byte[] data = zip.readAllBytes();
                if (e.getName().endsWith(".pdf")) {
                    try (PDDocument doc = Loader.loadPDF(data)) {
                        assertTrue(doc.getPage(0).getResources().getXObjectNames().iterator().hasNext(), e.getName());
                    }
                } else if (e.getName().endsWith(".png")) {
                    BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
                    // At least one pixel must differ from white, and only the watermark can change
                    // the all-white source image.
                    assertTrue(Arrays.stream(img.getRGB(0, 0, 200, 200, null, 0, 200)).anyMatch(c -> c != 0xFFFFFFFF), e.getName());
                } else {
                    // Files that are neither PDF nor PNG must reach the zip byte for byte.
                    assertArrayEquals(TXT, data, e.getName());
                }
            }
        }
        return n;
    }

    @Test
    void withoutPermissionOrSelectionNothingIsDispatched() {
        FormView view = apply("eafc_entryentity", "eafc_relation_fid1", archive(null, "/arch/c.txt").getPkValue(), null);
        // The row is selected, so only the missing grant stops the download here.
        assertNull(click(view, "eafc_entryentity", "eafc_advcontoolbarap", "eafc_batchdown_file1", 0));
        assertEquals(List.of("没有批量调阅-查询的权限,无法下载"), view.getNotifications("tip"));
        grant();
        // With the grant in place but no row selected, the second tip follows the first in the
        // view's tip list.
        assertNull(click(view, "eafc_entryentity", "eafc_advcontoolbarap", "eafc_batchdown_file1"));
        assertEquals("请选择下载的文件!", view.getNotifications("tip").get(1));
        // Neither refusal may leave a download record behind.
        assertEquals(0, BusinessDataServiceHelper.load("eafc_download_mag", "id", new QFilter[0]).length);
    }

    @Test
    void archivesWithoutFilesEndTheRecordFailedWithTheUsersMessage() {
        grant();
        // archive(null) with no urls gives a file with no attachment rows, so the task has nothing
        // to put in a zip.
        FormView view = apply("eafc_entryentity", "eafc_relation_fid1", archive(null).getPkValue(), null);
        String taskId = click(view, "eafc_entryentity", "eafc_advcontoolbarap", "eafc_batchdown_file1", 0);
        DynamicObject rec = record(taskId);
        assertEquals("3", rec.getString("eafc_taskstatus"));
        assertEquals("无数据生成,所选档案没有可下载的文件", rec.getString("eafc_errmsg"));
        // A failed task still ends at 100%, so the progress page stops waiting.
        assertEquals("100%", rec.getString("eafc_taskprocess"));
        assertEquals("fail", ExportProgressImpl.TASKS.get(taskId).getOutcome());
        // The 1 in the name is the one selected row, since the archive holds no file.
        assertEquals("借阅下载_按件下载_文件数:1", rec.getString("eafc_name"));
    }

    @Test
    void aFailureBeforeTheRecordIsStoredStillFailsTheProgress() {
        VoucherRelationTask task = new VoucherRelationTask();
        task.setTaskId("bad-user");
        // The task runs without a form, and the user id "x" is not the pk of any stored user. The
        // test only checks that the progress for the task id still ends as failed.
        task.execute(RequestContext.get(), Map.of(VoucherRelationTask.PARAM_OPTUSERID, "x"));
        assertEquals("fail", ExportProgressImpl.TASKS.get("bad-user").getOutcome());
    }
}
