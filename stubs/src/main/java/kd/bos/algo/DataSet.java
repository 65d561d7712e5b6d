// Stand-in for the host platform (kd.bos): a forward-only set of rows from a query. Its SQL
// (executeSql) runs in an in-memory H2 database, reached through JDBC only: the rows go into a
// table, the statement runs against it, and the result comes back as a new DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private static final AtomicLong DATABASES = new AtomicLong();
    private static final String TABLE = "ds";
    private final List<String> columns;
    private final List<Map<String, Object>> rows = new ArrayList<>();
    private int next;

    public DataSet(List<DynamicObject> objects) {
        Set<String> names = new LinkedHashSet<>();
        for (DynamicObject o : objects) {
            rows.add(new LinkedHashMap<>(o.values()));
            names.addAll(o.values().keySet());
        }
        this.columns = new ArrayList<>(names);
    }

    /** Rows keyed by the given columns (kept even when there are no rows). */
    public DataSet(List<String> columns, List<Map<String, Object>> rows) {
        this.columns = new ArrayList<>(columns);
        for (Map<String, Object> row : rows) {
            this.rows.add(new LinkedHashMap<>(row));
        }
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return new Row(rows.get(next++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        next = rows.size();
    }

    public RowMeta getRowMeta() {
        return new RowMeta(columns);
    }

    /** A new DataSet of the rows not read yet; this one is left as it is. */
    public DataSet copy() {
        return new DataSet(columns, rows.subList(next, rows.size()));
    }

    /** A new DataSet of the rows not read yet, each distinct row once; this one is used up. */
    public DataSet distinct() {
        Set<List<Object>> seen = new LinkedHashSet<>();
        List<Map<String, Object>> kept = new ArrayList<>();
        while (hasNext()) {
            Map<String, Object> row = rows.get(next++);
            List<Object> key = new ArrayList<>();
            for (String c : columns) {
                Object v = row.get(c);
                key.add(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros() : v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            if (seen.add(key)) {
                kept.add(row);
            }
        }
        return new DataSet(columns, kept);
    }

    /**
     * Runs a select over the rows not read yet, as a table whose columns are this DataSet's; a
     * statement without a from clause ("select a, sum(b) as b group by a") reads that table. This
     * one is used up.
     */
    public DataSet executeSql(String sql) {
        List<Map<String, Object>> remaining = new ArrayList<>(rows.subList(next, rows.size()));
        next = rows.size();
        String url = "jdbc:h2:mem:dataset" + DATABASES.incrementAndGet() + ";DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
        try (Connection conn = DriverManager.getConnection(url)) {
            createTable(conn, remaining, sql);
            List<String> outColumns = new ArrayList<>();
            List<Map<String, Object>> out = new ArrayList<>();
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(withFrom(sql))) {
                ResultSetMetaData meta = rs.getMetaData();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    outColumns.add(meta.getColumnLabel(i));
                }
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= outColumns.size(); i++) {
                        Object v = rs.getObject(i);
                        row.put(outColumns.get(i - 1), v instanceof Date ? new Date(((Date) v).getTime()) : v);
                    }
                    out.add(row);
                }
            }
            return new DataSet(outColumns, out);
        } catch (SQLException e) {
            throw new IllegalStateException("DataSet.executeSql: " + e.getMessage(), e);
        }
    }

    private void createTable(Connection conn, List<Map<String, Object>> data, String sql) throws SQLException {
        StringBuilder ddl = new StringBuilder("create table \"" + TABLE + "\" (");
        StringBuilder insert = new StringBuilder("insert into \"" + TABLE + "\" values (");
        for (int i = 0; i < columns.size(); i++) {
            ddl.append(i > 0 ? ", " : "").append('"').append(columns.get(i).replace("\"", "\"\"")).append("\" ")
                    .append(sqlType(columns.get(i), data, sql));
            insert.append(i > 0 ? ", ?" : "?");
        }
        try (Statement st = conn.createStatement()) {
            st.execute(ddl.append(')').toString());
        }
        try (PreparedStatement ps = conn.prepareStatement(insert.append(')').toString())) {
            for (Map<String, Object> row : data) {
                for (int i = 0; i < columns.size(); i++) {
                    ps.setObject(i + 1, jdbcValue(row.get(columns.get(i))));
                }
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /**
     * The column's type from its values (decimals keep the largest scale among them); a column
     * with none is numeric when the SQL sums or averages it, else text.
     */
    private static String sqlType(String column, List<Map<String, Object>> data, String sql) {
        String type = null;
        int scale = 0;
        for (Map<String, Object> row : data) {
            Object v = jdbcValue(row.get(column));
            String t = v == null ? null : v instanceof Timestamp ? "TIMESTAMP" : v instanceof Boolean ? "BOOLEAN"
                    : v instanceof Long || v instanceof Integer || v instanceof Short ? "BIGINT"
                    : v instanceof Number ? "DECIMAL" : "VARCHAR";
            if (v instanceof Number && !"BIGINT".equals(t)) {
                scale = Math.max(scale, new BigDecimal(v.toString()).scale());
            }
            if (t == null || t.equals(type)) {
                continue;
            }
            boolean numbers = ("BIGINT".equals(type) || "DECIMAL".equals(type)) && ("BIGINT".equals(t) || "DECIMAL".equals(t));
            type = type == null ? t : numbers ? "DECIMAL" : "VARCHAR";
        }
        if ("DECIMAL".equals(type)) {
            return "DECIMAL(38, " + Math.min(scale, 20) + ")";
        }
        if (type != null) {
            return type;
        }
        Matcher m = Pattern.compile("(?i)\\b(sum|avg)\\s*\\(\\s*\"?" + Pattern.quote(column) + "\"?\\s*\\)").matcher(sql);
        return m.find() ? "DECFLOAT" : "VARCHAR";
    }

    private static Object jdbcValue(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Date) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v == null || v instanceof Number || v instanceof Boolean || v instanceof String) {
            return v;
        }
        return v.toString();
    }

    /** The statement with "from ds" put before its first clause when it names no table. */
    private static String withFrom(String sql) {
        String lower = sql.toLowerCase(Locale.ROOT);
        if (Pattern.compile("\\bfrom\\b").matcher(lower).find()) {
            return sql;
        }
        int depth = 0;
        for (int i = 0; i < lower.length(); i++) {
            char ch = lower.charAt(i);
            depth += ch == '(' ? 1 : ch == ')' ? -1 : 0;
            if (depth == 0 && (i == 0 || !Character.isLetterOrDigit(lower.charAt(i - 1)) && lower.charAt(i - 1) != '_')
                    && lower.substring(i).matches("(?s)(where|group\\s+by|having|order\\s+by|limit)\\b.*")) {
                return sql.substring(0, i) + " from " + TABLE + " " + sql.substring(i);
            }
        }
        return sql + " from " + TABLE;
    }
}
