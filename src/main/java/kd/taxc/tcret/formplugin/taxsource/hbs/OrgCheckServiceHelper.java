/*
 * Chooses the default tax organisation of a pollution source form by delegating to OrgCheckUtil.
 * It shows a tip when no organisation comes back.
 */
package kd.taxc.tcret.formplugin.taxsource.hbs;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;

/**
 * 污染源基础信息的默认组织。
 * The choice itself is the shared module's OrgCheckUtil.setDefaultOrg(view, orgId, orgs), which
 * CompareDraftFormPlugin uses for the same purpose; this class only adds the notice when the user
 * has no usable tax org.
 */
public class OrgCheckServiceHelper {

    private OrgCheckServiceHelper() {
    }

    /**
     * 默认税务组织：当前组织在有权限的税务组织中时取当前组织，否则取第一个有权限的税务组织。
     *
     * @param view         当前界面
     * @param currentOrgId 当前（登录）组织
     * @param permOrgs     有权限的税务组织（行字段 id）
     * @return 默认组织id，没有可用组织时为 null
     */
    public static Long setDefaultOrg(IFormView view, long currentOrgId, DynamicObjectCollection permOrgs) {
        // A null permission list is replaced by an empty collection before the shared util is
        // called.
        DynamicObjectCollection orgs = permOrgs != null ? permOrgs : new DynamicObjectCollection();
        Long orgId = OrgCheckUtil.setDefaultOrg(view, Long.valueOf(currentOrgId), orgs);
        // The tip needs a view. Without one, the null result is returned with no notice.
        if (orgId == null && view != null) {
            view.showTipNotification(ResManager.loadKDString("当前用户没有可用的税务组织，请先维护税务组织权限。",
                    "OrgCheckServiceHelper_0", "taxc-tcret", new Object[0]));
        }
        return orgId;
    }
}
