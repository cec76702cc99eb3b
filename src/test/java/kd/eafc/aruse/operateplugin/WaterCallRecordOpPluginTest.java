/*
 * Tests the delete operation on watermark call records. Each row of a record maps a shared source
 * file to a stamped target file in the file service, which is rooted in a temp directory. Deleting
 * two of three records must remove the target files of exactly those two. The third record's
 * target, the source file and the third record itself must remain.
 */
package kd.eafc.aruse.operateplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Deleting watermark call records removes their stamped files (WaterCallRecordOpPlugin). */
class WaterCallRecordOpPluginTest {
    static final String ENTITY = "eafc_water_call_record";
    @TempDir
    Path root;

    @BeforeEach
    void setUp() {
        // Makes stored paths land under root, so Files.exists on root.resolve checks the file
        // service's storage directly.
        System.setProperty("fileservice.root", root.toString());
        DataStore.reset();
        CacheFactory.reset();
        RequestContext.set(new RequestContext());
    }

    /** A call record whose rows point at stamped copies stored in the file service. */
    static DynamicObject record(String... paths) {
        // The source /arch/a.pdf is uploaded again on every call at the same path; the test later
        // expects it to survive deletion.
        FileServiceFactory.getAttachmentFileService().upload(new FileItem("a.pdf", "/arch/a.pdf", new ByteArrayInputStream(new byte[]{1})));
        DynamicObject rec = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        for (String path : paths) {
            // Each target is stored with a single byte, enough for it to exist as a file.
            FileServiceFactory.getAttachmentFileService().upload(new FileItem("a.pdf", path, new ByteArrayInputStream(new byte[]{1})));
            DynamicObject row = rec.getDynamicObjectCollection("eafc_entryentity").addNew();
            row.set("eafc_src_fileurl", "/arch/a.pdf");
            row.set("eafc_tar_fileurl", path);
        }
        SaveServiceHelper.save(new DynamicObject[]{rec});
        return rec;
    }

    @Test
    void deletedRecordsTakeTheirStampedFilesAlong() {
        DynamicObject gone1 = record("/WATER_MARK/1/a.pdf", "/WATER_MARK/2/a.pdf");
        DynamicObject gone2 = record("/WATER_MARK/3/a.pdf");
        record("/WATER_MARK/4/a.pdf");
        // Deletes the first two records, together holding targets 1 to 3, in one operation that
        // must report success.
        assertTrue(OperationServiceHelper.executeOperate("delete", ENTITY,
                new Object[]{gone1.getPkValue(), gone2.getPkValue()}, OperateOption.create()).isSuccess());
        for (int i = 1; i <= 3; i++) {
            // The message names the file number, so a failure shows which target was left behind.
            assertFalse(Files.exists(root.resolve("WATER_MARK/" + i + "/a.pdf")), "file " + i);
        }
        // Record 3's target and the shared source must remain.
        assertTrue(Files.exists(root.resolve("WATER_MARK/4/a.pdf")));
        assertTrue(Files.exists(root.resolve("arch/a.pdf")));
        // Only the record that was not deleted is left in the store.
        assertEquals(1, BusinessDataServiceHelper.load(ENTITY, "id", new QFilter[0]).length);
    }
}
