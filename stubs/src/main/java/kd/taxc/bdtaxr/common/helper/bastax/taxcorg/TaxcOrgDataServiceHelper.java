// Stand-in for the shared tax module (kd.taxc.bdtaxr): tax organisations, read from the host
// stand-in's store (bastax_taxorg: org -> bos_org, status, istaxpayer).
package kd.taxc.bdtaxr.common.helper.bastax.taxcorg;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcOrgDataServiceHelper {
    private static final String TAX_ORG = "bastax_taxorg";

    /** The tax org record of the org, or null data. */
    public static TaxResult<DynamicObject> queryTaxcOrgByOrgId(Long orgId) {
        List<DynamicObject> found = Store.find(TAX_ORG, new QFilter("org", "=", orgId));
        return new TaxResult<>(found.isEmpty() ? null : found.get(0));
    }

    /** The org id of the tax org whose org has this number; 0 when there is none. */
    public static TaxResult<Long> queryTaxcOrgIdByOrgNum(String orgNumber) {
        List<DynamicObject> found = Store.find(TAX_ORG, new QFilter("org.number", "=", orgNumber));
        return new TaxResult<>(found.isEmpty() ? 0L : found.get(0).getLong("org"));
    }

    public static TaxResult<Boolean> isTaxcOrgExistByOrgId(Long orgId) {
        return new TaxResult<>(queryTaxcOrgByOrgId(orgId).getData() != null);
    }
}
