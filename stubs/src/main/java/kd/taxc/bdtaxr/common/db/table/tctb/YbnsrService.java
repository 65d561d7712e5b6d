// Stand-in for the shared tax module (kd.taxc.bdtaxr): finds declarations in the host stand-in's
// store: tcvat_nsrxx (id, org, type, skssqq, skssqz) and other declaration mains (org, templatetype,
// skssqq, skssqz).
package kd.taxc.bdtaxr.common.db.table.tctb;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class YbnsrService {
    private static final String NSRXX = "tcvat_nsrxx";

    public static DynamicObject queryYbnsr(String sbbid) {
        return sbbid == null || sbbid.trim().isEmpty() ? null : Store.get(NSRXX, sbbid);
    }

    /** The tcvat_nsrxx of the org, template type and period; each params entry is one more equality. */
    public static DynamicObject queryYbnsr(String orgId, String templateType, String startDate, String endDate, Map<String, Object> params) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("type", "=", templateType));
        filters.add(new QFilter("skssqq", "=", startDate));
        filters.add(new QFilter("skssqz", "=", endDate));
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                filters.add(new QFilter(e.getKey(), "=", e.getValue()));
            }
        }
        List<DynamicObject> found = Store.find(NSRXX, filters.toArray(new QFilter[0]));
        return found.isEmpty() ? null : found.get(0);
    }

    /** The declaration in the entity for the org, template type and period that also meets the extra filter. */
    public static DynamicObject queryMultiDeclareMain(String entity, long orgId, String templateType, String startDate, String endDate, QFilter extra) {
        List<DynamicObject> found = Store.find(entity, new QFilter("org", "=", orgId), new QFilter("templatetype", "=", templateType),
                new QFilter("skssqq", "=", startDate), new QFilter("skssqz", "=", endDate), extra);
        return found.isEmpty() ? null : found.get(0);
    }
}
