// Stand-in for the shared tax module (kd.taxc.bdtaxr): the orgs a user may use, asked of the host
// stand-in's permission service; "all orgs" means every bos_org in the store.
package kd.taxc.bdtaxr.common.helper.bos.perm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class PermDataServiceHelper {
    public static TaxResult<List<Long>> getAllPermOrgs(long userId, String appId, String entityId, String permItemId) {
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityId, permItemId);
        return new TaxResult<>(orgIds(perm));
    }

    /** The ids a permission result names: every stored bos_org for "all orgs". */
    private static List<Long> orgIds(HasPermOrgResult perm) {
        List<Long> ids = new ArrayList<>();
        if (perm == null) {
            return ids;
        }
        if (perm.hasAllOrgPerm()) {
            for (DynamicObject org : Store.find("bos_org")) {
                ids.add(org.getLong("id"));
            }
        } else if (perm.getHasPermOrgs() != null) {
            ids.addAll(perm.getHasPermOrgs());
        }
        return ids;
    }
}
