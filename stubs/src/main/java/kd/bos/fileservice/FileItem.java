// Stand-in for the host platform's file-service upload item.
package kd.bos.fileservice;

import java.io.InputStream;

public class FileItem {
    private final String fileName;
    private final String path;
    private final InputStream inputStream;
    private boolean createNewFileWhenExists;

    /** path is the file's full path in the file service, its name included. */
    public FileItem(String fileName, String path, InputStream in) {
        this.fileName = fileName;
        this.path = path;
        this.inputStream = in;
    }

    public String getFileName() { return fileName; }
    public String getPath() { return path; }
    public InputStream getInputStream() { return inputStream; }
    public boolean isCreateNewFileWhenExists() { return createNewFileWhenExists; }
    public void setCreateNewFileWhenExists(boolean b) { this.createNewFileWhenExists = b; }
}
