// Stand-in for the shared tax module (kd.taxc.bdtaxr): reads the tax main records
// (tctb_tax_main: orgid, taxoffice, status, enable, the tax-category cards in categoryentryentity with taxtype
// and enable, the stamp-duty rows in yhsentity) and the tax orgs (bastax_taxorg: org, istaxpayer) from the
// host stand-in's store.
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;

/**
 * A tax main record is usable when its status is "C" (audited) and it is enabled; a record that
 * carries neither field counts as usable. Failed results carry data false (or null) and a message.
 */
public class TaxcMainDataServiceHelper {
    private static final String TAX_MAIN = "tctb_tax_main";

    private static List<DynamicObject> mains(List<Long> orgIds) {
        return Store.find(TAX_MAIN, new QFilter("orgid", "in", orgIds));
    }

    private static boolean usable(DynamicObject main) {
        Object status = main.get("status");
        Object enable = main.get("enable");
        return (status == null || "C".equals(status.toString())) && (enable == null || main.getBoolean("enable"));
    }

    private static TaxResult<Boolean> answer(boolean ok, String failMessage) {
        TaxResult<Boolean> result = ok ? new TaxResult<>(Boolean.TRUE) : TaxResult.<Boolean>fail(failMessage);
        if (!ok) {
            result.setData(Boolean.FALSE);
        }
        return result;
    }

    public static TaxResult<DynamicObject> queryTaxcMainByOrgId(Long orgId) {
        List<DynamicObject> found = mains(Collections.singletonList(orgId));
        return new TaxResult<>(found.isEmpty() ? null : found.get(0));
    }

    public static TaxResult<List<DynamicObject>> queryTaxcMainByOrgIds(List<Long> orgIds) {
        return new TaxResult<>(mains(orgIds));
    }

    /** The tax main of the org whose number is given; fails when there is none. */
    public static TaxResult<DynamicObject> queryTaxcMainByOrgNum(String orgNumber) {
        List<DynamicObject> found = Store.find(TAX_MAIN, new QFilter("orgid.number", "=", orgNumber));
        if (found.isEmpty()) {
            return TaxResult.fail(String.format("组织“%s”没有纳税主体信息。", orgNumber));
        }
        return new TaxResult<>(found.get(0));
    }

    public static TaxResult<List<DynamicObject>> queryTaxcMainYhsByOrgId(List<Long> orgIds) {
        return new TaxResult<>(mains(orgIds));
    }

    public static TaxResult<List<DynamicObject>> queryTaxcMainHjbhsByOrgId(List<Long> orgIds) {
        return new TaxResult<>(mains(orgIds));
    }

    public static TaxResult<List<DynamicObject>> queryTaxcMainSzysByOrgId(List<Long> orgIds) {
        return new TaxResult<>(mains(orgIds));
    }

    /** Succeeds when the org has a usable tax main record. */
    public static TaxResult<Boolean> isTaxcMainByOrgId(Long orgId) {
        DynamicObject main = queryTaxcMainByOrgId(orgId).getData();
        return answer(main != null && usable(main), "当前税务组织未审核或不可用。");
    }

    /** Succeeds when the org has a usable tax main record and its tax org is a taxpayer. */
    public static TaxResult<Boolean> isTaxcMainByOrgIdAndIsTaxpayer(Long orgId) {
        TaxResult<Boolean> main = isTaxcMainByOrgId(orgId);
        if (!main.isSuccess()) {
            return main;
        }
        DynamicObject taxOrg = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgId(orgId).getData();
        return answer(taxOrg != null && taxOrg.getBoolean("istaxpayer"), "当前税务组织不是纳税人。");
    }

    /** Per org, each tax-category card's type and whether it is enabled. */
    public static TaxResult<Map<Long, Map<String, Boolean>>> isTaxcMainCategoryEnableByOrgIds(List<Long> orgIds) {
        Map<Long, Map<String, Boolean>> result = new HashMap<>();
        for (DynamicObject main : mains(orgIds)) {
            Map<String, Boolean> cards = new HashMap<>();
            for (DynamicObject card : main.getDynamicObjectCollection("categoryentryentity")) {
                cards.put(card.getString("taxtype"), card.getBoolean("enable"));
            }
            result.put(main.getLong("orgid"), cards);
        }
        return new TaxResult<>(result);
    }

    private static TaxResult<Boolean> cardEnabled(Long orgId, String taxType) {
        Map<String, Boolean> cards = isTaxcMainCategoryEnableByOrgIds(Collections.singletonList(orgId)).getData().get(orgId);
        return new TaxResult<>(cards != null && Boolean.TRUE.equals(cards.get(taxType)));
    }

    public static TaxResult<Boolean> isTaxcMainYhsEnableByOrgId(Long orgId) {
        return cardEnabled(orgId, "yhs");
    }

    public static TaxResult<Boolean> isTaxcMainHjbhsEnableByOrgId(Long orgId) {
        return cardEnabled(orgId, "hjbhs");
    }

    public static TaxResult<Boolean> isTaxcMainSzysEnableByOrgId(Long orgId) {
        return cardEnabled(orgId, "szys");
    }
}
