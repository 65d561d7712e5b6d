// Stand-in for the shared tax module (kd.taxc.bdtaxr): administrative divisions
// (bd_admindivision: name, parent) read from the host stand-in's store.
package kd.taxc.bdtaxr.common.helper.bd.admindivision;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class AdminDivisionDataServiceHelper {
    /** Per division id, the names on its path from the top division down to it. */
    @SuppressWarnings("rawtypes")
    public static TaxResult<Map> getPathNameByIds(List<Long> ids) {
        Map<Long, List<String>> paths = new HashMap<>();
        for (Long id : ids) {
            LinkedList<String> names = new LinkedList<>();
            DynamicObject division = id == null ? null : Store.get("bd_admindivision", id);
            for (int depth = 0; division != null && depth < 10; depth++) {
                names.addFirst(division.getString("name"));
                Object parent = division.get("parent");
                division = parent instanceof DynamicObject ? Store.get("bd_admindivision", ((DynamicObject) parent).getPkValue()) : null;
            }
            if (!names.isEmpty()) {
                paths.put(id, names);
            }
        }
        return new TaxResult<Map>(paths);
    }
}
