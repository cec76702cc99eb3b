/*
 * Tests two tasks over one org's March data. The sync task counts a base bill's invoices and the
 * org's bank receipts and statements into an eafc_voucher_pilot record and parses their XBRL into
 * fields. The export task zips the files of the org and of related parties into the file service
 * and records the run in an eafc_download_mag row. setUp builds the shared data: a user in the
 * request context, invoice types "1" and "2", orgs A and B, a book type, XBRL files, and a receipt
 * and statement for org A. The base bill links invoice 1 through eafc_bill_invoice and invoice 2
 * through eafc_voucher_invoice.
 */
package kd.eafc.aruse.task;

import static kd.eafc.aruse.TestStore.save;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The pilot statistics sync (VoucherSyncTask) and the pilot export (VoucherPoiltDyTask) over one org's March. */
class VoucherPilotTasksTest {
    /**
     * GregorianCalendar months are zero-based, so month 2 with day 15 is 15 March 2024.
     */
    static final Date MARCH = new GregorianCalendar(2024, 2, 15).getTime();
    @TempDir
    Path root;
    DynamicObject user, orgA, orgB, bookType, baseBill, receiptA;
    Object inv1;

    @BeforeEach
    void setUp() {
        System.setProperty("fileservice.root", root.toString());
        DataStore.reset();
        CacheFactory.reset();
        user = save("bos_user", "name", "Li Lei");
        RequestContext ctx = new RequestContext();
        ctx.setUserId(String.valueOf(user.getPkValue()));
        ctx.setTenantCode("t1");
        RequestContext.set(ctx);
        DynamicObject ord = save("bd_invoicetype", "number", "1");
        DynamicObject spcl = save("bd_invoicetype", "number", "2");
        orgA = save("bos_org", "name", "A");
        orgB = save("bos_org", "name", "B");
        bookType = save("eafc_booktype_base", "number", "BT");
        // XBRL data: receipt A's file holds credit code CC, inva is a red ordinary invoice, dzda
        // is a statement, and hdb is empty for org B's receipt.
        put("/x/hda.xml", "<xbrl><UnifiedSocialCreditCodeOfAccountingEntity>CC</UnifiedSocialCreditCodeOfAccountingEntity></xbrl>");
        put("/x/inva.xml", "<xbrl><UniqueCodeOfInvoice>U1</UniqueCodeOfInvoice><NameOfSeller>Seller Co</NameOfSeller>"
                + "<WhetherInvoiceIsRedInvoice>Y</WhetherInvoiceIsRedInvoice></xbrl>");
        put("/x/invb.xml", "<xbrl><UniqueCodeOfInvoice>U2</UniqueCodeOfInvoice></xbrl>");
        put("/x/dzda.xml", "<xbrl><Balance>1</Balance></xbrl>");
        put("/x/hdb.xml", "<xbrl/>");
        // Receipt A starts without a credit code; the sync is expected to fill in "CC" from its
        // XBRL.
        receiptA = bank("eafc_bank_receipt", orgA, "HD", null, "/x/hda.xml");
        // The statement has an XBRL file and a PDF, so it has two file rows.
        bank("eafc_bank_statement", orgA, "DZD", null, "/x/dzda.xml", "/x/dzda.pdf");
        DynamicObject pz = save("eafc_business_type", "number", "PZ");
        // eafc_period MARCH puts the bill in the same month as the bank records.
        baseBill = save("eafc_base_bill", "org", orgA, "eafc_book_type", bookType, "eafc_business", pz, "eafc_period", MARCH);
        Object bill = baseBill.getPkValue();
        // Invoice 1 has type "1" and an issued XBRL and seller tax number TAXB; its primary key is
        // kept for the union test.
        inv1 = save("eafc_invoice", "invoice_type", ord, "eafc_open_xbrl", "/x/inva.xml", "eafc_file_code", "inva",
                "saler_tax_no", "TAXB").getPkValue();
        // Invoice 2 has type "2" and a received XBRL.
        Object inv2 = save("eafc_invoice", "invoice_type", spcl, "eafc_receive_xbrl", "/x/invb.xml").getPkValue();
        // Maps the base bill to itself as voucher, so its id reaches invoices through both the
        // bill and the voucher link tables.
        save("eafc_voucher_bill", "eafc_voucherid", bill, "eafc_billid", bill);
        save("eafc_bill_invoice", "eafc_billid", bill, "eafc_invoiceid", inv1);
        save("eafc_voucher_invoice", "eafc_voucherid", bill, "eafc_invoiceid", inv2);
    }

    static void put(String path, String xml) {
        // substring(3) drops "/x/", e.g. "/x/hda.xml" is stored with the name "hda.xml".
        FileServiceFactory.getAttachmentFileService().upload(new FileItem(path.substring(3), path,
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
    }

    /** A stored receipt or statement of the org in March; the first url is its XBRL (file type "2"). */
    DynamicObject bank(String entity, DynamicObject org, String business, String creditCode, String... urls) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("org", org);
        o.set("eafc_book_type", bookType);
        o.set("eafc_business", save("eafc_business_type", "number", business));
        o.set("eafc_period", MARCH);
        o.set("eafc_data_stauts", "5");
        if (creditCode != null) {
            o.set("eafc_creditcode", creditCode);
        }
        for (int i = 0; i < urls.length; i++) {
            DynamicObject f = o.getDynamicObjectCollection("eafc_entryfile").addNew();
            // Only the first file gets type "2"; each further file gets "1".
            f.set("eafc_filetype", i == 0 ? "2" : "1");
            // The file name is the url without its "/x/" prefix.
            f.set("eafc_filename", urls[i].substring(3));
            f.set("eafc_fileurl", urls[i]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    static DynamicObject[] all(String entity, String fields) {
        return BusinessDataServiceHelper.load(entity, fields, new QFilter[0]);
    }

    /**
     * Builds a task parameter map; the user id is passed as a string whatever its type.
     */
    static Map<String, Object> params(String key, Object ids, String userKey, Object userId) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, ids);
        map.put(userKey, String.valueOf(userId));
        return map;
    }

    /** Sync params for a stored record-save entry of org A holding the base bill. */
    Map<String, Object> syncParams() {
        DynamicObject rs = BusinessDataServiceHelper.newDynamicObject("eafc_record_save");
        rs.set("eafc_org", orgA);
        // The record-save entry names the base bill by its primary key in eafc_file_pkid.
        rs.getDynamicObjectCollection("eafc_file").addNew().set("eafc_file_pkid", baseBill.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{rs});
        return params(VoucherSyncTask.PARAM_RSIDS, new Object[]{rs.getPkValue()}, VoucherSyncTask.PARAM_OPTUSERID, user.getPkValue());
    }

    @Test
    void syncCountsReceiptsStatementsAndInvoicesAndParsesTheirXbrl() {
        // the first invoice is reached through both halves of the union
        save("eafc_voucher_invoice", "eafc_voucherid", baseBill.getPkValue(), "eafc_invoiceid", inv1);

        Map<String, Object> params = syncParams();
        new VoucherSyncTask().execute(RequestContext.get(), params);

        // one record for the org's March, all businesses summed: the bill's two invoices (both with XBRL,
        // each counted and parsed once), the receipt, the statement with its two files
        assertEquals(List.of("A:4/4"), pilotCounts());
        // Filled in from receipt A's XBRL.
        assertEquals("CC", all("eafc_bank_receipt", "eafc_creditcode")[0].getString("eafc_creditcode"));
        DynamicObject[] parsed = all("eafc_aly_inv_ordinary", "eafc_uniquecode,eafc_nameofseller,eafc_isredinvoice");
        // Invoice 1 is linked twice but yields a single parsed row.
        assertEquals(1, parsed.length);
        assertEquals("U1", parsed[0].getString("eafc_uniquecode"));
        assertEquals("Seller Co", parsed[0].getString("eafc_nameofseller"));
        assertTrue(parsed[0].getBoolean("eafc_isredinvoice"));
        // a second run recounts the same record
        new VoucherSyncTask().execute(RequestContext.get(), params);
        // The rerun updates the same pilot record, with neither a second record nor doubled
        // counts.
        assertEquals(List.of("A:4/4"), pilotCounts());
    }

    @Test
    void syncFailsWhenAnInvoiceXbrlCannotBeRead() {
        DynamicObject inv = BusinessDataServiceHelper.loadSingle(inv1, "eafc_invoice");
        // Points invoice 1 at a path that was never uploaded, so reading its XBRL fails and the
        // sync throws KDException.
        inv.set("eafc_open_xbrl", "/x/gone.xml");
        SaveServiceHelper.save(new DynamicObject[]{inv});
        assertThrows(KDException.class, () -> new VoucherSyncTask().execute(RequestContext.get(), syncParams()));
    }

    /** org:number/attachments of each stored pilot record, all with status "2". */
    static List<String> pilotCounts() {
        // peek asserts status "2" on each record while mapping it to org:number/attachments.
        return Arrays.stream(all("eafc_voucher_pilot", "org,eafc_status,eafc_number,eafc_attachmentnum"))
                .peek(p -> assertEquals("2", p.getString("eafc_status")))
                .map(p -> p.getDynamicObject("org").getString("name") + ":" + p.getInt("eafc_number") + "/" + p.getInt("eafc_attachmentnum"))
                .collect(Collectors.toList());
    }

    @Test
    void exportZipsTheTreeOfTheOrgAndItsRelatedPartiesAndCountsOnce() throws Exception {
        // Giving receipt A credit code CC matches org B's receipt below, which carries the same
        // code.
        receiptA.set("eafc_creditcode", "CC");
        SaveServiceHelper.save(new DynamicObject[]{receiptA});
        bank("eafc_bank_receipt", orgB, "HD", "CC", "/x/hdb.xml");
        // Gives org A the tax number TAXA, which names org A's folder in the zip.
        save("eafc_general_archive_base", "eafc_org", orgA, "eafc_booktype", bookType, "eafc_enterprise_tax", "TAXA");
        // A stored pilot record for org A's March with status "2" and download count 0.
        DynamicObject pilot = save("eafc_voucher_pilot", "org", orgA, "eafc_book_type", bookType, "eafc_period", MARCH,
                "eafc_status", "2", "eafc_download_count", 0);

        DynamicObject rec = export("T1", pilot.getPkValue());
        assertEquals("2", rec.getString("eafc_taskstatus"));
        assertEquals("100%", rec.getString("eafc_taskprocess"));
        String url = rec.getString("eafc_downloadurl");
        // The zip is stored under the tenant's VOUCHER_DOWNLOAD folder.
        assertTrue(url.startsWith("/EAFC/FR/t1/VOUCHER_DOWNLOAD/") && url.endsWith(".zip"), url);
        List<String> files = new ArrayList<>();
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url);
             ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // Every entry sits under a top folder with this fixed prefix.
                assertTrue(e.getName().startsWith("电子凭证试点导出_"), e.getName());
                if (e.getName().endsWith("hda.xml")) {
                    // hda.xml is stored with its content intact, including the credit code.
                    assertTrue(new String(zip.readAllBytes(), StandardCharsets.UTF_8).contains(">CC<"));
                }
                if (!e.isDirectory()) {
                    // Drops the top folder and turns each digit run into "#", e.g.
                    // "x/bker_receiver_12_34/hda.xml" becomes "bker_receiver_#_#/hda.xml", so
                    // generated numbers do not matter.
                    files.add(e.getName().substring(e.getName().indexOf('/') + 1).replaceAll("\\d+", "#"));
                }
            }
        }
        files.sort(null);
        // Four files: org B's receipt under CC, and org A's receipt, statement XBRL and ordinary
        // invoice under TAXA; the statement PDF and invoice 2 are not included.
        assertEquals(List.of("receiver_CC_#/bker_receiver_#_#/hdb.xml", "receiver_TAXA_#/bker_receiver_#_#/hda.xml",
                "receiver_TAXA_#/bkrs_receiver_#_#/dzda.xml", "receiver_TAXA_#/inv_ord_receiver_#_#/inva.xml"), files);
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(pilot.getPkValue(), "eafc_voucher_pilot");
        // One export raises the download count from 0 to 1, sets status "1" and records the
        // operating user.
        assertEquals(1, stored.getInt("eafc_download_count"));
        assertEquals("1", stored.getString("eafc_status"));
        assertEquals(user.getPkValue(), stored.getDynamicObject("eafc_opt_user").getPkValue());

        // Pilot id 42 does not exist, so the task row gets status "3" and the error message below.
        DynamicObject none = export("T2", 42L);
        assertEquals("3", none.getString("eafc_taskstatus"));
        assertEquals("无数据生成", none.getString("eafc_errmsg"));
    }

    DynamicObject export(String taskId, Object pilotId) {
        VoucherPoiltDyTask task = new VoucherPoiltDyTask();
        task.setTaskId(taskId);
        task.execute(RequestContext.get(), params(VoucherPoiltDyTask.PARAM_POILTIDS, new Object[]{pilotId},
                VoucherPoiltDyTask.PARAM_OPTUSERID, user.getPkValue()));
        // The task row is found by billno equal to the task id set before execute.
        return BusinessDataServiceHelper.loadSingleFromCache("eafc_download_mag", new QFilter("billno", "=", taskId).toArray());
    }
}
