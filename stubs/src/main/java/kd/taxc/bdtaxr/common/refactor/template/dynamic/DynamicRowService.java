// Stand-in for the shared tax module (kd.taxc.bdtaxr): identifies the rows of a dynamic report block.
package kd.taxc.bdtaxr.common.refactor.template.dynamic;

import java.util.Map;

public class DynamicRowService {

    /**
     * The column of the report item ("table#row#column") and the row's values of the identity
     * columns (comma-separated), joined with "#": the same cell of the same row in another period
     * gets the same value. Null when the block has no identity columns.
     */
    public static String getDynamicUniqueValue(String reportItem, Map<String, String> rowData, String identityColumns) {
        if (identityColumns == null || identityColumns.trim().isEmpty()) {
            return null;
        }
        String[] item = reportItem == null ? new String[0] : reportItem.split("#");
        StringBuilder value = new StringBuilder(item.length > 0 ? item[item.length - 1] : "");
        for (String column : identityColumns.split(",")) {
            String v = rowData == null ? null : rowData.get(column.trim());
            value.append('#').append(v == null ? "" : v);
        }
        return value.toString();
    }
}
