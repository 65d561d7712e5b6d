// Stand-in for the shared tax module (kd.taxc.bdtaxr): the accounting orgs a tax org takes over for
// a period, read from the host stand-in's store (tctb_org_relation: taxorg, accountorg, startdate,
// enddate; a missing date leaves that end open).
package kd.taxc.bdtaxr.common.helper.tctb.orgtakerelation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class TaxOrgTakeRelationServiceHelper {
    /** Accounting orgs of the tax orgs whose relation overlaps start..end, without repeats. */
    public static List<Long> getOrgTakeRelation(List<Long> taxOrgIds, Date start, Date end) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject relation : Store.find("tctb_org_relation", new QFilter("taxorg", "in", taxOrgIds))) {
            Date from = relation.getDate("startdate");
            Date to = relation.getDate("enddate");
            boolean overlaps = (from == null || end == null || !from.after(end)) && (to == null || start == null || !to.before(start));
            Long id = relation.getLong("accountorg");
            if (overlaps && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }
}
