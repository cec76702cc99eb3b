package kd.eafc.common.dto.tree;

import kd.bos.fileservice.FileService;

/**
 * One file to download into a tree node's folder: the file service holding it, its path there
 * and the name to give it.
 */
public class NodeFileInfo {

    private final FileService fileService;
    private final String fileUrl;
    private final String fileName;

    public NodeFileInfo(FileService fileService, String fileUrl, String fileName) {
        this.fileService = fileService;
        this.fileUrl = fileUrl;
        this.fileName = fileName;
    }

    public FileService getFileService() {
        return fileService;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getFileName() {
        return fileName;
    }
}
