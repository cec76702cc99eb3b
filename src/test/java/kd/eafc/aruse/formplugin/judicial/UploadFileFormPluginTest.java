/*
 * Tests the upload form. Attachments are added to the panel with URLs served by a local JDK
 * HttpServer, and clicking confirm stores each one in the attachment file service. The stored path
 * is BASE plus the folder typed into eafc_uploadurl. The stub server answers every /tmp/ request
 * with that request's own path as the body, so a stored file's bytes show which URL it came from.
 * The file service root is a per-test temp directory, set through a system property.
 */
package kd.eafc.aruse.formplugin.judicial;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormRuntime;
import kd.bos.form.FormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.orm.DataStore;
import kd.eafc.common.util.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Upload form (UploadFileFormPlugin): temp uploads are fetched over http and stored under the tenant folder. */
class UploadFileFormPluginTest {
    /**
     * The segment "t1" is the tenant code that setUp puts in the request context.
     */
    static final String BASE = "/EAFC/FR/t1/ATTACHMENT_UPLOAD";
    @TempDir
    Path root;
    HttpServer server;
    String temp;
    /** The plug-in makes local folders under /EAFC; they are removed after the test unless they were there before. */
    final boolean hadLocalDir = new File("/EAFC").exists();

    @BeforeEach
    void setUp() throws Exception {
        System.setProperty("fileservice.root", root.toString());
        DataStore.reset();
        CacheFactory.reset();
        FormRuntime.reset();
        RequestContext ctx = new RequestContext();
        ctx.setTenantCode("t1");
        RequestContext.set(ctx);
        // Port 0 lets the system choose a free port; temp is then built from the bound port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tmp/", x -> {
            // Echoes the path, so a request for …/tmp/a.pdf returns the bytes of "/tmp/a.pdf".
            byte[] body = x.getRequestURI().getPath().getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        temp = "http://127.0.0.1:" + server.getAddress().getPort() + "/tmp/";
    }

    @AfterEach
    void tearDown() {
        server.stop(0);
        if (!hadLocalDir) {
            // Cleans the local /EAFC tree only when the test created it, leaving a pre-existing
            // one alone.
            FileUtils.removeChildrenSafe("/EAFC", new File("/EAFC"));
        }
    }

    FormView uploaded(String folder, String... names) {
        FormView view = FormRuntime.open("eafc_upload_file");
        view.getModel().setValue("eafc_uploadurl", folder);
        // Each upload passes a url/name map to the panel; nothing is stored until the confirm
        // click below.
        for (String name : names) {
            ((AttachmentPanel) view.getControl("eafc_attachmentpanelap")).upload(Map.of("url", temp + name, "name", name));
        }
        // After confirm, eafc_uploadfileurl holds the path of the last stored file, as the first
        // test checks.
        view.getControl("eafc_btnconfirm").click();
        return view;
    }

    static byte[] stored(String path) throws Exception {
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(path)) {
            return in.readAllBytes();
        }
    }

    @Test
    void confirmStoresTheUploadsUnderTheTenantFolderAndOpenUrlDownloadsTheLast() throws Exception {
        FormView view = uploaded("/docs", "a.pdf", "b.txt");
        assertArrayEquals("/tmp/a.pdf".getBytes(StandardCharsets.UTF_8), stored(BASE + "/docs/a.pdf"));
        String url = (String) view.getModel().getValue("eafc_uploadfileurl");
        assertEquals(BASE + "/docs/b.txt", url);
        view.getControl("eafc_openurl").click();
        // The open-url button adds one download link of the form
        // attachment/download.do?path=<stored path>.
        assertEquals(List.of("attachment/download.do?path=" + url), view.getUrls());
        String path = view.getUrls().get(0).substring("attachment/download.do?path=".length());
        assertArrayEquals("/tmp/b.txt".getBytes(StandardCharsets.UTF_8), stored(path));
        // Uploading a.pdf again to the same folder stores it as a(1).pdf with the same content.
        uploaded("/docs", "a.pdf");
        assertArrayEquals("/tmp/a.pdf".getBytes(StandardCharsets.UTF_8), stored(BASE + "/docs/a(1).pdf"));
    }

    @Test
    void aFolderOrNameClimbingOutOfTheTenantFolderDoesNothing() {
        // A folder or file name using ".." leaves eafc_uploadfileurl empty, and nothing is created
        // under the file service root.
        assertEquals("", uploaded("/../x", "a.pdf").getModel().getValue("eafc_uploadfileurl"));
        assertEquals("", uploaded("/docs", "../../../y.pdf").getModel().getValue("eafc_uploadfileurl"));
        assertFalse(Files.exists(root.resolve("EAFC")));
    }
}
