/*
 * Turns the rows of a DataSet into declaration-sheet row maps keyed by prefix and field,
 * formatting dates, rounding the chosen decimals and adding a non-negative ybtse to every row. One
 * static method, no shared state.
 */
package kd.taxc.tcret.common.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;

/**
 * DataSet 转换工具
 */
public class DataSetUtils {

    private DataSetUtils() {
    }

    /**
     * 将数据集转换为申报表行数据：每行一个 map，键为 "entryPrefix#field"。
     * <p>
     * Only the listed fields are read, in their order; jsyj is read from jsxssl for a levy by
     * quantity (levy cljz), else from jsxse. A date value is written as yyyy-MM-dd
     * text; a decimal value of a field in scale2Fields is rounded to 2 places (half-up); any other
     * value is kept as read, and a column the data set lacks gives null. ybtse is added as
     * ynse - jmse - yjse, not below 0, rounded to 2 places. Every row is kept: the
     * relief sheet's own copy, ZysDetailFetchDataPlugin.dataSet2ListMapForZys, adds its row
     * filter (rows without a deduction) and its name mapping (zm, jmxzdm) on top of this same
     * conversion. The data set is read to its end.
     *
     * @param dataSet      rows to convert
     * @param entryPrefix  key prefix, e.g. tcret_ccxws_zb_hb
     * @param fields       fields to read
     * @param scale2Fields fields rounded to 2 places; may be null
     * @return one map per row, in the data set's order
     */
    public static List<Map<String, Object>> dataSet2ListMapForZys(DataSet dataSet, String entryPrefix,
                                                                 List<String> fields, List<String> scale2Fields) {
        // A null data set gives an empty, modifiable list rather than null, so callers can iterate
        // or add to the result without a check.
        List<Map<String, Object>> maps = new ArrayList<>(16);
        if (dataSet == null) {
            return maps;
        }
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            // fields must not be null: its size and its entries are read once for every row.
            Map<String, Object> resultMap = new HashMap<>(fields.size());
            for (String field : fields) {
                String key = String.format("%s#%s", entryPrefix, field);
                // For example, with levy cljz the key prefix#jsyj takes the jsxssl column,
                // otherwise jsxse. The levy column is read again on each row, so rows of mixed
                // levy kinds each get their own base.
                Object value = row.get("jsyj".equals(field) ? ("cljz".equals(row.getString("levy")) ? "jsxssl" : "jsxse") : field);
                if (value instanceof Date) {
                    value = DateUtils.format((Date) value);
                } else if (value instanceof BigDecimal && scale2Fields != null && scale2Fields.contains(field)) {
                    value = BigDecimalUtil.setScale(value);
                }
                resultMap.put(key, value);
            }
            BigDecimal ybtse = BigDecimalUtil.subtractObject(BigDecimalUtil.subtractObject(row.get("ynse"), row.get("jmse")), row.get("yjse"));
            // Written after the field loop, so it replaces any ybtse read from the listed fields.
            // Example: ynse 100, jmse 30, yjse 80 gives -10, which is clamped to 0.
            resultMap.put(entryPrefix + "#ybtse", BigDecimalUtil.setScale(BigDecimalUtil.max(ybtse, BigDecimal.ZERO)));
            maps.add(resultMap);
        }
        return maps;
    }
}
