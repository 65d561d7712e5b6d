// Stand-in for the shared tax module (kd.taxc.bdtaxr): filters of the fetch engine. Reads the data
// source mappings (tctb_datasource_mapping: taxcategory, datasource, fieldkey, taxorg, value,
// startdate, enddate; an empty date is open) from the in-memory store.
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class EngineCalcFilterService {
    private static final String MAPPING = "tctb_datasource_mapping";

    private static List<DynamicObject> mappings(Long taxCategoryId, Long dataSourceId, List<Long> orgs, Date start, Date end) {
        List<DynamicObject> found = new ArrayList<>();
        QFilter filter = new QFilter("taxcategory", "=", taxCategoryId).and(new QFilter("datasource", "=", dataSourceId));
        if (orgs != null) {
            filter.and(new QFilter("taxorg", "in", orgs));
        }
        for (DynamicObject row : Store.find(MAPPING, filter)) {
            Date from = row.getDate("startdate");
            Date to = row.getDate("enddate");
            if ((from == null || end == null || !from.after(end)) && (to == null || start == null || !to.before(start))) {
                found.add(row);
            }
        }
        return found;
    }

    /** The mapped values of the orgs as an "in" filter on the mapping's field, or null without mappings. */
    public static QFilter getMappingQfilter(Long taxCategoryId, Long dataSourceId, List<Long> orgs, Date start, Date end) {
        List<DynamicObject> rows = mappings(taxCategoryId, dataSourceId, orgs, start, end);
        if (rows.isEmpty()) {
            return null;
        }
        Set<Object> values = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            values.add(row.get("value"));
        }
        return new QFilter(rows.get(0).getString("fieldkey"), "in", new ArrayList<>(values));
    }

    /** "mappingList": tax org id -> its mapped values; "fieldkey": the field the values are of. */
    public static Map<String, Object> getMappingResult(Long taxCategoryId, Long dataSourceId, List<Long> orgs, Date start, Date end) {
        Map<Long, List<Object>> byOrg = new LinkedHashMap<>();
        String fieldKey = null;
        for (DynamicObject row : mappings(taxCategoryId, dataSourceId, orgs, start, end)) {
            byOrg.computeIfAbsent(row.getLong("taxorg"), k -> new ArrayList<>()).add(row.get("value"));
            fieldKey = row.getString("fieldkey");
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("mappingList", byOrg);
        result.put("fieldkey", fieldKey);
        return result;
    }

    /**
     * The orgs plus the orgs related to each of them in the relation map (keyed by the org id as
     * text); without a map the orgs as given.
     */
    public static List<Long> getOrgListByRelation(Map<String, List<Long>> orgRelationMap, List<Long> orgs, String entryName,
            String entityKey, String orgFieldName) {
        if (orgRelationMap == null || orgRelationMap.isEmpty()) {
            return orgs;
        }
        Set<Long> all = new LinkedHashSet<>(orgs);
        for (Long org : orgs) {
            List<Long> related = orgRelationMap.get(String.valueOf(org));
            if (related != null) {
                all.addAll(related);
            }
        }
        return new ArrayList<>(all);
    }
}
