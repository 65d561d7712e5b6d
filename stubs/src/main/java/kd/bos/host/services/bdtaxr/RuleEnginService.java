// Stand-in for the shared tax module's remote rule engine service (taxc.bdtaxr.RuleEnginService),
// reached through DispatchServiceHelper: turns a fetched amount into the amount a rule counts.
package kd.bos.host.services.bdtaxr;

import java.math.BigDecimal;
import java.math.RoundingMode;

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
}
