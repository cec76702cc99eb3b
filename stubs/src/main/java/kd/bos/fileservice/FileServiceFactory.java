// Stand-in for the host platform's file-service factory: attachments are kept under the folder in system property fileservice.root.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileServiceFactory {
    private static final FileService ATTACHMENT = new LocalFileService();

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }

    /**
     * File service on the local disk: a service path "/a/b.txt" is the file a/b.txt under the folder named by the system
     * property fileservice.root (default java.io.tmpdir/fileservice), read at each call.
     */
    static class LocalFileService implements FileService {

        private static Path file(String path) {
            Path root = Paths.get(System.getProperty("fileservice.root", System.getProperty("java.io.tmpdir") + "/fileservice"));
            Path file = root.resolve(path.replaceFirst("^[/\\\\]+", "")).normalize();
            if (!file.startsWith(root.normalize())) {
                throw new IllegalArgumentException("path outside the file service: " + path);
            }
            return file;
        }

        /** An existing file is replaced, or with createNewFileWhenExists kept and the new one named "name(n).ext". */
        public synchronized String upload(FileItem item) {
            String path = item.getPath();
            int dot = path.lastIndexOf('.') > path.lastIndexOf('/') ? path.lastIndexOf('.') : path.length();
            for (int n = 1; item.isCreateNewFileWhenExists() && Files.exists(file(path)); n++) {
                path = item.getPath().substring(0, dot) + "(" + n + ")" + item.getPath().substring(dot);
            }
            try {
                Files.createDirectories(file(path).getParent());
                Files.copy(item.getInputStream(), file(path), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return path;
        }

        public InputStream getInputStream(String path) {
            try {
                return Files.newInputStream(file(path));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        public void delete(String path) {
            try {
                Files.deleteIfExists(file(path));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        /** Limit in bytes from the system property fileservice.maxUploadSize, default 100 MB. */
        public long maxUploadSize() {
            return Long.getLong("fileservice.maxUploadSize", 100L * 1024 * 1024);
        }
    }
}
