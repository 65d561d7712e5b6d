// Stand-in for the host platform (kd.bos): base of the plug-ins of a list with a tree beside it:
// the tree's model and an empty handler for a node being refreshed (its children loaded).
package kd.bos.list.plugin;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeModel;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
    public TreeModel getTreeModel() {
        return ((ListView) getView()).getTreeModel();
    }

    public void refreshNode(RefreshNodeEvent e) {
    }
}
