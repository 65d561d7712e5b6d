/*
 * Rewrites a rule's fetch-condition JSON so that queries on certain source tables always carry
 * fixed restrictions. addDefaultQFilters first builds the extra rows for the entity through
 * buildDefaultRows. It then reads the configured JSON either as a bare row array or as an object
 * holding filterRow, brackets a multi-row condition, appends the defaults and writes the result
 * back in the shape it was read. refId decides which rule references become conditions, and row
 * gives every appended row the same keys.
 */
package kd.taxc.tcret.business.accrual.yhs.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 计提规则取数条件构建：在规则取数设置的条件 JSON 上追加数据源实体的默认条件。
 * The result is read by FilterBuilderUtils.buildFilter, so the rows use its format:
 * {"filterRow":[{"fieldName","compareType","value","logic","leftBracket","rightBracket"}]}.
 * The defaults are the ones the per-rule fetch (AccountDetailTask) adds for the same tables:
 * <ul>
 * <li>tcret_yhs_tax_source_info: only sources of the rule's tax item, sub tax item and deduction
 * code (each when the rule has one), and not small-scale ones (isxgm 0). Without them every rule
 * reading the stamp tax sources would sum the sources of all tax items.</li>
 * <li>tdm_invoice_output: invoice status 0 or 3; sim_vatinvoice: invoice status 0, 2 or 3.</li>
 * </ul>
 * The configured condition is kept whole: when it has more than one row it is bracketed, and the
 * defaults are joined to it with "and".
 */
public class QFilterBuilder {

    private static final String FILTER_ROW = "filterRow";
    private static final String TAX_SOURCE_INFO = "tcret_yhs_tax_source_info";
    private static final String INVOICE_OUTPUT = "tdm_invoice_output";
    private static final String VAT_INVOICE = "sim_vatinvoice";

    private QFilterBuilder() {
    }

    /**
     * 追加默认过滤条件
     *
     * @param conditionJson 取数设置的条件 JSON（可为空）
     * @param rule          计提规则（taxitem、subtaxitem、deductioncode）
     * @param entityName    取数表实体
     * @return 追加默认条件后的条件 JSON；没有默认条件时原样返回
     */
    public static String addDefaultQFilters(String conditionJson, DynamicObject rule, String entityName) {
        // The defaults are built first so that an entity without defaults returns the input
        // untouched. In that case blank input stays blank and nothing is re-serialized.
        List<JSONObject> defaultRows = buildDefaultRows(rule, entityName);
        if (defaultRows.isEmpty()) {
            return conditionJson;
        }
        JSONObject root = null;
        JSONArray rows;
        // A blank condition becomes a new ordered object with an empty filterRow. The result is
        // then the object form holding only the defaults.
        if (StringUtils.isBlank(conditionJson)) {
            root = new JSONObject(true);
            rows = new JSONArray();
            root.put(FILTER_ROW, rows);
        } else {
            // OrderedField keeps keys in their written order, so the rewritten JSON reads like the
            // input apart from the changes.
            Object parsed = JSON.parse(conditionJson, Feature.OrderedField);
            // A bare array is edited in place and written back as an array. Any other value is
            // cast to an object, so JSON that is neither an array nor an object throws
            // ClassCastException here.
            if (parsed instanceof JSONArray) {
                rows = (JSONArray) parsed;
            } else {
                root = (JSONObject) parsed;
                // An object without filterRow gets a new array under that key, so the defaults
                // still land where FilterBuilderUtils reads them.
                rows = root.getJSONArray(FILTER_ROW);
                if (rows == null) {
                    rows = new JSONArray();
                    root.put(FILTER_ROW, rows);
                }
            }
        }
        // An "or" inside the configured condition must not swallow the defaults, so a condition of
        // several rows is bracketed as a whole.
        if (rows.size() > 1) {
            // defaultString turns a missing bracket into "", so the first row gets "(". An
            // existing "(" becomes "((", which keeps the earlier grouping intact. A single row is
            // left unbracketed.
            JSONObject first = rows.getJSONObject(0);
            first.put("leftBracket", "(" + StringUtils.defaultString(first.getString("leftBracket")));
            JSONObject last = rows.getJSONObject(rows.size() - 1);
            last.put("rightBracket", StringUtils.defaultString(last.getString("rightBracket")) + ")");
        }
        // The defaults go after the bracketed rows. When the object form was read, this is the
        // same JSONArray held under root, so the object sees the change too.
        rows.addAll(defaultRows);
        // The output keeps the input's shape: the object when one was read or created, otherwise
        // the bare array.
        return root != null ? root.toJSONString() : rows.toJSONString();
    }

    private static List<JSONObject> buildDefaultRows(DynamicObject rule, String entityName) {
        List<JSONObject> defaultRows = new ArrayList<>(4);
        // Entity names are matched exactly. Any other entity gets no defaults, and the caller then
        // returns the condition unchanged.
        if (TAX_SOURCE_INFO.equals(entityName)) {
            // Without a rule, only the isxgm row is added for this entity.
            if (rule != null) {
                Object taxitemId = refId(rule, "taxitem");
                if (taxitemId != null) {
                    defaultRows.add(row("taxitem", "=", taxitemId));
                }
                Object subtaxitemId = refId(rule, "subtaxitem");
                if (subtaxitemId != null) {
                    defaultRows.add(row("subtaxitem", "=", subtaxitemId));
                }
                Object deductionId = refId(rule, "deductioncode");
                if (deductionId != null) {
                    defaultRows.add(row("deductioncode", "=", deductionId));
                }
            }
            // Added for the source table even when the rule supplies none of the three references.
            // The value is the string "0".
            defaultRows.add(row("isxgm", "=", "0"));
        } else if (INVOICE_OUTPUT.equals(entityName)) {
            // The "in" compare takes a list value, and the statuses are passed as strings.
            defaultRows.add(row("invoicestatus", "in", Arrays.asList("0", "3")));
        } else if (VAT_INVOICE.equals(entityName)) {
            defaultRows.add(row("invoicestatus", "in", Arrays.asList("0", "2", "3")));
        }
        return defaultRows;
    }

    /**
     * The id of a base data field of the rule, or null when the rule type has no such field, the
     * field is empty or its id is 0.
     */
    private static Object refId(DynamicObject rule, String field) {
        // The field is read only if the rule's type declares it or the object itself reports it. A
        // rule type without the field therefore yields null and no condition.
        DataEntityPropertyCollection properties = rule.getDynamicObjectType().getProperties();
        if (properties.get(field) == null && !rule.containsProperty(field)) {
            return null;
        }
        DynamicObject ref = rule.getDynamicObject(field);
        if (ref == null) {
            return null;
        }
        Object id = ref.getPkValue();
        // Both an empty id and a numeric id of 0 count as no selection, so such a reference adds
        // no condition.
        if (EmptyCheckUtils.isEmpty(id) || id instanceof Number && ((Number) id).longValue() == 0L) {
            return null;
        }
        return id;
    }

    private static JSONObject row(String fieldName, String compareType, Object value) {
        // An ordered object, so every default row writes its keys in the same order.
        JSONObject row = new JSONObject(true);
        row.put("fieldName", fieldName);
        row.put("compareType", compareType);
        row.put("value", value);
        // Each default row joins with "and" and has empty rather than null brackets, so the
        // bracket step can append to them without special handling.
        row.put("logic", "and");
        row.put("leftBracket", "");
        row.put("rightBracket", "");
        return row;
    }
}
