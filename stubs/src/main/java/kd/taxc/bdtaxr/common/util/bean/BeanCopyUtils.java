// Stand-in for the shared tax module (kd.taxc.bdtaxr): copies data objects field by field, written from the module's callers.
package kd.taxc.bdtaxr.common.util.bean;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** References are shared, dates and entry rows are copied. */
public class BeanCopyUtils {

    /** Copies every field of source onto target, the id and the entries (row by row) included. */
    public static void copyDynamicObject(DynamicObject source, DynamicObject target) {
        copy(source, target, true, true);
    }

    /** Copies the header fields, the id included, but no entry. */
    public static void copyDynamicObjectWithoutEntity(DynamicObject source, DynamicObject target) {
        copy(source, target, false, true);
    }

    /** A new object of the same type with every field and entry row, but without any id (saving gives new ones). */
    public static DynamicObject copyDataExcludePKId(DynamicObject source) {
        DynamicObject target = new DynamicObject(source.getDataEntityType());
        copy(source, target, true, false);
        return target;
    }

    private static void copy(DynamicObject source, DynamicObject target, boolean entries, boolean withId) {
        for (Map.Entry<String, Object> e : source.values().entrySet()) {
            String name = e.getKey();
            Object v = e.getValue();
            if (!withId && "id".equals(name)) {
                continue;
            }
            if (v instanceof DynamicObjectCollection) {
                if (entries) {
                    DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                    rows.clear();
                    for (DynamicObject row : (DynamicObjectCollection) v) {
                        DynamicObject copy = new DynamicObject(rows.getDynamicObjectType());
                        copy(row, copy, true, withId);
                        rows.add(copy);
                    }
                }
            } else if (v instanceof Date) {
                target.values().put(name, new Date(((Date) v).getTime()));
            } else {
                target.values().put(name, v);
            }
        }
    }
}
