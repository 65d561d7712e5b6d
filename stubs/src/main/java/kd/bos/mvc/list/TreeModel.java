// Stand-in for the host platform (kd.bos): the tree beside a tree list: its root node and the node
// the user is on.
package kd.bos.mvc.list;

import kd.bos.entity.tree.TreeNode;

public class TreeModel {
    private TreeNode root = new TreeNode("", "0", "");
    private Object currentNodeId = "0";

    public TreeNode getRoot() {
        return root;
    }

    public void setRoot(TreeNode root) {
        this.root = root;
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }
}
