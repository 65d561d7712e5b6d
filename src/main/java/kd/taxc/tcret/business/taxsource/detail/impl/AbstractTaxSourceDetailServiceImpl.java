/*
 * Runs one entity query and turns each result row into a plain map keyed by the select list's
 * column names, so tax-type services can hand rows to callers without ORM objects. queryDetail
 * parses the select list once with getFieldKeys, copies those columns from every row, then passes
 * each row to the subclass's dealField before collecting it.
 */
package kd.taxc.tcret.business.taxsource.detail.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.taxsource.detail.TaxSourceDetailService;

/**
 * 税源明细查询基类。
 * <p>
 * Holds the shared "query an entity and copy the selected columns into maps" routine. Each row map
 * is keyed by the select list's names (the alias after "as", else the field path, dotted entry
 * paths included); dates are returned as "yyyy-MM-dd" text and every other value as read, as
 * {@code TdsTaxSourceServiceHelper.getTdsTaxSourceInfoBySbbId} does. After the copy each row goes
 * through {@link #dealField} for the type's own additions.
 */
public abstract class AbstractTaxSourceDetailServiceImpl implements TaxSourceDetailService {

    /**
     * 查询并转换为明细行
     *
     * @param entity  查询实体
     * @param fields  查询字段，逗号分隔，可带别名
     * @param filters 过滤条件
     */
    protected List<Map<String, Object>> queryDetail(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection collection = QueryServiceHelper.query(entity, fields, filters);
        // Sized to the result count; a null result gives a zero-capacity list, which is exactly
        // what the early return hands back.
        List<Map<String, Object>> data = new ArrayList<>(collection == null ? 0 : collection.size());
        // A null or empty result returns an empty list, so dealField is never called for it.
        if (collection == null || collection.isEmpty()) {
            return data;
        }
        // Keys are parsed once per query, not once per row.
        List<String> keys = getFieldKeys(fields);
        for (DynamicObject obj : collection) {
            Map<String, Object> temp = new HashMap<>(keys.size());
            for (String key : keys) {
                Object value = obj.get(key);
                // The row is read by the column name itself, e.g. "fcsbasicinfonumber" for
                // "fcsbasicinfo.number as fcsbasicinfonumber", so the map key and the read name
                // are always the same.
                temp.put(key, value instanceof Date ? DateUtils.format((Date) value) : value);
            }
            // dealField sees the row after the copy and may overwrite or add keys in temp.
            dealField(obj, temp, fields);
            data.add(temp);
        }
        return data;
    }

    /**
     * The names a select list gives its columns: the alias after "as", else the field path.
     */
    protected static List<String> getFieldKeys(String fields) {
        List<String> keys = new ArrayList<>(16);
        if (fields == null) {
            return keys;
        }
        for (String item : fields.split(",")) {
            String field = item.trim();
            // Empty items, as from a trailing comma or ",,", are skipped.
            if (field.isEmpty()) {
                continue;
            }
            String[] parts = field.split("\\s+");
            // "a.b as c" -> c; "a.b c" -> c; "a.b" -> a.b
            String key = parts[parts.length - 1];
            // A name repeated in the list is kept once, so the row map has one entry per distinct
            // column, in first-seen order.
            if (!keys.contains(key)) {
                keys.add(key);
            }
        }
        return keys;
    }

    /**
     * 明细行的个性化处理：在通用字段复制之后调用
     *
     * @param obj    查询行
     * @param temp   已复制字段的明细行
     * @param fields 本次查询的字段
     */
    protected abstract void dealField(DynamicObject obj, Map<String, Object> temp, String fields);
}
