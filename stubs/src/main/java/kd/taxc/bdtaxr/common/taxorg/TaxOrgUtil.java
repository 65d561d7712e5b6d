// Stand-in for the shared tax module (kd.taxc.bdtaxr): reads a tax org record (bastax_taxorg:
// unifiedsocialcode, taxpayer, org.name).
package kd.taxc.bdtaxr.common.taxorg;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxOrgUtil {
    public static String getUnifiedsocialcode(DynamicObject taxOrg) {
        return taxOrg == null ? null : taxOrg.getString("unifiedsocialcode");
    }

    /** The taxpayer name; without one, the org's name. */
    public static String getTaxpayer(DynamicObject taxOrg) {
        if (taxOrg == null) {
            return null;
        }
        String taxpayer = taxOrg.getString("taxpayer");
        return taxpayer != null && !taxpayer.isEmpty() ? taxpayer : taxOrg.getString("org.name");
    }
}
