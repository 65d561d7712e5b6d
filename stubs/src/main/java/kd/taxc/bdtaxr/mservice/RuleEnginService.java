// Stand-in for the shared tax module (kd.taxc.bdtaxr): the rule engine's remote service, reached
// through DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "RuleEnginService", ...). It turns
// a fetched total into the rule's amount from its arguments only.
package kd.taxc.bdtaxr.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Direction "-1" (or "-") reverses the sign. Data type "jsflqs" takes the amount net of VAT,
 * amount / (1 + VAT rate), to 2 places; "yjjsflqs" does the same with the prepay VAT rate; any
 * other type (plain, ratio, count) keeps the amount. A null amount is 0.
 */
public class RuleEnginService {

    public BigDecimal getAmount(BigDecimal amount, String direction, String datatype, BigDecimal vatRate) {
        return getLvtYzAmount(amount, direction, datatype, vatRate, null);
    }

    public BigDecimal getLvtYzAmount(BigDecimal amount, String direction, String datatype, BigDecimal vatRate, BigDecimal yzvatrate) {
        BigDecimal value = amount == null ? BigDecimal.ZERO : amount;
        if ("-1".equals(direction) || "-".equals(direction)) {
            value = value.negate();
        }
        BigDecimal rate = "jsflqs".equals(datatype) ? vatRate : "yjjsflqs".equals(datatype) ? yzvatrate : null;
        if (rate != null) {
            value = value.divide(BigDecimal.ONE.add(rate), 2, RoundingMode.HALF_UP);
        }
        return value;
    }
}
