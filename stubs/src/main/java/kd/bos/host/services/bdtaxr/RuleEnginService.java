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
     * One detail per setting row: the sum of the row's amountfield over the records of its
     * datasource entity that belong to the tax org (field "org") and whose datefield lies in the
     * period. A setting row with fetchdirection "-" subtracts its amount.
     */
    public List<RuleFetchDetailDto> getRuleEnginDataOfDetailDto(RuleEngineDto dto) {
        List<RuleFetchDetailDto> details = new ArrayList<>();
        for (DynamicObject setting : dto.getRuleSettings()) {
            String dateField = setting.getString("datefield");
            BigDecimal amount = BigDecimal.ZERO;
            for (DynamicObject record : Store.find(setting.getString("datasource"), new QFilter("org", "=", dto.getTaxOrgId()),
                    new QFilter(dateField, ">=", dto.getStartDate()), new QFilter(dateField, "<=", dto.getEndDate()))) {
                amount = amount.add(record.getBigDecimal(setting.getString("amountfield")));
            }
            RuleFetchDetailDto detail = new RuleFetchDetailDto();
            detail.setFetchDirection(setting.getString("fetchdirection"));
            detail.setFetchAmount("-".equals(setting.getString("fetchdirection")) ? amount.negate() : amount);
            detail.setOriginAmount(amount);
            detail.setBizName(setting.getString("datasource"));
            detail.setSkssqq(dto.getStartDate());
            detail.setSkssqz(dto.getEndDate());
            details.add(detail);
        }
        return details;
    }
}
