// Stand-in for the shared tax module (kd.taxc.bdtaxr): org ids that combine the user's permitted
// orgs (PermDataServiceHelper) with the tax orgs (bastax_taxorg: org, status "0" = disabled,
// istaxpayer) and tax main records (TaxcMainDataServiceHelper) in the host stand-in's store.
package kd.taxc.bdtaxr.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

public class TaxcCombineDataServiceHelper {
    private static List<Long> permOrgs(long userId) {
        return PermDataServiceHelper.getAllPermOrgs(userId, null, null, null).getData();
    }

    /** Permitted orgs that have a usable tax main record and are taxpayers. */
    public static TaxResult<List<Long>> queryTaxcMainOrgIdByIsTaxpayerWithPerm(long userId) {
        List<Long> ids = new ArrayList<>();
        for (Long orgId : permOrgs(userId)) {
            if (TaxcMainDataServiceHelper.isTaxcMainByOrgIdAndIsTaxpayer(orgId).isSuccess()) {
                ids.add(orgId);
            }
        }
        return new TaxResult<>(ids);
    }

    /** Permitted orgs that are tax orgs not disabled. */
    public static TaxResult<List<Long>> queryTaxcOrgIdsWithPerm(long userId) {
        List<Long> ids = new ArrayList<>();
        for (Long orgId : permOrgs(userId)) {
            DynamicObject taxOrg = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgId(orgId).getData();
            if (taxOrg != null && !"0".equals(taxOrg.getString("status"))) {
                ids.add(orgId);
            }
        }
        return new TaxResult<>(ids);
    }

    /** Orgs the user may use for the permission item on the app's form. */
    public static TaxResult<List<Long>> queryOrgIdByViewWithPerm(long userId, String appId, String formId, String permItemId) {
        return PermDataServiceHelper.getAllPermOrgs(userId, appId, formId, permItemId);
    }
}
