// Stand-in host (kd.bos) internals: the one in-memory store, entity name -> id -> object, that the
// data service helpers act on. Objects go in and come out as copies; references are read back as
// the stored object they name. It can be filled from a JSON file:
// { "entity": [ {field: value, ...}, ... ] }, a nested object for a reference, an array for an entry.
// Entities that the bindings file names as views of one stored bill (store.<entity>=<entity>) share its table.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Keeps every saved object as a deep copy in a static in-memory map, keyed by entity table and
 * then by numeric or text id, so the data exists only in this process and is gone after clear or
 * exit, unlike the kd.bos platform, which keeps its objects in a database; queries, filters,
 * sorting and aggregates are all evaluated here over those copies rather than as SQL.
 */
public final class Store {
    private static final Map<String, Map<Object, DynamicObject>> DATA = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);
    private static final int DEPTH = 3;
    private static final Pattern AGGREGATE = Pattern.compile("(?i)(sum|count|max|min|avg)\\s*\\(\\s*(?:(distinct)\\s+)?([\\w.]+|\\*)\\s*\\)");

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
            String mulRef = Metadata.mulRefEntity(type, e.getKey());
            if (v instanceof JSONArray && mulRef != null) {
                List<Object> refs = new ArrayList<>();
                for (Object item : (JSONArray) v) {
                    refs.add(item instanceof JSONObject ? fromJson(new DynamicObjectType(mulRef), (JSONObject) item) : scalar(item));
                }
                obj.set(e.getKey(), refs);
            } else if (v instanceof JSONArray) {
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
        DATA.computeIfAbsent(table(obj.getDataEntityType().getName()), k -> new ConcurrentHashMap<>())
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

    /**
     * The table an entity is kept in: entities that are views of one stored bill (bindings
     * store.<entity>=<entity>) share its table; any other entity has its own.
     */
    private static String table(String entity) {
        String base = entity == null ? null : Metadata.get("store." + entity);
        return base != null ? base : entity;
    }

    public static boolean delete(String entity, Object id) {
        Map<Object, DynamicObject> table = DATA.get(table(entity));
        return table != null && table.remove(key(id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id)) != null;
    }

    /** A copy of the stored object, or null. */
    public static DynamicObject get(String entity, Object id) {
        if (entity == null || id == null) {
            return null;
        }
        Object k = id instanceof String && Values.isNumber((String) id) ? Long.valueOf(((String) id).trim()) : key(id);
        Map<Object, DynamicObject> table = DATA.get(table(entity));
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
        Map<Object, DynamicObject> table = DATA.get(table(entity));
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
        boolean aggregate = false;
        for (String[] c : columns) {
            Matcher m = AGGREGATE.matcher(c[0]);
            aggregate |= m.matches();
            String path = m.matches() ? m.group(3) : c[0];
            if (!"*".equals(path) && !isLiteral(path)) {
                paths.add(path);
            }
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
        DynamicObjectType rowType = aggregate ? new DynamicObjectType(entity) : new DynamicObjectType(entity, selected(entity, columns, views));
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject view : views) {
            DynamicObject row = new DynamicObject(rowType);
            for (String[] c : columns) {
                Matcher m = AGGREGATE.matcher(c[0]);
                Object v = isLiteral(c[0]) ? literal(c[0]) : !m.matches() ? view.get(c[0])
                        : "*".equals(m.group(3)) ? 1L : view.get(m.group(3));
                if (v instanceof DynamicObject) {
                    v = ((DynamicObject) v).getPkValue();
                }
                if (!(v instanceof Collection)) {
                    row.values().put(c[1], v);
                }
            }
            rows.add(row);
        }
        return aggregate ? aggregate(entity, columns, rows) : rows;
    }

    /** A query row's fields: the selected columns, typed by their field spec, else by their first value. */
    private static kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection selected(String entity, List<String[]> columns, List<DynamicObject> views) {
        kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection props = new kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection();
        DynamicObjectType type = new DynamicObjectType(entity);
        for (String[] c : columns) {
            String spec = isLiteral(c[0]) ? null : Metadata.field(type, c[0]);
            Class<?> cls = "date".equals(spec) ? java.util.Date.class : "decimal".equals(spec) ? java.math.BigDecimal.class : null;
            for (int i = 0; cls == null && i < views.size(); i++) {
                Object v = isLiteral(c[0]) ? literal(c[0]) : views.get(i).get(c[0]);
                cls = v instanceof DynamicObject ? Long.class : v == null || v instanceof Collection ? null : v.getClass();
            }
            if (cls == null) {
                cls = String.class;
            }
            props.add(new kd.bos.entity.property.FieldProp(c[1], cls));
        }
        return props;
    }

    /**
     * Rows of a select list with aggregates (sum, count, max, min, avg): one row per distinct value
     * of the plain columns, or a single row when all columns are aggregates.
     */
    private static DynamicObjectCollection aggregate(String entity, List<String[]> columns, List<DynamicObject> rows) {
        Map<List<Object>, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            List<Object> key = new ArrayList<>();
            for (String[] c : columns) {
                if (!AGGREGATE.matcher(c[0]).matches()) {
                    key.add(row.values().get(c[1]));
                }
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        if (groups.isEmpty() && columns.stream().allMatch(c -> AGGREGATE.matcher(c[0]).matches())) {
            groups.put(new ArrayList<>(), new ArrayList<>());
        }
        DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(entity), null);
        for (List<DynamicObject> group : groups.values()) {
            DynamicObject out = new DynamicObject(new DynamicObjectType(entity));
            for (String[] c : columns) {
                Matcher m = AGGREGATE.matcher(c[0]);
                if (!m.matches()) {
                    out.values().put(c[1], group.get(0).values().get(c[1]));
                    continue;
                }
                String fn = m.group(1).toLowerCase();
                List<Object> values = new ArrayList<>();
                for (DynamicObject row : group) {
                    Object v = row.values().get(c[1]);
                    if (v != null && (m.group(2) == null || !values.contains(v))) {
                        values.add(v);
                    }
                }
                out.values().put(c[1], aggregateValue(fn, values));
            }
            result.add(out);
        }
        return result;
    }

    private static Object aggregateValue(String fn, List<Object> values) {
        if ("count".equals(fn)) {
            return (long) values.size();
        }
        if (values.isEmpty()) {
            return null;
        }
        if ("max".equals(fn) || "min".equals(fn)) {
            Object best = values.get(0);
            for (Object v : values) {
                Integer c = Values.compare(v, best);
                if (c != null && ("max".equals(fn) ? c > 0 : c < 0)) {
                    best = v;
                }
            }
            return best;
        }
        java.math.BigDecimal sum = java.math.BigDecimal.ZERO;
        for (Object v : values) {
            java.math.BigDecimal d = Values.toDecimal(v);
            sum = d == null ? sum : sum.add(d);
        }
        return "avg".equals(fn) ? sum.divide(java.math.BigDecimal.valueOf(values.size()), 10, java.math.RoundingMode.HALF_UP) : sum;
    }

    /** Whether a select item is a constant: a number or a text in single quotes. */
    private static boolean isLiteral(String expr) {
        return expr.length() >= 2 && expr.startsWith("'") && expr.endsWith("'") || expr.matches("-?\\d+(\\.\\d+)?");
    }

    private static Object literal(String expr) {
        if (expr.startsWith("'")) {
            return expr.substring(1, expr.length() - 1).replace("''", "'");
        }
        return expr.contains(".") ? (Object) new java.math.BigDecimal(expr) : (Object) Long.valueOf(expr);
    }

    /** The column names that a select list gives its rows (the alias, else the path). */
    public static List<String> aliases(String select) {
        List<String> names = new ArrayList<>();
        for (String[] c : columns(null, select)) {
            names.add(c[1]);
        }
        return names;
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
    /** The stored entry row that a reference to "entity.entry" names, or null. */
    private static DynamicObject storedRow(String name, Object pk) {
        int dot = name.lastIndexOf('.');
        Map<Object, DynamicObject> owners = dot > 0 ? DATA.get(name.substring(0, dot)) : null;
        if (owners == null) {
            return null;
        }
        for (DynamicObject owner : owners.values()) {
            Object rows = owner.values().get(name.substring(dot + 1));
            if (rows instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) rows) {
                    if (pk.equals(key(row.getPkValue()))) {
                        return row;
                    }
                }
            }
        }
        return null;
    }

    public static DynamicObject copy(DynamicObject obj, int depth) {
        DynamicObject c = new DynamicObject(obj.getDataEntityType());
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectType rowType = ((DynamicObjectCollection) v).getDynamicObjectType();
                DynamicObjectCollection rows = v instanceof MulBasedataDynamicObjectCollection
                        ? new MulBasedataDynamicObjectCollection(rowType, c) : new DynamicObjectCollection(rowType, c);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row, depth));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                Map<Object, DynamicObject> table = DATA.get(table(ref.getDataEntityType().getName()));
                DynamicObject stored = table == null || ref.getPkValue() == null ? null : table.get(key(ref.getPkValue()));
                if (table == null && stored == null && ref.getPkValue() != null) {
                    stored = storedRow(ref.getDataEntityType().getName(), key(ref.getPkValue()));
                }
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
