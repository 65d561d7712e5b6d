// Stand-in for the shared tax module (kd.taxc.bdtaxr): checks that an org may be used, reading the
// host stand-in's store (bastax_taxorg: org, status "0" = disabled, istaxpayer; tctb_tax_main through
// TaxcMainDataServiceHelper) and asking LicenseCheckServiceHelper, which answers "not licensed" for
// every org here. Each check returns true to stop, and then shows why on the view (when one is given
// and the caller asks for it).
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;

public class OrgCheckUtil {
    private static final String VIEW_PERM_ITEM = "47150e89000000ac";

    private static boolean stop(IFormView view, boolean show, String message) {
        if (view != null && show) {
            view.showErrorNotification(message);
        }
        return true;
    }

    private static Long id(String orgId) {
        return orgId == null || orgId.trim().isEmpty() ? null : Long.valueOf(orgId.trim());
    }

    /** Stops when the org is not a tax org in use. */
    public static boolean orgEnable(IFormView view, Long orgId, boolean show) {
        DynamicObject taxOrg = orgId == null ? null : TaxcOrgDataServiceHelper.queryTaxcOrgByOrgId(orgId).getData();
        if (taxOrg == null || "0".equals(taxOrg.getString("status"))) {
            return stop(view, show, "当前组织不是可用的税务组织。");
        }
        return false;
    }

    /** Stops when the org has no usable tax main record. */
    public static boolean checkTaxcMainEnable(IFormView view, String orgId, boolean show) {
        if (id(orgId) == null || !TaxcMainDataServiceHelper.isTaxcMainByOrgId(id(orgId)).isSuccess()) {
            return stop(view, show, "当前税务组织未审核或不可用，无法执行当前操作。");
        }
        return false;
    }

    /** Stops when the org's tax org is not a taxpayer. */
    public static boolean isTaxPayerAuth(IFormView view, String orgId, boolean show) {
        DynamicObject taxOrg = id(orgId) == null ? null : TaxcOrgDataServiceHelper.queryTaxcOrgByOrgId(id(orgId)).getData();
        if (taxOrg == null || !taxOrg.getBoolean("istaxpayer")) {
            return stop(view, show, "当前税务组织不是纳税人。");
        }
        return false;
    }

    /** Stops when the tax main's card of the tax type is missing or not enabled. */
    public static boolean taxCategoryEnable(String orgId, IFormView view, String appId, String taxType, boolean show) {
        Long id = id(orgId);
        Map<String, Boolean> cards = id == null ? null
                : TaxcMainDataServiceHelper.isTaxcMainCategoryEnableByOrgIds(Collections.singletonList(id)).getData().get(id);
        Boolean enabled = cards == null ? null : cards.get(taxType);
        if (!Boolean.TRUE.equals(enabled)) {
            return stop(view, show, String.format("当前税务组织尚未启用“%s”税种卡片。", taxType));
        }
        return false;
    }

    /** The org checks without the licence: org in use, tax main usable, taxpayer, tax type card (when named). */
    public static boolean withoutLicenseCheck(IFormView view, String orgId, String appId, String taxType) {
        return orgEnable(view, id(orgId), true) || checkTaxcMainEnable(view, orgId, true) || isTaxPayerAuth(view, orgId, true)
                || taxType != null && !taxType.isEmpty() && taxCategoryEnable(orgId, view, appId, taxType, true);
    }

    /** The org checks, then the licence of the app. */
    public static boolean check(IFormView view, String orgId, String appId, String taxType) {
        if (withoutLicenseCheck(view, orgId, appId, taxType)) {
            return true;
        }
        if (LicenseCheckServiceHelper.check(orgId, null, appId)) {
            return stop(view, true, "当前组织未获得应用许可，无法执行当前操作。");
        }
        return false;
    }

    /** As check; the draft type does not change the checks. */
    public static boolean check(IFormView view, String orgId, String appId, String taxType, String draftType) {
        return check(view, orgId, appId, taxType);
    }

    /** For zero declarations: the org checks, then whether the org is deregistered. */
    public static boolean zeroDeclareCheck(IFormView view, String orgId, String appId, String taxType) {
        return withoutLicenseCheck(view, orgId, appId, taxType) || LicenseCheckServiceHelper.checkOrgIsLogout(id(orgId), view);
    }

    /** The licence of the drafts app. */
    public static boolean draftLicenseCheck(IFormView view, String orgId, String appId, String taxType) {
        if (LicenseCheckServiceHelper.check(orgId, null, appId)) {
            return stop(view, true, "未获得底稿应用许可，无法执行当前操作。");
        }
        return false;
    }

    /** orgId when the rows hold it, else the first row's org, else null. */
    public static Long setDefaultOrg(IFormView view, Long orgId, DynamicObjectCollection orgs) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : orgs) {
            ids.add(org.getLong("id"));
        }
        if (orgId != null && ids.contains(orgId)) {
            return orgId;
        }
        return ids.isEmpty() ? null : ids.get(0);
    }

    /** Among the orgs the user may view on the form that are taxpayers with usable tax main data: orgId, else the first, else null. */
    public static Long setDefaultOrg(Long orgId, Long userId, IFormView view) {
        List<Long> perm = PermDataServiceHelper.getAllPermOrgs(userId, view.getFormShowParameter().getAppId(), view.getEntityId(), VIEW_PERM_ITEM)
                .getData();
        List<Long> ids = new ArrayList<>();
        for (Long id : perm) {
            if (TaxcMainDataServiceHelper.isTaxcMainByOrgIdAndIsTaxpayer(id).isSuccess()) {
                ids.add(id);
            }
        }
        if (orgId != null && ids.contains(orgId)) {
            return orgId;
        }
        return ids.isEmpty() ? null : ids.get(0);
    }
}
