// Stand-in host (kd.bos) internals: the one in-memory store, entity name -> id -> object, that the
// data service helpers act on. Objects go in and come out as copies; references are read back as
// the stored object they name. It can be filled from a JSON file:
// { "entity": [ {field: value, ...}, ... ] }, a nested object for a reference, an array for an entry.
package kd.bos.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Map<String, Map<Object, DynamicObject>> DATA = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);
    private static final int DEPTH = 3;

    private Store() {
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    public static void clear() {
        DATA.clear();
    }

    /** Fills the store from a JSON file (see the top of this file). */
    public static void loadJson(String path) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        JSONObject root = JSON.parseObject(text, Feature.OrderedField);
        for (String entity : root.keySet()) {
            for (Object item : root.getJSONArray(entity)) {
                save(fromJson(new DynamicObjectType(entity), (JSONObject) item));
            }
        }
    }

    private static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object row : (JSONArray) v) {
                    rows.add(fromJson(rows.getDynamicObjectType(), (JSONObject) row));
                }
            } else if (v instanceof JSONObject) {
                String ref = Metadata.refEntity(type, e.getKey());
                obj.values().put(e.getKey(), fromJson(new DynamicObjectType(ref != null ? ref : e.getKey()), (JSONObject) v));
            } else {
                obj.values().put(e.getKey(), scalar(v));
            }
        }
        return obj;
    }

    private static Object scalar(Object v) {
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        return Values.isDateText(v) ? Values.toDate(v) : v;
    }

    /** Saves a copy; an object or entry row without id is given a new one, set on the original too. */
    public static DynamicObject save(DynamicObject obj) {
        assignIds(obj);
        DATA.computeIfAbsent(obj.getDataEntityType().getName(), k -> new ConcurrentHashMap<>())
                .put(key(obj.getPkValue()), copy(obj, 1));
        return obj;
    }

    private static void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || pk instanceof Number && ((Number) pk).longValue() == 0L || "".equals(pk)) {
            obj.values().put("id", newId());
        }
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }

    private static Object key(Object pk) {
        return pk instanceof Number ? (Object) ((Number) pk).longValue() : pk;
    }

    public static boolean delete(String entity, Object id) {
        Map<Object, DynamicObject> table = DATA.get(entity);
        return table != null && table.remove(key(id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id)) != null;
    }

    /** A copy of the stored object, or null. */
    public static DynamicObject get(String entity, Object id) {
        if (entity == null || id == null) {
            return null;
        }
        Object k = id instanceof String && Values.isNumber((String) id) ? Long.valueOf(((String) id).trim()) : key(id);
        Map<Object, DynamicObject> table = DATA.get(entity);
        if (table == null && entity.indexOf('.') > 0) {
            List<DynamicObject> rows = find(entity, new QFilter("id", "=", k));
            return rows.isEmpty() ? null : rows.get(0);
        }
        DynamicObject found = table == null ? null : table.get(k);
        return found == null ? null : copy(found, DEPTH);
    }

    /**
     * Copies of all stored objects of an entity that the filters accept. A name "entity.entry"
     * stands for the rows of that entry across all stored objects of the entity.
     */
    public static List<DynamicObject> find(String entity, QFilter... filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : all(entity)) {
            if (accepts(obj, filters)) {
                found.add(obj);
            }
        }
        return found;
    }

    private static List<DynamicObject> all(String entity) {
        List<DynamicObject> all = new ArrayList<>();
        Map<Object, DynamicObject> table = DATA.get(entity);
        int dot = entity.lastIndexOf('.');
        if (table == null && dot > 0) {
            for (DynamicObject owner : all(entity.substring(0, dot))) {
                all.addAll(owner.getDynamicObjectCollection(entity.substring(dot + 1)));
            }
            return all;
        }
        if (table != null) {
            for (DynamicObject stored : table.values()) {
                all.add(copy(stored, DEPTH));
            }
        }
        all.sort(Comparator.comparing(o -> String.valueOf(o.getPkValue())));
        return all;
    }

    public static boolean accepts(DynamicObject obj, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Flat rows keyed by the select list (aliases with "as"), one row per entry row where the
     * select list, the filters or the order reach into an entry.
     */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        List<String[]> columns = columns(entity, select);
        Set<String> paths = new LinkedHashSet<>();
        for (String[] c : columns) {
            paths.add(c[0]);
        }
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    f.collectProperties(paths);
                }
            }
        }
        List<String[]> order = order(orderBy);
        for (String[] o : order) {
            paths.add(o[0]);
        }
        List<DynamicObject> views = new ArrayList<>();
        for (DynamicObject obj : all(entity)) {
            for (DynamicObject view : flatten(obj, paths)) {
                if (accepts(view, filters)) {
                    views.add(view);
                }
            }
        }
        sort(views, order);
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entity), null);
        for (DynamicObject view : views) {
            DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
            for (String[] c : columns) {
                Object v = view.get(c[0]);
                if (v instanceof DynamicObject) {
                    v = ((DynamicObject) v).getPkValue();
                }
                if (!(v instanceof Collection)) {
                    row.values().put(c[1], v);
                }
            }
            rows.add(row);
        }
        return rows;
    }

    private static List<String[]> columns(String entity, String select) {
        List<String[]> columns = new ArrayList<>();
        for (String item : select.split(",")) {
            String s = item.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] parts = s.split("(?i)\\s+as\\s+");
            columns.add(new String[] {parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
        }
        return columns;
    }

    private static List<String[]> order(String orderBy) {
        List<String[]> order = new ArrayList<>();
        if (orderBy != null) {
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                if (!parts[0].isEmpty()) {
                    order.add(new String[] {parts[0], parts.length > 1 ? parts[1].toLowerCase() : "asc"});
                }
            }
        }
        return order;
    }

    public static void sort(List<DynamicObject> rows, List<String[]> order) {
        for (int i = order.size() - 1; i >= 0; i--) {
            String[] o = order.get(i);
            Comparator<DynamicObject> c = (a, b) -> {
                Object x = a.get(o[0]);
                Object y = b.get(o[0]);
                if (x == null || y == null) {
                    return x == null ? (y == null ? 0 : -1) : 1;
                }
                Integer r = Values.compare(x, y);
                return r == null ? 0 : r;
            };
            rows.sort("desc".equals(o[1]) ? c.reversed() : c);
        }
    }

    /** One view of the object per row of the entry that the paths reach (the header alone if none). */
    private static List<DynamicObject> flatten(DynamicObject obj, Set<String> paths) {
        List<DynamicObject> views = new ArrayList<>();
        views.add(obj);
        Set<String> done = new LinkedHashSet<>();
        for (String path : paths) {
            int dot = path.indexOf('.');
            if (dot < 0) {
                continue;
            }
            String head = path.substring(0, dot);
            if (done.add(head) && (obj.values().get(head) instanceof DynamicObjectCollection || Metadata.isEntry(obj.getDataEntityType(), head))) {
                List<DynamicObject> next = new ArrayList<>();
                for (DynamicObject view : views) {
                    DynamicObjectCollection entry = view.getDynamicObjectCollection(head);
                    if (entry.isEmpty()) {
                        DynamicObject v = shallow(view);
                        v.values().put(head, null);
                        next.add(v);
                    }
                    for (DynamicObject row : entry) {
                        DynamicObject v = shallow(view);
                        v.values().put(head, row);
                        next.add(v);
                    }
                }
                views = next;
            }
        }
        return views;
    }

    private static DynamicObject shallow(DynamicObject obj) {
        DynamicObject c = new DynamicObject(obj.getDataEntityType());
        c.values().putAll(obj.values());
        return c;
    }

    /** A deep copy; references are replaced by the stored object they name, down to the given depth. */
    public static DynamicObject copy(DynamicObject obj, int depth) {
        DynamicObject c = new DynamicObject(obj.getDataEntityType());
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType(), c);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row, depth));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                Map<Object, DynamicObject> table = DATA.get(ref.getDataEntityType().getName());
                DynamicObject stored = table == null || ref.getPkValue() == null ? null : table.get(key(ref.getPkValue()));
                if (depth <= 1) {
                    DynamicObject bare = new DynamicObject(ref.getDataEntityType());
                    bare.values().putAll((stored != null ? stored : ref).values());
                    v = bare;
                } else {
                    v = copy(stored != null ? stored : ref, depth - 1);
                }
            } else if (v instanceof java.util.Date) {
                v = new java.util.Date(((java.util.Date) v).getTime());
            }
            c.values().put(e.getKey(), v);
        }
        return c;
    }

    /** What the store holds, as JSON text, for printing. */
    public static String dump(String entity, Object id) {
        DynamicObject obj = get(entity, id);
        return obj == null ? "null" : JSON.toJSONString(toMap(obj), true);
    }

    public static Object toMap(DynamicObject obj) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(toMap(row));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("id", ref.getPkValue());
                for (String k : new String[] {"number", "code", "name"}) {
                    if (ref.values().get(k) != null) {
                        r.put(k, String.valueOf(ref.values().get(k)));
                    }
                }
                v = r;
            } else if (v instanceof java.util.Date) {
                v = Values.format((java.util.Date) v);
            }
            m.put(e.getKey(), v);
        }
        return m;
    }
}
