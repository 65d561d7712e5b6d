// Stand-in for the host platform (kd.bos): one row of a DataSet, read by field name.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.host.Values;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public String getString(String field) {
        Object v = values.get(field);
        return v == null ? null : v.toString();
    }

    public Long getLong(String field) {
        Object v = values.get(field);
        return v == null ? null : Values.toLong(v);
    }

    public Integer getInteger(String field) {
        Object v = values.get(field);
        return v == null ? null : (int) Values.toLong(v);
    }

    public BigDecimal getBigDecimal(String field) {
        return Values.toDecimal(values.get(field));
    }

    public Date getDate(String field) {
        return Values.toDate(values.get(field));
    }

    public Boolean getBoolean(String field) {
        Object v = values.get(field);
        return v == null ? null : Values.toBoolean(v);
    }
}
