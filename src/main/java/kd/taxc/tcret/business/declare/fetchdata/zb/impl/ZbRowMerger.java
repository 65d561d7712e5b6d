/*
 * Collects one tax type's detail rows into main-sheet rows. add builds a key from item, sub-item,
 * rate text and formatted period, creates a zeroed row map on first sight and sums the four
 * amounts into it. toList then adds ybtse, rounds the amounts and returns the rows in insertion
 * order. Every map key is prefixed with the entry entity name through key, so callers receive maps
 * addressed as entity#field.
 */
package kd.taxc.tcret.business.declare.fetchdata.zb.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcret.business.declare.fetchdata.zb.IZbFetchDataService;

/**
 * 主表行汇总：按 税目|子目|税率|所属期起|所属期止 合并一个税种的明细行。
 * <p>
 * Shared by the tp-based main-sheet services of this package. Rows keep the order in which
 * their key first appears. ybtse = ynse - jmse - yjse, taken as 0 when negative, as
 * SzysFetchDataService does.
 */
final class ZbRowMerger {

    /**
     * Entry entity name that prefixes every field key, for example tcret_ccxws_zb_hb#ynse.
     */
    static final String ENTRY = "tcret_ccxws_zb_hb";

    private final String taxtype;

    /**
     * Merged rows by composite key. LinkedHashMap keeps the order in which each key was first
     * seen.
     */
    private final Map<String, Map<String, Object>> rows = new LinkedHashMap<>(16);

    ZbRowMerger(String taxtype) {
        this.taxtype = taxtype;
    }

    /**
     * Adds one detail row. sl may be a BigDecimal (written without trailing zeros, so 0.0120
     * becomes "0.012") or a text rate such as "0.3‰" (kept as is). Null amounts count as 0.
     */
    void add(String sm, String zm, Object sl, Date startdate, Date enddate,
             BigDecimal jsyj, BigDecimal ynse, BigDecimal jmse, BigDecimal yjse) {
        String slText = rateText(sl);
        String start = startdate == null ? null : DateUtils.format(startdate);
        String end = enddate == null ? null : DateUtils.format(enddate);
        // Null parts are concatenated as the text null, so rows with a null sub-item or null rate
        // in the same position share a key.
        String key = "|" + sm + "|" + zm + "|" + slText + "|" + start + "|" + end + "|";
        Map<String, Object> row = rows.get(key);
        if (row == null) {
            row = new HashMap<>(16);
            row.put(key("taxtype"), taxtype);
            row.put(key("sm"), sm);
            row.put(key("zm"), zm);
            row.put(key("sl"), slText);
            row.put(key("startdate"), start);
            row.put(key("enddate"), end);
            // Amounts start at zero, so sum always has a number to add to.
            row.put(key("jsyj"), BigDecimal.ZERO);
            row.put(key("ynse"), BigDecimal.ZERO);
            row.put(key("jmse"), BigDecimal.ZERO);
            row.put(key("yjse"), BigDecimal.ZERO);
            rows.put(key, row);
        }
        // sum skips null amounts, so a relief row passing a null basis leaves the basis unchanged.
        sum(row, "jsyj", jsyj);
        sum(row, "ynse", ynse);
        sum(row, "jmse", jmse);
        sum(row, "yjse", yjse);
    }

    /**
     * The merged rows, with ybtse and the amounts of SCALE_2_AMOUNT_FIELDS rounded to 2 places.
     */
    List<Map<String, Object>> toList() {
        List<Map<String, Object>> result = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows.values()) {
            // For example, ynse 100, jmse 30 and yjse 80 give -10, which is stored as 0.
            BigDecimal ybtse = BigDecimalUtil.toBigDecimal(row.get(key("ynse")))
                    .subtract(BigDecimalUtil.toBigDecimal(row.get(key("jmse"))))
                    .subtract(BigDecimalUtil.toBigDecimal(row.get(key("yjse"))));
            if (ybtse.compareTo(BigDecimal.ZERO) < 0) {
                ybtse = BigDecimal.ZERO;
            }
            row.put(key("ybtse"), ybtse);
            // Rounding runs only after all adds are done, so the intermediate sums keep full
            // precision.
            for (String field : IZbFetchDataService.SCALE_2_AMOUNT_FIELDS) {
                if (row.containsKey(key(field))) {
                    row.put(key(field), BigDecimalUtil.setScale(row.get(key(field))));
                }
            }
            result.add(row);
        }
        return result;
    }

    static String key(String field) {
        return ENTRY + "#" + field;
    }

    /**
     * Display text of a referenced value: the name of a base data object (its number when it has
     * no name), the text of any other value, null for null.
     */
    static String text(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            String name = object.getString("name");
            return name != null && !name.isEmpty() ? name : object.getString("number");
        }
        return value.toString();
    }

    private static String rateText(Object sl) {
        if (sl == null) {
            return null;
        }
        if (sl instanceof BigDecimal) {
            BigDecimal rate = (BigDecimal) sl;
            // Zero of any scale, such as 0.00 or 0, is written as 0, so such rates give the same
            // key text and merge.
            return rate.signum() == 0 ? "0" : rate.stripTrailingZeros().toPlainString();
        }
        return sl.toString();
    }

    private static void sum(Map<String, Object> row, String field, BigDecimal amount) {
        if (amount != null) {
            row.put(key(field), BigDecimalUtil.toBigDecimal(row.get(key(field))).add(amount));
        }
    }
}
