// Stand-in for the shared tax module (kd.taxc.bdtaxr): reads the tax main records
// (tctb_tax_main: orgid, taxoffice, the tax-category cards in categoryentryentity with taxtype
// and enable, the stamp-duty rows in yhsentity) from the host stand-in's store.
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcMainDataServiceHelper {
    private static final String TAX_MAIN = "tctb_tax_main";

    private static List<DynamicObject> mains(List<Long> orgIds) {
        return Store.find(TAX_MAIN, new QFilter("orgid", "in", orgIds));
    }

    public static TaxResult<DynamicObject> queryTaxcMainByOrgId(Long orgId) {
        List<DynamicObject> found = mains(java.util.Collections.singletonList(orgId));
        return new TaxResult<>(found.isEmpty() ? null : found.get(0));
    }

    public static TaxResult<List<DynamicObject>> queryTaxcMainYhsByOrgId(List<Long> orgIds) {
        return new TaxResult<>(mains(orgIds));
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

    public static TaxResult<Boolean> isTaxcMainYhsEnableByOrgId(Long orgId) {
        Map<String, Boolean> cards = isTaxcMainCategoryEnableByOrgIds(java.util.Collections.singletonList(orgId)).getData().get(orgId);
        return new TaxResult<>(cards != null && Boolean.TRUE.equals(cards.get("yhs")));
    }
}
