// Stand-in for the shared tax module (kd.taxc.bdtaxr): field lists of an entity and cell colours, written from the module's callers.
package kd.taxc.bdtaxr.common.util.metadata;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Metadata;
import kd.bos.host.Store;

/**
 * The stand-in host has no full entity metadata: an entity's fields are those the bindings file
 * declares for it plus those its stored objects hold, always with "id" first.
 */
public class MetadataUtil {

    /** The header fields, comma-separated (no entry). */
    public static String getAllFieldToQuery(String entity) {
        return String.join(",", fields(entity, false));
    }

    /** The header fields and, as "entry.field", the fields of each entry, comma-separated. */
    public static String getAllSubFieldString(String entity) {
        return String.join(",", fields(entity, true));
    }

    /** Colours one cell of a grid's row (e.g. "#DCFAE4"). */
    public static void setCellColor(EntryGrid grid, int rowIndex, String fieldKey, String color) {
        CellStyle style = new CellStyle();
        style.setRow(rowIndex);
        style.setFieldKey(fieldKey);
        style.setBackColor(color);
        grid.setCellStyle(Collections.singletonList(style));
    }

    private static Set<String> fields(String entity, boolean entries) {
        DynamicObjectType type = new DynamicObjectType(entity);
        Set<String> header = new LinkedHashSet<>();
        Set<String> entryNames = new LinkedHashSet<>();
        header.add("id");
        for (IDataEntityProperty p : Metadata.properties(type)) {
            if (Metadata.isEntry(type, p.getName())) {
                entryNames.add(p.getName());
            } else {
                header.add(p.getName());
            }
        }
        Map<String, Set<String>> entryFields = new LinkedHashMap<>();
        for (DynamicObject obj : Store.find(entity)) {
            for (Map.Entry<String, Object> e : obj.values().entrySet()) {
                if (e.getValue() instanceof DynamicObjectCollection) {
                    entryNames.add(e.getKey());
                    Set<String> names = entryFields.computeIfAbsent(e.getKey(), k -> new LinkedHashSet<String>());
                    for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                        names.addAll(row.values().keySet());
                    }
                } else {
                    header.add(e.getKey());
                }
            }
        }
        header.removeAll(entryNames);
        Set<String> all = new LinkedHashSet<>(header);
        if (entries) {
            for (String entry : entryNames) {
                Set<String> names = new LinkedHashSet<>();
                names.add("id");
                for (IDataEntityProperty p : Metadata.properties(Metadata.entryType(type, entry))) {
                    names.add(p.getName());
                }
                names.addAll(entryFields.getOrDefault(entry, Collections.<String>emptySet()));
                for (String n : names) {
                    all.add(entry + "." + n);
                }
            }
        }
        return all;
    }
}
