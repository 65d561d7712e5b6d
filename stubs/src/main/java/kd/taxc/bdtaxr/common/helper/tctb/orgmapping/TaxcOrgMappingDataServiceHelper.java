// Stand-in for the shared tax module (kd.taxc.bdtaxr): an org's mappings of business data to tax
// dimensions, read from the host stand-in's store (tctb_org_mapping: org, taxtype (category id),
// startdate, enddate, mappingmeta (the business entity), entryentity rows with businessid, dimension
// (business dimension id) and isdefault).
package kd.taxc.bdtaxr.common.helper.tctb.orgmapping;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcOrgMappingDataServiceHelper {
    private static List<DynamicObject> mappings(Long orgId, Long categoryId, Date start, Date end) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject m : Store.find("tctb_org_mapping", new QFilter("org", "=", orgId), new QFilter("taxtype", "=", categoryId))) {
            Date from = m.getDate("startdate");
            Date to = m.getDate("enddate");
            if ((from == null || end == null || !from.after(end)) && (to == null || start == null || !to.before(start))) {
                found.add(m);
            }
        }
        return found;
    }

    private static Map<String, Object> detail(DynamicObject row) {
        Map<String, Object> d = new HashMap<>();
        Object business = row.get("businessid");
        d.put("businessid", business instanceof DynamicObject ? ((DynamicObject) business).getPkValue() : business);
        d.put("dimension", row.getString("dimension"));
        d.put("isdefault", row.getBoolean("isdefault"));
        return d;
    }

    /** Mapped business rows, listed under their dimension id and under their business entity. */
    public static TaxResult<Map<String, List<Map<String, Object>>>> getOrgMappingByOrgIdAndCategoryId(Long orgId, Long categoryId, Date start, Date end) {
        Map<String, List<Map<String, Object>>> map = new LinkedHashMap<>();
        for (DynamicObject m : mappings(orgId, categoryId, start, end)) {
            for (DynamicObject row : m.getDynamicObjectCollection("entryentity")) {
                Map<String, Object> d = detail(row);
                List<String> keys = new ArrayList<>();
                if (d.get("dimension") != null) {
                    keys.add((String) d.get("dimension"));
                }
                keys.add(m.getString("mappingmeta"));
                for (String key : keys) {
                    if (!map.containsKey(key)) {
                        map.put(key, new ArrayList<Map<String, Object>>());
                    }
                    map.get(key).add(d);
                }
            }
        }
        return new TaxResult<>(map);
    }

    /** One map per mapping: "mappingMeta" (business entity) and "detail" (its rows). */
    public static TaxResult<List<Map<String, Object>>> getOrgMappingInfoByOrgIdAndCategoryId(Long orgId, Long categoryId, Date start, Date end) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject m : mappings(orgId, categoryId, start, end)) {
            List<Map<String, Object>> details = new ArrayList<>();
            for (DynamicObject row : m.getDynamicObjectCollection("entryentity")) {
                details.add(detail(row));
            }
            Map<String, Object> info = new HashMap<>();
            info.put("mappingMeta", m.getString("mappingmeta"));
            info.put("detail", details);
            list.add(info);
        }
        return new TaxResult<>(list);
    }
}
