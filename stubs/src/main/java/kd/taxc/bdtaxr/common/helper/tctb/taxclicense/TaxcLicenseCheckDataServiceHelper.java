// Stand-in for the shared tax module (kd.taxc.bdtaxr): the batch licence check. Every org maps to
// false (not licensed), as LicenseCheckServiceHelper answers: no org is licensed here.
package kd.taxc.bdtaxr.common.helper.tctb.taxclicense;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;

public class TaxcLicenseCheckDataServiceHelper {
    /** Org id -> licensed for the app. */
    public static TaxResult<Map<Long, Boolean>> checkBatch(List<Long> orgIds, String appId) {
        Map<Long, Boolean> map = new HashMap<>();
        if (orgIds != null) {
            for (Long orgId : orgIds) {
                map.put(orgId, !LicenseCheckServiceHelper.check(orgId, null, appId));
            }
        }
        return new TaxResult<>(map);
    }
}
