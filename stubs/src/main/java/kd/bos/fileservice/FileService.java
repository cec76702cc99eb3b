// Stand-in for the host platform's file service.
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {
    /** Stores the item and returns the path it was stored under. */
    String upload(FileItem item);

    InputStream getInputStream(String path);

    void delete(String path);

    long maxUploadSize();
}
