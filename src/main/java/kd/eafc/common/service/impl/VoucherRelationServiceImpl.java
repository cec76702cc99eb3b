/*
 * Each public method turns its ids into {folder, file name, file url} triples, from archive files,
 * from the archive files of volumes, or from invoices, and passes them to packageFiles.
 * packageFiles downloads every file, watermarks PDFs and readable images through waterMark and
 * markImage, uploads each watermarked copy and lists it in one watermark call record, then writes
 * all files into a dated folder, zips it and uploads the zip. The watermark lines are the
 * setting's "text", the remark and the user's name, with blank ones dropped; when none remain,
 * every file goes in unchanged.
 */
package kd.eafc.common.service.impl;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.export.ExportProgress;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.exception.EafcFileException;
import kd.eafc.common.helper.FileHelper;
import kd.eafc.common.service.VoucherRelationService;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.util.StringUtil;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Borrowed downloads: every file of the archives is copied with a watermark (the setting's text,
 * the borrow remark and the borrowing user), each watermarked copy is stored in the file service
 * and recorded in the watermark call record, and all files are zipped and uploaded.
 * PDFs and images get the watermark; other files go into the zip unchanged.
 */
public class VoucherRelationServiceImpl implements VoucherRelationService {

    private static Log logger = LogFactory.getLog(VoucherRelationServiceImpl.class);

    /**
     * 水印调用记录
     */
    private static final String WATER_CALL_RECORD = "eafc_water_call_record";

    /**
     * 档案文件的选择字段
     */
    private static final String BILL_FIELDS = "eafc_archivenum,eafc_file_sign,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl";

    /**
     * 可加水印的图片类型
     */
    private static final List<String> IMAGE_TYPES = Arrays.asList("jpg", "jpeg", "png", "bmp", "gif");

    /**
     * One folder per archive file, named by its archive number (or title, or id).
     */
    @Override
    public String packageFileToZipByFileId(Long relationUserId, String relationRemark, String waterMarkJson,
                                           List<Long> fileIds, ExportProgress progress) throws Exception {
        DynamicObject[] bills = BusinessDataServiceHelper.load("eafc_base_bill", BILL_FIELDS,
                new QFilter("id", "in", fileIds).toArray());
        List<String[]> files = new ArrayList<>();
        // An empty parent puts each archive's folder directly under the zip's root folder.
        addBillFiles(files, "", bills);
        return packageFiles(relationUserId, relationRemark, waterMarkJson, files);
    }

    /**
     * One folder per volume, holding a folder per archive file filed in it (eafc_base_bill.eafc_volume).
     */
    @Override
    public String packageVolumeToZipByVolumeId(Long relationUserId, String relationRemark, String waterMarkJson,
                                               List<Long> volumeIds, ExportProgress progress) throws Exception {
        DynamicObject[] volumes = BusinessDataServiceHelper.load("eafc_volume", "eafc_archivenum,eafc_volume_name",
                new QFilter("id", "in", volumeIds).toArray());
        List<String[]> files = new ArrayList<>();
        for (DynamicObject volume : volumes) {
            // One query per volume; only archive files whose eafc_volume is one of the chosen
            // volumes are packed.
            DynamicObject[] bills = BusinessDataServiceHelper.load("eafc_base_bill", BILL_FIELDS,
                    new QFilter("eafc_volume.id", "=", volume.getPkValue()).toArray());
            // The trailing slash nests each archive under its volume, e.g. volume "V-01" with
            // archive "KJ-1" gives the folder "V-01/KJ-1".
            addBillFiles(files, folderName(volume, "eafc_volume_name") + "/", bills);
        }
        return packageFiles(relationUserId, relationRemark, waterMarkJson, files);
    }

    /**
     * The ids are invoice serial numbers (invoice entry) or invoice ids (invoice category), so
     * invoices are found by either. Each invoice file is named by its invoice number.
     */
    @Override
    public String packageInvoiceToZipByFileId(Long relationUserId, String relationRemark, String waterMarkJson,
                                              List<String> invoiceIds, ExportProgress progress) throws Exception {
        // Only all-digit strings become ids, e.g. ["123", "INV-9"] gives ids [123], while the
        // serial-number clause still gets both strings.
        List<Long> ids = invoiceIds.stream().filter(id -> id != null && id.matches("\\d+"))
                .map(Long::valueOf).collect(Collectors.toList());
        QFilter filter = new QFilter("serial_no", "in", invoiceIds);
        // The id clause is added only when some string parses, so a list of pure serial numbers
        // queries serial_no alone.
        if (!ids.isEmpty()) {
            filter = filter.or("id", "in", ids);
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load("eafc_invoice", "serial_no,invoice_no,download_url",
                filter.toArray());
        List<String[]> files = new ArrayList<>();
        for (DynamicObject invoice : invoices) {
            // Falls back to the serial number when the invoice number is blank; such names carry
            // no extension, so withExtension later takes it from the url.
            String name = StringUtil.isBlank(invoice.getString("invoice_no")) ? invoice.getString("serial_no")
                    : invoice.getString("invoice_no");
            // The empty folder puts invoice files directly under the root folder.
            files.add(new String[]{"", name, invoice.getString("download_url")});
        }
        return packageFiles(relationUserId, relationRemark, waterMarkJson, files);
    }

    /**
     * Adds {folder, file name, file url} for every attachment row of the archive files.
     */
    private void addBillFiles(List<String[]> files, String parent, DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            // Archives that share a number share a folder; clashing file names there are
            // renumbered when written.
            String folder = parent + folderName(bill, "eafc_file_sign");
            for (DynamicObject file : bill.getDynamicObjectCollection("eafc_entryfile")) {
                files.add(new String[]{folder, file.getString("eafc_filename"), file.getString("eafc_fileurl")});
            }
        }
    }

    private String folderName(DynamicObject archive, String titleField) {
        // Archive number first, then the title field, then the id; safeName turns separators into
        // "_", so "A/B" becomes the single folder "A_B".
        String name = StringUtil.isNotBlank(archive.getString("eafc_archivenum")) ? archive.getString("eafc_archivenum")
                : archive.getString(titleField);
        return FileHelper.safeName(StringUtil.isBlank(name) ? String.valueOf(archive.getPkValue()) : name);
    }

    /**
     * Writes the (watermarked) files into a temp folder, records the watermarked copies, zips
     * the folder and uploads the zip. The temp folder is removed afterwards.
     */
    private String packageFiles(Long userId, String remark, String waterMarkJson, List<String[]> files) throws Exception {
        // Rows without a url are dropped before the empty check, so archives whose attachment rows
        // all lack a url count as nothing to download.
        files.removeIf(file -> StringUtil.isBlank(file[2]));
        if (files.isEmpty()) {
            throw new EafcFileException("无数据生成,所选档案没有可下载的文件");
        }
        // Only the "text" key of the watermark setting is read; a blank setting gives no setting
        // text.
        JSONObject waterMark = StringUtil.isBlank(waterMarkJson) ? null : JSON.parseObject(waterMarkJson);
        String waterText = waterMark == null ? null : waterMark.getString("text");
        List<String> lines = Stream.of(waterText, remark, userName(userId))
                .filter(StringUtil::isNotBlank).collect(Collectors.toList());

        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // One record covers the whole package and is saved only when at least one watermarked copy
        // was made.
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(WATER_CALL_RECORD);
        record.set("eafc_user", userId);
        record.set("eafc_remark", remark);
        record.set("eafc_water_text", waterText);
        record.set("createtime", new Date());
        DynamicObjectCollection rows = record.getDynamicObjectCollection("eafc_entryentity");

        // The temp folder is unique per call; the root folder inside it is named to the second,
        // and the zip becomes its sibling rootName.zip in the same temp folder.
        Path tmpDir = Files.createTempDirectory("eafc_borrow_");
        String rootName = "借阅下载_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        Path root = tmpDir.resolve(rootName);
        InputStream zipIn = null;
        try {
            for (String[] file : files) {
                String name = FileHelper.safeName(FileHelper.withExtension(file[1], file[2]));
                byte[] data;
                // The whole file is read into memory because it may be watermarked before being
                // written.
                try (InputStream in = fileService.getInputStream(file[2])) {
                    data = in.readAllBytes();
                } catch (IOException | RuntimeException e) {
                    throw new EafcFileException("文件下载失败:" + name, e);
                }
                // Null means the type takes no watermark, so the original bytes are written and no
                // record row is added.
                byte[] marked = lines.isEmpty() ? null : waterMark(name, data, lines);
                if (marked != null) {
                    data = marked;
                    // Each copy gets its own random folder, so copies with the same name never
                    // overwrite one another.
                    FileItem item = new FileItem(name, EafcUtil.getInvoiceDir("WATER_MARK") + UUID.randomUUID() + "/" + name,
                            new ByteArrayInputStream(marked));
                    item.setCreateNewFileWhenExists(true);
                    DynamicObject row = rows.addNew();
                    row.set("eafc_filename", name);
                    row.set("eafc_src_fileurl", file[2]);
                    row.set("eafc_tar_fileurl", fileService.upload(item));
                }
                // An empty folder part resolves to the root folder itself.
                Path dir = root.resolve(file[0]);
                Files.createDirectories(dir);
                Path target = dir.resolve(name);
                // A clashing name gets a numeric prefix, e.g. a second "a.pdf" becomes "1_a.pdf"
                // and a third "2_a.pdf".
                for (int i = 1; Files.exists(target); i++) {
                    target = dir.resolve(i + "_" + name);
                }
                Files.write(target, data);
            }
            if (!rows.isEmpty()) {
                // The record is saved before the zip is built and size-checked, so it stays saved
                // when the zip is later rejected.
                SaveServiceHelper.save(new DynamicObject[]{record});
            }
            // Both paths are the temp folder, so FileHelper's path check accepts the root folder
            // and the zip written next to it.
            File zipFile = new FileHelper(tmpDir.toString(), tmpDir.toString()).createZipByPath(root.toString());
            long maxUploadSize = fileService.maxUploadSize();
            if (zipFile.length() > maxUploadSize) {
                throw new EafcFileException("最大上传文件大小为:" + maxUploadSize + " b,不能超过该大小,建议分批上传!");
            }
            // Opened outside a try-with-resources so that the finally block closes it before the
            // temp folder is removed.
            zipIn = Files.newInputStream(zipFile.toPath());
            FileItem zipItem = new FileItem(zipFile.getName(),
                    EafcUtil.getInvoiceDir("BORROW_DOWNLOAD") + UUID.randomUUID() + "/" + zipFile.getName(), zipIn);
            zipItem.setCreateNewFileWhenExists(true);
            String path = fileService.upload(zipItem);
            logger.info("借阅下载文件已上传:" + path + ",水印文件数:" + rows.size());
            return path;
        } finally {
            if (zipIn != null) {
                zipIn.close();
            }
            // Runs on success and failure alike, so the temp folder with its copies and zip is
            // removed either way.
            FileUtils.removeChildrenSafe(tmpDir.getParent().toString(), tmpDir.toFile());
        }
    }

    private String userName(Long userId) {
        // A null id, like an id with no user, gives no name line in the watermark.
        if (userId == null) {
            return null;
        }
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "name", new QFilter("id", "=", userId).toArray());
        return users.length == 0 ? null : users[0].getString("name");
    }

    /**
     * The watermarked copy of a PDF or image, or null for any other file (and for images the
     * JDK cannot read or write).
     */
    private byte[] waterMark(String name, byte[] data, List<String> lines) throws IOException {
        // The extension is the text after the last dot, lowercased, e.g. "Scan.PDF" gives "pdf".
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if ("pdf".equals(ext)) {
            try (PDDocument doc = Loader.loadPDF(data)) {
                Map<String, PDImageXObject> marks = new HashMap<>();
                for (PDPage page : doc.getPages()) {
                    PDRectangle box = page.getMediaBox();
                    // Drawn at twice the page's resolution; one image per page size.
                    String size = box.getWidth() + "x" + box.getHeight();
                    PDImageXObject mark = marks.get(size);
                    if (mark == null) {
                        // The mark is a bitmap at twice the page size, e.g. an A4 page of 595 x
                        // 842 points gets a 1190 x 1684 pixel image scaled back into the page box.
                        mark = LosslessFactory.createFromImage(doc,
                                markImage((int) box.getWidth() * 2, (int) box.getHeight() * 2, lines));
                        marks.put(size, mark);
                    }
                    // Appended after the page content with the graphics state reset, so transforms
                    // left by the page's own drawing do not shift the mark.
                    try (PDPageContentStream stream = new PDPageContentStream(doc, page,
                            PDPageContentStream.AppendMode.APPEND, true, true)) {
                        stream.drawImage(mark, box.getLowerLeftX(), box.getLowerLeftY(), box.getWidth(), box.getHeight());
                    }
                }
                doc.save(out);
            }
            return out.toByteArray();
        }
        // Only the listed extensions are decoded; ImageIO.read gives null for data it cannot
        // decode, and the file then stays unmarked.
        BufferedImage src = IMAGE_TYPES.contains(ext) ? ImageIO.read(new ByteArrayInputStream(data)) : null;
        if (src == null) {
            return null;
        }
        // PNG keeps its alpha channel; other formats get RGB, as they have no alpha channel to
        // write.
        BufferedImage image = new BufferedImage(src.getWidth(), src.getHeight(),
                "png".equals(ext) ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.drawImage(src, 0, 0, null);
        g.drawImage(markImage(src.getWidth(), src.getHeight(), lines), 0, 0, null);
        g.dispose();
        // ImageIO.write returns false when no writer exists for the extension, and the original
        // file is then kept.
        return ImageIO.write(image, ext, out) ? out.toByteArray() : null;
    }

    /**
     * A transparent image with the lines centred, grey and half transparent, turned 30 degrees.
     */
    private static BufferedImage markImage(int width, int height, List<String> lines) {
        // A zero width or height is raised to 1, since BufferedImage cannot be created with size
        // 0.
        BufferedImage image = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(new Color(128, 128, 128, 100));
        // Font size is one twentieth of the smaller side but at least 12, e.g. 1190 x 1684 gives
        // 59 and 200 x 100 gives 12.
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(12, Math.min(width, height) / 20)));
        // A negative angle about the centre turns the text counter-clockwise on screen, so it
        // rises from left to right.
        g.rotate(-Math.PI / 6, width / 2.0, height / 2.0);
        FontMetrics metrics = g.getFontMetrics();
        // First baseline so the block is centred vertically, e.g. height 1684, line height 70 and
        // three lines start at 737 plus the ascent.
        int y = (height - metrics.getHeight() * lines.size()) / 2 + metrics.getAscent();
        for (String line : lines) {
            // Each line is centred on its own; a line wider than the image starts at a negative x
            // and is clipped at both sides.
            g.drawString(line, (width - metrics.stringWidth(line)) / 2, y);
            y += metrics.getHeight();
        }
        g.dispose();
        return image;
    }
}
