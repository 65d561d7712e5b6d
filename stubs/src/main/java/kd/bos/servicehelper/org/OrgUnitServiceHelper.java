// Stand-in for the host platform (kd.bos): org units, read from the store (bos_org: id, duties).
// An org holds the duties that its "duties" text lists ("10,20"); one with no such text holds all.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class OrgUnitServiceHelper {
    /** The stored orgs of the list that hold the duty, in the list's order. */
    public static List<Long> filterOrgDuty(List<Long> orgIds, String duty) {
        List<Long> kept = new ArrayList<>();
        for (Long id : orgIds) {
            DynamicObject org = id == null ? null : Store.get("bos_org", id);
            if (org == null) {
                continue;
            }
            String duties = org.getString("duties");
            if (duties == null || Arrays.asList(duties.replace(" ", "").split(",")).contains(duty)) {
                kept.add(id);
            }
        }
        return kept;
    }
}
