// Stand-in host (kd.bos) internals: value conversions and comparisons shared by the data object,
// the filter and the store.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public final class Values {
    private Values() {
    }

    public static long toLong(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof String && !((String) v).trim().isEmpty()) {
            return new BigDecimal(((String) v).trim()).longValue();
        }
        return 0L;
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public static BigDecimal toDecimal(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof String && isNumber((String) v)) {
            return new BigDecimal(((String) v).trim());
        }
        return null;
    }

    public static Date toDate(Object v) {
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof String && !((String) v).isEmpty()) {
            String s = (String) v;
            try {
                return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
            } catch (ParseException e) {
                return null;
            }
        }
        if (v instanceof Long) {
            return new Date((Long) v);
        }
        return null;
    }

    public static String format(Date d) {
        String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
        return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
    }

    public static boolean isDateText(Object v) {
        return v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?");
    }

    static boolean isNumber(String s) {
        return s.trim().matches("-?\\d+(\\.\\d+)?");
    }

    /** Equality as a database compares a column with a parameter. */
    public static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == null && b == null;
        }
        Integer c = compare(a, b);
        return c != null ? c == 0 : a.toString().equals(b.toString());
    }

    /** Ordering of two values, or null when they do not compare. */
    public static Integer compare(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = toDate(a);
            Date y = toDate(b);
            return x == null || y == null ? null : x.compareTo(y);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        BigDecimal x = toDecimal(a);
        BigDecimal y = toDecimal(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number || isNumber(a.toString()) && isNumber(b.toString()))) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    /** Every value a dotted path reaches, fanning out over the rows of entries on the way. */
    public static List<Object> resolveAll(Object from, String path) {
        if (from instanceof Collection) {
            List<Object> all = new ArrayList<>();
            for (Object o : (Collection<?>) from) {
                all.addAll(resolveAll(o, path));
            }
            return all;
        }
        if (!(from instanceof DynamicObject)) {
            return Collections.singletonList(null);
        }
        DynamicObject obj = (DynamicObject) from;
        if (obj.values().containsKey(path)) {
            Object v = obj.values().get(path);
            return v instanceof Collection ? new ArrayList<Object>((Collection<?>) v) : Collections.singletonList(v);
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            return Collections.singletonList(obj.get(path));
        }
        Object head = obj.get(path.substring(0, dot));
        if (head instanceof Collection && ((Collection<?>) head).isEmpty()) {
            return Collections.singletonList(null);
        }
        return resolveAll(head, path.substring(dot + 1));
    }
}
