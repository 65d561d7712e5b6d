// Stand-in for the shared tax module (kd.taxc.bdtaxr): turns a stored filter condition (JSON text) into a QFilter, written from the module's callers.
package kd.taxc.bdtaxr.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;

/**
 * The condition text is {"filterRow":[row, ...]} or just [row, ...]. A row is
 * {"fieldName":"org.number", "compareType":"=", "value":"x" | ["a","b"], "logic":"and" | "or",
 * "leftBracket":"(", "rightBracket":")"}: logic joins the row to what comes before it (default
 * "and"); brackets group rows; "and" binds tighter than "or". compareType is one of the host's
 * operators: = != <> > >= < <= in, not in, like, not like, is null, is not null. A value list of one
 * item is a single value, except for "in" and "not in", which always take a list. Numbers are
 * longs or decimals. Blank text or no rows gives null.
 */
public class FilterBuilderUtils {

    /** The condition as a QFilter on the entity's fields (the stand-in needs no field metadata to evaluate it). */
    public static QFilter buildFilter(String conditionJson, String entity) {
        if (conditionJson == null || conditionJson.trim().isEmpty()) {
            return null;
        }
        Object parsed = JSON.parse(conditionJson);
        JSONArray rows = parsed instanceof JSONArray ? (JSONArray) parsed : ((JSONObject) parsed).getJSONArray("filterRow");
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        Parser p = new Parser(rows);
        QFilter filter = p.group();
        while (p.pos < p.rows.size()) {
            String logic = p.rows.get(p.pos).getString("logic");
            filter = p.join(filter, logic, p.group());
        }
        return filter;
    }

    private static int count(String text, char c) {
        int n = 0;
        if (text != null) {
            for (char ch : text.toCharArray()) {
                if (ch == c) {
                    n++;
                }
            }
        }
        return n;
    }

    private static QFilter condition(JSONObject row) {
        String cp = row.getString("compareType");
        cp = cp == null ? "=" : cp.trim().toLowerCase();
        String field = row.getString("fieldName");
        if ("is null".equals(cp) || "is not null".equals(cp)) {
            return new QFilter(field, cp, null);
        }
        Object raw = row.get("value");
        List<Object> values = new ArrayList<>();
        if (raw instanceof JSONArray) {
            for (Object v : (JSONArray) raw) {
                values.add(scalar(v));
            }
        } else if (raw != null) {
            values.add(scalar(raw));
        }
        boolean list = "in".equals(cp) || "not in".equals(cp);
        Object value = list || values.size() > 1 ? values : values.isEmpty() ? null : values.get(0);
        return new QFilter(field, cp, value);
    }

    private static Object scalar(Object v) {
        if (v instanceof JSONObject && ((JSONObject) v).containsKey("value")) {
            v = ((JSONObject) v).get("value");
        }
        return v instanceof Integer ? ((Integer) v).longValue() : v;
    }

    /** Reads rows into nested groups, one group per pair of brackets. */
    private static final class Parser {
        private final List<JSONObject> rows = new ArrayList<>();
        private final int[] opens;
        private int pos;
        private int pendingClose;
        /** Bracketed groups: and/or would change them in place, so they are wrapped before being extended. */
        private final Set<QFilter> closed = Collections.newSetFromMap(new IdentityHashMap<QFilter, Boolean>());

        Parser(JSONArray array) {
            for (Object o : array) {
                rows.add((JSONObject) o);
            }
            opens = new int[rows.size()];
            for (int i = 0; i < opens.length; i++) {
                opens[i] = count(rows.get(i).getString("leftBracket"), '(');
            }
        }

        QFilter group() {
            QFilter acc = null;
            while (pos < rows.size()) {
                String logic = rows.get(pos).getString("logic");
                QFilter term;
                if (opens[pos] > 0) {
                    opens[pos]--;
                    term = group();
                } else {
                    JSONObject row = rows.get(pos);
                    term = condition(row);
                    pendingClose = count(row.getString("rightBracket"), ')');
                    pos++;
                }
                acc = join(acc, logic, term);
                if (pendingClose > 0) {
                    pendingClose--;
                    closed.add(acc);
                    return acc;
                }
            }
            return acc;
        }

        QFilter join(QFilter left, String logic, QFilter right) {
            if (left == null || right == null) {
                return left == null ? right : left;
            }
            if (closed.contains(left)) {
                left = QFilter.of("1=1").and(left);
            }
            return "or".equalsIgnoreCase(logic) ? left.or(right) : left.and(right);
        }
    }
}
