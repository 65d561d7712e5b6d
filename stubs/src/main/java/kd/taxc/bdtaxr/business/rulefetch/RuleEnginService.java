// Stand-in for the shared tax module (kd.taxc.bdtaxr): the rule engine service (taxc.bdtaxr.RuleEnginService) that fetches the amount of each rule setting row from the business data in the store.
package kd.taxc.bdtaxr.business.rulefetch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.RuleEngineDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchDetailDto;

public class RuleEnginService {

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
