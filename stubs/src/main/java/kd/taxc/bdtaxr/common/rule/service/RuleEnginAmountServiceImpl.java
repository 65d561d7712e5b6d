// Stand-in for the shared tax module (kd.taxc.bdtaxr): the rule engine's amount service
// (taxc/bdtaxr/RuleEnginService, getAmount), reached through DispatchServiceHelper. The amount is the
// fetched amount as it is: the direction, data type and VAT rate are not applied here.
package kd.taxc.bdtaxr.common.rule.service;

import java.math.BigDecimal;

public class RuleEnginAmountServiceImpl {
    public BigDecimal getAmount(BigDecimal fetchAmount, String dataDirection, String dataType, BigDecimal vatRate) {
        return fetchAmount == null ? BigDecimal.ZERO : fetchAmount;
    }
}
