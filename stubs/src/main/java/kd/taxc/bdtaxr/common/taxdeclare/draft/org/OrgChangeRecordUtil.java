// Stand-in for the shared tax module (kd.taxc.bdtaxr): an org's tax registration as it stood in a
// period. Reads the tax main record (tctb_tax_main by orgid: taxpayertype, taxstartdate,
// registertype…) and the org's change records (tctb_org_change_record: orgid, changedate, and the
// changed fields), applying the records dated up to the period's end in date order.
package kd.taxc.bdtaxr.common.taxdeclare.draft.org;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class OrgChangeRecordUtil {
    private static final String TAX_MAIN = "tctb_tax_main";
    private static final String CHANGE = "tctb_org_change_record";

    /** A record with the registration fields in force at the period's end, or null for an org without a tax main record. */
    public static DynamicObject loadChangeRecord(String orgId, Date start, Date end) {
        if (orgId == null || orgId.trim().isEmpty()) {
            return null;
        }
        Long org = Long.valueOf(orgId.trim());
        List<DynamicObject> mains = Store.find(TAX_MAIN, new QFilter("orgid", "=", org));
        if (mains.isEmpty()) {
            return null;
        }
        DynamicObject record = new DynamicObject(new DynamicObjectType(CHANGE));
        record.values().putAll(mains.get(0).values());
        List<DynamicObject> changes = Store.find(CHANGE, new QFilter("orgid", "=", org));
        changes.sort((a, b) -> {
            Date x = a.getDate("changedate");
            Date y = b.getDate("changedate");
            return x == null ? (y == null ? 0 : -1) : y == null ? 1 : x.compareTo(y);
        });
        for (DynamicObject change : changes) {
            Date date = change.getDate("changedate");
            if (end == null || date == null || !date.after(end)) {
                for (Map.Entry<String, Object> e : change.values().entrySet()) {
                    if (e.getValue() != null && !"id".equals(e.getKey()) && !"orgid".equals(e.getKey())) {
                        record.values().put(e.getKey(), e.getValue());
                    }
                }
            }
        }
        return record;
    }
}
