// Stand-in for the shared tax module (kd.taxc.bdtaxr): the current user's permissions, asked of the
// host stand-in's permission service for a form's app and entity.
package kd.taxc.bdtaxr.common.tctb.common.util;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermissionUtils {
    /** The permission item for viewing a form's data. */
    private static final String VIEW_PERM_ITEM = "47150e89000000ac";

    public static HasPermOrgResult getAllPermOrgs(IFormView view) {
        return getAllPermOrgs(view, view.getEntityId(), VIEW_PERM_ITEM);
    }

    public static HasPermOrgResult getAllPermOrgs(IFormView view, String entityId, String permItemId) {
        return getAllPermOrgs(view.getFormShowParameter().getAppId(), entityId, permItemId);
    }

    public static HasPermOrgResult getAllPermOrgs(String appId, String entityId, String permItemId) {
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId, entityId, permItemId);
    }

    /** Whether the current user holds the permission item on the view's form. */
    public static boolean hasSpecificPerm(IFormView view, String permItemId) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), view.getFormShowParameter().getAppId(),
                view.getEntityId(), permItemId);
    }
}
