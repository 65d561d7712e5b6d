// Stand-in for the host platform (kd.bos): a query condition, evaluated for real against stored
// objects. and/or change the filter in place and return it; as in the SQL the host writes,
// "and" binds tighter than "or".
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Values;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    /** A constant expression such as "1=1" or "1!=1". */
    public static QFilter of(String expression, Object... params) {
        // Spaces are dropped and the expression only ever becomes a constant filter: true when the
        // two sides of "=" are the same text, or differ for "!=" or "<>", and false otherwise. So
        // "1=1" is true and "1!=1" is false, and params are never read. The host's QFilter.of
        // differs here, since it parses field expressions and binds params to their "?"
        // placeholders.
        String e = expression.replace(" ", "");
        String[] parts = e.split("!=|<>|=");
        boolean same = parts.length == 2 && parts[0].equals(parts[1]);
        boolean truth = e.contains("!=") || e.contains("<>") ? !same : same;
        return new QFilter("1", "=", truth ? "1" : "0");
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[] {"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[] {"or", other});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** The filter as text that fromSerializedString reads back. */
    public String toSerializedString() {
        return kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(this);
    }

    public static QFilter fromSerializedString(String text) {
        return (QFilter) kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(text);
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Adds every property path this filter and its nested filters read. */
    public void collectProperties(Set<String> paths) {
        if (!"1".equals(property)) {
            paths.add(property);
        }
        for (Object[] n : nests) {
            ((QFilter) n[1]).collectProperties(paths);
        }
    }

    /** Whether the object meets the filter (the stand-in's evaluation). */
    public boolean test(DynamicObject obj) {
        boolean any = false;
        boolean group = self(obj);
        for (Object[] n : nests) {
            boolean next = ((QFilter) n[1]).test(obj);
            if ("and".equals(n[0])) {
                group = group && next;
            } else {
                any = any || group;
                group = next;
            }
        }
        return any || group;
    }

    private boolean self(DynamicObject obj) {
        if ("1".equals(property)) {
            return "1".equals(value);
        }
        for (Object v : Values.resolveAll(obj, property)) {
            if (matches(v)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isZero(Object x) {
        return x instanceof Number && ((Number) x).longValue() == 0L && !(x instanceof java.math.BigDecimal && ((java.math.BigDecimal) x).signum() != 0);
    }

    private boolean matches(Object v) {
        switch (cp) {
            case "is null":
                return v == null || "".equals(v) || (v instanceof DynamicObject && ((DynamicObject) v).getPkValue() == null);
            case "is not null":
                return !(v == null || "".equals(v));
            case "=":
                // the host keeps an empty reference or number field as 0
                if (v == null && isZero(value)) {
                    return true;
                }
                return value == null ? v == null : Values.same(v, value);
            case "!=":
            case "<>":
                // the host keeps text fields non-null (blank when empty), so an unset text field
                // differs from any non-blank text
                if (v == null && value instanceof String) {
                    return !((String) value).trim().isEmpty();
                }
                return value == null ? v != null : v != null && !Values.same(v, value);
            case "in":
                return values().stream().anyMatch(x -> Values.same(v, x) || v == null && isZero(x));
            case "not in":
                return v != null && values().stream().noneMatch(x -> Values.same(v, x));
            case "like":
                return v != null && like(v.toString());
            case "not like":
                return v == null || !like(v.toString());
            default:
                Integer c = Values.compare(v, value);
                if (c == null) {
                    return false;
                }
                switch (cp) {
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    default:
                        throw new IllegalArgumentException("operator " + cp);
                }
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> l = new ArrayList<>();
            for (long x : (long[]) value) {
                l.add(x);
            }
            return l;
        }
        return Collections.singletonList(value);
    }

    private boolean like(String text) {
        String pattern = String.valueOf(value);
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            re.append(ch == '%' ? ".*" : ch == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(ch)));
        }
        return text.matches(re.toString());
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] n : nests) {
            s.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return s.toString();
    }
}
