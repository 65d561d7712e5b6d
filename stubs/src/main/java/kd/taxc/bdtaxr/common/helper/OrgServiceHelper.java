// Stand-in for the shared tax module (kd.taxc.bdtaxr): the user's permitted orgs as tree nodes,
// read from the host stand-in's store (bos_org: name, parent).
package kd.taxc.bdtaxr.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.Store;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;

public class OrgServiceHelper {
    /** One node per org the current user may use (id and parent id as text), in the store's order. */
    public static List<TreeNode> getAllPermNodes(String appId, String entityId, String permItemId) {
        List<Long> ids = PermDataServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId, entityId, permItemId).getData();
        List<TreeNode> nodes = new ArrayList<>();
        for (Long id : ids) {
            DynamicObject org = Store.get("bos_org", id);
            if (org != null) {
                Object parent = org.get("parent");
                String parentId = parent == null ? "" : String.valueOf(parent instanceof DynamicObject ? ((DynamicObject) parent).getPkValue() : parent);
                nodes.add(new TreeNode(parentId, String.valueOf(id), org.getString("name")));
            }
        }
        return nodes;
    }
}
