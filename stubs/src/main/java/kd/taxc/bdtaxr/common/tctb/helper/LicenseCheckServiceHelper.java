// Stand-in for the shared tax module (kd.taxc.bdtaxr): the licence check. It returns true when
// the org is NOT licensed, and this stand-in always does: no org is licensed here. check shows the
// refusal on the view when one is given.
package kd.taxc.bdtaxr.common.tctb.helper;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class LicenseCheckServiceHelper {
    public static boolean check(Object orgId, IFormView view, String appId) {
        if (view != null) {
            view.showErrorNotification("当前组织未获得应用许可，无法使用。");
        }
        return true;
    }

    /** True when any of the orgs is not licensed: always. */
    public static boolean checkBatch(Collection<Long> orgIds, IFormView view, String appId) {
        return true;
    }

    /** True when the org is not licensed for the app, in any mode (such as zero declaration): always. */
    public static boolean isOrgNotAuthorize(long orgId, IFormView view, String appId, String mode) {
        return true;
    }

    /**
     * Not a licence check: true when the org's tax org (bastax_taxorg, field org) is marked
     * deregistered (field islogout); the view, if given, shows why.
     */
    public static boolean checkOrgIsLogout(Object orgId, IFormView view) {
        List<DynamicObject> taxOrgs = Store.find("bastax_taxorg", new QFilter("org", "=", orgId));
        boolean logout = !taxOrgs.isEmpty() && taxOrgs.get(0).getBoolean("islogout");
        if (logout && view != null) {
            view.showErrorNotification("该组织已注销。");
        }
        return logout;
    }
}
