// Stand-in for the shared tax module's remote rule engine service (taxc.bdtaxr.RuleEnginService),
// reached through DispatchServiceHelper: turns a fetched amount into the amount a rule counts, and
// fetches the amount of each rule setting row from the business data in the store.
package kd.bos.host.services.bdtaxr;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.RuleEngineDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchDetailDto;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;

public class RuleEnginService {
    /**
     * By data type: jsflqs (tax included) divides by 1 + VAT rate, cysldsqs divides by the VAT
     * rate, any other type keeps the amount; direction "fx" (reverse) negates it. Two places.
     */
    public BigDecimal getAmount(BigDecimal amount, String direction, String dataType, BigDecimal vatRate) {
        BigDecimal a = amount == null ? BigDecimal.ZERO : amount;
        if ("jsflqs".equals(dataType) && vatRate != null) {
            a = a.divide(BigDecimal.ONE.add(vatRate), 2, RoundingMode.HALF_UP);
        } else if ("cysldsqs".equals(dataType) && vatRate != null && vatRate.signum() != 0) {
            a = a.divide(vatRate, 2, RoundingMode.HALF_UP);
        }
        if ("fx".equals(direction)) {
            a = a.negate();
        }
        return a.setScale(2, RoundingMode.HALF_UP);
    }

    /** As getAmount; yjjsflqs (prepay, tax included) divides by 1 + the prepay VAT rate. */
    public BigDecimal getLvtYzAmount(BigDecimal amount, String direction, String dataType, BigDecimal vatRate, BigDecimal yzVatRate) {
        if ("yjjsflqs".equals(dataType) && yzVatRate != null) {
            BigDecimal a = (amount == null ? BigDecimal.ZERO : amount).divide(BigDecimal.ONE.add(yzVatRate), 2, RoundingMode.HALF_UP);
            return getAmount(a, direction, null, null);
        }
        return getAmount(amount, direction, dataType, vatRate);
    }

    /**
     * One detail per rule setting row: the rows of the entity that the row's "table" names (its
     * number, or the text itself) whose org is the request's org, whose date field (the table's
     * "datefield", else the row's own) falls in the request's period and that meet the row's
     * conditionjson; their "amountfield" (a field name, or an object with "fieldname" or "number")
     * is added up, made absolute when "absolute" is "1", divided as getAmount does for a "datatype"
     * of jsflqs or cysldsqs by its "vatrate", and negated when "datadirection" is "2"; these four
     * keys end with the row's entry suffix (entryentity3 -> "3"), as the callers read them.
     */
    public List<RuleFetchDetailDto> getRuleEnginDataOfDetailDto(RuleEngineDto request) {
        List<RuleFetchDetailDto> details = new ArrayList<>();
        if (request.getRuleSettings() == null) {
            return details;
        }
        for (DynamicObject setting : request.getRuleSettings()) {
            Object table = setting.get("table");
            String entity = table instanceof DynamicObject ? ((DynamicObject) table).getString("number") : (String) table;
            String field = name(setting.get("amountfield"));
            BigDecimal amount = BigDecimal.ZERO;
            if (entity != null && field != null) {
                List<QFilter> filters = new ArrayList<>();
                filters.add(new QFilter("org", "=", request.getOrgId()));
                String dateField = table instanceof DynamicObject ? ((DynamicObject) table).getString("datefield") : setting.getString("datefield");
                if (dateField != null && !dateField.isEmpty()) {
                    filters.add(new QFilter(dateField, ">=", request.getStartDate()));
                    filters.add(new QFilter(dateField, "<=", request.getEndDate()));
                }
                QFilter condition = FilterBuilderUtils.buildFilter(setting.getString("conditionjson"), entity);
                if (condition != null) {
                    filters.add(condition);
                }
                for (DynamicObject row : Store.find(entity, filters.toArray(new QFilter[0]))) {
                    amount = amount.add(row.getBigDecimal(field));
                }
            }
            RuleFetchDetailDto detail = new RuleFetchDetailDto();
            detail.setOriginAmount(amount);
            String suffix = setting.getDataEntityType().getName().replace("entryentity", "");
            if ("1".equals(setting.getString("absolute" + suffix))) {
                amount = amount.abs();
            }
            String dataType = setting.getString("datatype" + suffix);
            if ("jsflqs".equals(dataType) || "cysldsqs".equals(dataType)) {
                amount = getAmount(amount, null, dataType, setting.getBigDecimal("vatrate" + suffix));
            }
            if ("2".equals(setting.getString("datadirection" + suffix))) {
                amount = amount.negate();
            }
            detail.setFetchAmount(amount);
            detail.setFetchDirection(setting.getString("datadirection" + suffix));
            detail.setAbsolute(setting.getString("absolute" + suffix));
            detail.setConditionJson(setting.getString("conditionjson"));
            detail.setSkssqq(request.getStartDate());
            detail.setSkssqz(request.getEndDate());
            details.add(detail);
        }
        return details;
    }

    private static String name(Object field) {
        if (field instanceof DynamicObject) {
            DynamicObject f = (DynamicObject) field;
            return f.getString("fieldname") != null ? f.getString("fieldname") : f.getString("number");
        }
        return field == null ? null : field.toString();
    }
}
