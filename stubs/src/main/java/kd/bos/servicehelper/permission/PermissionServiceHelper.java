// Stand-in for the host platform (kd.bos): function permissions, answered from the current request
// context: its user holds every permission item on every tax org (an org with a tax main record in
// tctb_tax_main, field orgid); no other user holds any.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    /** Whether the user holds the permission item of the form on some org. */
    public static boolean checkPermission(Long userId, String appId, String entity, String permItem) {
        return isCurrentUser(userId) && !Store.find("tctb_tax_main").isEmpty();
    }

    /** 1 when the user holds the permission item of the form on the org, else 0. */
    public static int checkPermission(long userId, Long orgId, String appId, String entity, String permItem) {
        boolean taxOrg = orgId != null && !Store.find("tctb_tax_main", new QFilter("orgid", "=", orgId)).isEmpty();
        return isCurrentUser(userId) && taxOrg ? 1 : 0;
    }

    /** The orgs in which the user holds the permission item of the form: the tax orgs, listed. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entity, String permItem) {
        List<Long> orgs = new ArrayList<>();
        if (isCurrentUser(userId)) {
            for (DynamicObject main : Store.find("tctb_tax_main")) {
                Long org = main.getLong("orgid");
                if (org != 0L && !orgs.contains(org)) {
                    orgs.add(org);
                }
            }
        }
        return new HasPermOrgResult(false, orgs);
    }

    private static boolean isCurrentUser(Long userId) {
        return userId != null && userId.longValue() == RequestContext.get().getCurrUserId();
    }
}
