// Stand-in for the shared tax module (kd.taxc.bdtaxr): the batch licence check. Like
// LicenseCheckServiceHelper.check, a value true means the check failed (not licensed), and every
// org maps to true here: no org is licensed.
package kd.taxc.bdtaxr.common.helper.tctb.taxclicense;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;

public class TaxcLicenseCheckDataServiceHelper {
    /** Org id -> true when the org is NOT licensed for the app (false: the check passed). */
    public static TaxResult<Map<Long, Boolean>> checkBatch(List<Long> orgIds, String appId) {
        Map<Long, Boolean> map = new HashMap<>();
        if (orgIds != null) {
            for (Long orgId : orgIds) {
                map.put(orgId, LicenseCheckServiceHelper.check(orgId, null, appId));
            }
        }
        return new TaxResult<>(map);
    }
}
