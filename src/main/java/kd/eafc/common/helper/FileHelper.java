package kd.eafc.common.helper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.entity.tree.TreeNode;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.eafc.common.dto.tree.NodeFileInfo;
import kd.eafc.common.dto.tree.TreeNodeDataDto;
import kd.eafc.common.exception.EafcFileException;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.util.StringUtil;

/**
 * Builds download folders from a tree of nodes, zips them, reads files of the attachment file
 * service and opens the download progress page.
 */
public class FileHelper {

    /**
     * 下载进度页面
     */
    private static final String PROGRESS_FORM = "eafc_download_progress";

    /**
     * 临时文件夹，树的文件夹建在其中
     */
    private final String tempFilePath;

    /**
     * 安全根目录，所有生成的路径都须在其内
     */
    private final Path basePath;

    public FileHelper(String tempFilePath, String basePath) {
        this.tempFilePath = tempFilePath;
        this.basePath = new File(basePath).toPath().toAbsolutePath().normalize();
    }

    /**
     * Creates one folder per node, named by its text, under the temp folder, and downloads each
     * node's files into its folder. Returns the temp folder, which holds the root's folder.
     */
    public File createFileByTree(TreeNode root) throws IOException, EafcFileException {
        File tempDir = FileUtils.createNewFile(tempFilePath);
        createNodeFolder(root, tempDir.toPath());
        return tempDir;
    }

    /**
     * A node attached twice is written twice into the same folder; the files are replaced.
     */
    private void createNodeFolder(TreeNode node, Path parent) throws IOException, EafcFileException {
        Path dir = within(parent.resolve(safeName(node.getText())));
        Files.createDirectories(dir);
        if (node.getData() instanceof TreeNodeDataDto) {
            for (NodeFileInfo info : ((TreeNodeDataDto) node.getData()).getFileInfoList()) {
                String name = withExtension(info.getFileName(), info.getFileUrl());
                try (InputStream in = info.getFileService().getInputStream(info.getFileUrl())) {
                    Files.copy(in, within(dir.resolve(safeName(name))), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException | RuntimeException e) {
                    throw new EafcFileException("文件下载失败:" + name, e);
                }
            }
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                createNodeFolder(child, dir);
            }
        }
    }

    /**
     * Zips the folder, with the folder itself as the top entry, into the sibling file
     * folderPath + ".zip".
     */
    public File createZipByPath(String folderPath) throws IOException, EafcFileException {
        Path folder = within(new File(folderPath).toPath());
        File zipFile = new File(folder + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zipFile.toPath()));
             Stream<Path> walk = Files.walk(folder)) {
            List<Path> paths = walk.sorted().collect(Collectors.toList());
            for (Path path : paths) {
                String entry = folder.getParent().relativize(path).toString().replace(File.separatorChar, '/');
                boolean isDir = Files.isDirectory(path);
                out.putNextEntry(new ZipEntry(isDir ? entry + "/" : entry));
                if (!isDir) {
                    Files.copy(path, out);
                }
                out.closeEntry();
            }
        }
        return zipFile;
    }

    /**
     * The whole file at the file-service path as UTF-8 text.
     */
    public static String getUrlContent(String url) throws EafcFileException {
        if (StringUtil.isBlank(url)) {
            throw new EafcFileException("文件地址为空");
        }
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new EafcFileException("文件读取失败:" + url, e);
        }
    }

    /**
     * Opens the modal progress page of the dispatched task; the task reports its file url
     * through ExportProgressImpl under the same task id.
     */
    public static void downloadProgressForm(IFormView view, String taskId, String entityName, String title) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(PROGRESS_FORM);
        parameter.setCaption(title);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("taskId", taskId);
        parameter.setCustomParam("entityName", entityName);
        view.showForm(parameter);
    }

    /**
     * A file or folder name without path separators or characters that file systems refuse.
     */
    public static String safeName(String name) {
        String safe = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        return safe.isEmpty() || safe.matches("\\.+") ? "_" : safe;
    }

    /**
     * Adds the url's extension to a name that has none (invoice files are named by a code).
     */
    public static String withExtension(String name, String url) {
        String fileName = StringUtil.isBlank(name) ? url.substring(url.lastIndexOf('/') + 1) : name;
        int dot = url.lastIndexOf('.');
        boolean urlHasExt = dot > url.lastIndexOf('/') && dot < url.length() - 1;
        return fileName.contains(".") || !urlHasExt ? fileName : fileName + url.substring(dot);
    }

    private Path within(Path path) throws EafcFileException {
        Path target = path.toAbsolutePath().normalize();
        if (!target.startsWith(basePath)) {
            throw new EafcFileException("文件路径不合法:" + target);
        }
        return target;
    }
}
