package kd.eafc.common.dto.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * Data of a folder node of an export tree: the files that go into the folder.
 */
public class TreeNodeDataDto {

    private List<NodeFileInfo> fileInfoList = new ArrayList<>();

    /** The node's files; a mutable list, never null. */
    public List<NodeFileInfo> getFileInfoList() {
        return fileInfoList;
    }

    public void setFileInfoList(List<NodeFileInfo> fileInfoList) {
        this.fileInfoList = new ArrayList<>(fileInfoList);
    }
}
