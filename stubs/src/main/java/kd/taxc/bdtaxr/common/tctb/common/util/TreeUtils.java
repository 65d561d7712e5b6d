// Stand-in for the shared tax module (kd.taxc.bdtaxr): org lists and trees, and typed page-cache
// reads; orgs come from the host stand-in's store (bos_org: number, name; bastax_taxorg: org, status).
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;

public class TreeUtils {
    /**
     * Rows (id, number, name) of the permitted orgs, ordered by number; with onlyTaxOrg, only the
     * orgs that are tax orgs not disabled (status "0").
     */
    public static DynamicObjectCollection queryOrgListHasPermission(HasPermOrgResult perm, Boolean onlyTaxOrg) {
        QFilter filter = perm == null ? new QFilter("id", "in", new ArrayList<Long>())
                : perm.hasAllOrgPerm() ? null : new QFilter("id", "in", new ArrayList<Long>(perm.getHasPermOrgs()));
        DynamicObjectCollection orgs = Store.query("bos_org", "id,number,name", new QFilter[] {filter}, "number");
        if (Boolean.TRUE.equals(onlyTaxOrg)) {
            orgs.removeIf(org -> {
                DynamicObject taxOrg = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgId(org.getLong("id")).getData();
                return taxOrg == null || "0".equals(taxOrg.getString("status"));
            });
        }
        return orgs;
    }

    /** The nodes whose parent is not among the nodes. */
    public static List<TreeNode> findRoot(List<TreeNode> nodes) {
        Set<String> ids = new HashSet<>();
        for (TreeNode node : nodes) {
            ids.add(node.getId());
        }
        List<TreeNode> roots = new ArrayList<>();
        for (TreeNode node : nodes) {
            if (!ids.contains(node.getParentid())) {
                roots.add(node);
            }
        }
        return roots;
    }

    /** The cached JSON text under key, read as the class; null when nothing is cached. */
    public static <T> T getCache(IPageCache cache, String key, Class<T> clazz) {
        String text = cache.get(key);
        return text == null || text.isEmpty() ? null : JSON.parseObject(text, clazz);
    }
}
