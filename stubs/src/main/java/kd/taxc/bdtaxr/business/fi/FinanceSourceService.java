// Stand-in for the shared tax module (kd.taxc.bdtaxr): the finance-source fetch. The fetch engine
// (periods, accounting-org relations, dimension plans) is not rebuilt: a fetch reads the data-source
// table's entity (tctb_custom_datasource: name) from the host stand-in's store with the caller's select list
// and filters, and the dimension fetch puts all its rows in one group for the org.
package kd.taxc.bdtaxr.business.fi;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class FinanceSourceService {
    private static DynamicObjectCollection rows(Long tableId, String selectFields, List<QFilter> filters) {
        DynamicObject table = tableId == null ? null : Store.get("tctb_custom_datasource", tableId);
        String entity = table == null ? null : table.getString("name");
        if (entity == null) {
            return new DynamicObjectCollection();
        }
        return Store.query(entity, selectFields, filters == null ? new QFilter[0] : filters.toArray(new QFilter[0]), null);
    }

    /** General-ledger entities (names starting "gl_") are finance sources. */
    public boolean isFinanceSource(String entity) {
        return entity != null && entity.startsWith("gl_");
    }

    public DataSet fetchData(Long orgId, Date startDate, Date endDate, Long tableId, String selectFields, List<QFilter> filters,
            String accessLogic, Long categoryId) {
        return new DataSet(rows(tableId, selectFields, filters));
    }

    /**
     * "group": grouping key (the org id as text) -> its rows (no group when there are none);
     * "dimension": key -> dimension id (0); "orgkey": the row field naming the accounting org
     * (none here); "dimensionplan": 0 (no plan); "defaultkey" and "defaultorgid": the org.
     */
    public Map<String, Object> dimensionFetchData(Long orgId, Date startDate, Date endDate, Long tableId, String selectFields,
            List<QFilter> filters, String advancedConfJson, Long categoryId, boolean byDimension, Map<String, Object> params) {
        String key = String.valueOf(orgId);
        DynamicObjectCollection found = rows(tableId, selectFields, filters);
        Map<String, DataSet> group = new HashMap<>();
        if (!found.isEmpty()) {
            group.put(key, new DataSet(found));
        }
        Map<String, Long> dimension = new HashMap<>();
        dimension.put(key, 0L);
        Map<String, Object> result = new HashMap<>();
        result.put("group", group);
        result.put("dimension", dimension);
        result.put("orgkey", null);
        result.put("dimensionplan", 0L);
        result.put("defaultkey", key);
        result.put("defaultorgid", orgId);
        return result;
    }

    /** The business data a flex dimension value points at: each referenced object it holds. */
    public static List<DynamicObject> getBizDimension(DynamicObject busdimension) {
        List<DynamicObject> list = new ArrayList<>();
        if (busdimension != null) {
            for (Object v : busdimension.values().values()) {
                if (v instanceof DynamicObject) {
                    list.add((DynamicObject) v);
                }
            }
        }
        return list;
    }
}
