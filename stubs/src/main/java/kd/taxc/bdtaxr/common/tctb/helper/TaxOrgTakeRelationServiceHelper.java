// Stand-in for the shared tax module (kd.taxc.bdtaxr): the accounting orgs a tax org takes over for
// a period (tctb_org_relation in the host stand-in's store, read through the helper of the same name
// in common.helper.tctb.orgtakerelation).
package kd.taxc.bdtaxr.common.tctb.helper;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaxOrgTakeRelationServiceHelper {
    public static List<Long> getOrgTakeRelation(List<Long> taxOrgIds, Date start, Date end) {
        return kd.taxc.bdtaxr.common.helper.tctb.orgtakerelation.TaxOrgTakeRelationServiceHelper.getOrgTakeRelation(taxOrgIds, start, end);
    }

    /** Tax org id (as text) -> its accounting orgs for start..end. */
    public static Map<String, List<Long>> getOrgRelationMapByTaxOrgs(List<Long> taxOrgIds, Date start, Date end) {
        Map<String, List<Long>> map = new HashMap<>();
        for (Long taxOrgId : taxOrgIds) {
            map.put(String.valueOf(taxOrgId), getOrgTakeRelation(Collections.singletonList(taxOrgId), start, end));
        }
        return map;
    }
}
