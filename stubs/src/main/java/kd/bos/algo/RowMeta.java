// Stand-in for the host platform (kd.bos): the columns of a DataSet's rows.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RowMeta {
    private final List<String> columns;

    public RowMeta(List<String> columns) {
        this.columns = new ArrayList<>(columns);
    }

    /** The row's values keyed by column name, in column order. */
    public Map<String, Object> toMap(Row row) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String c : columns) {
            map.put(c, row.get(c));
        }
        return map;
    }
}
