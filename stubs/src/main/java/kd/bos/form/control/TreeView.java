// Stand-in for the host platform's TreeView: the nodes shown and the focused node.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private TreeNode focusNode;

    public void addNode(TreeNode node) { nodes.add(node); }

    public void deleteAllNodes() { nodes.clear(); }

    public void focusNode(TreeNode node) { focusNode = node; }

    public List<TreeNode> getNodes() { return nodes; }

    public TreeNode getFocusNode() { return focusNode; }
}
