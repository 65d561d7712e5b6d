// Stand-in for the shared tax module (kd.taxc.bdtaxr): the state fields of a fetch table; reads tctb_custom_datasource (id; entryentity.fieldname, orgstate, datastate, yearstate, monthstate) from the host stand-in's store.
package kd.taxc.bdtaxr.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class RuleConfigUtils {

    private static final String[] STATES = {"orgstate", "datastate", "yearstate", "monthstate"};

    /**
     * State key ("orgstate", "datastate", "yearstate", "monthstate") -> the field name of the
     * table's entry row flagged "true" for it (the last such row wins). Keys without a flagged row
     * are absent; an unknown table gives an empty map.
     */
    public static Map<String, String> get(Long tableId) {
        Map<String, String> map = new HashMap<>(8);
        DynamicObject table = Store.get("tctb_custom_datasource", tableId);
        if (table == null) {
            return map;
        }
        for (DynamicObject row : table.getDynamicObjectCollection("entryentity")) {
            for (String state : STATES) {
                if (row.getBoolean(state)) {
                    map.put(state, row.getString("fieldname"));
                }
            }
        }
        return map;
    }
}
