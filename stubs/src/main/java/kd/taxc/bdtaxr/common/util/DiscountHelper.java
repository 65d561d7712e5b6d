// Stand-in for the shared tax module (kd.taxc.bdtaxr): stamp duty relief rate, written from the module's callers.
package kd.taxc.bdtaxr.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The share of the tax that is relieved. A deduction of type "1" relieves all of it and type
 * "2" half of it (as the module's own ledger relief does); any other type nothing. A small
 * low-profit enterprise (isxxwlqy "1") is relieved half of what remains.
 */
public class DiscountHelper {

    private static final BigDecimal HALF = new BigDecimal("0.5");

    /** The rate for a deduction code (basedata with "deductiontype"); null counts as no deduction. */
    public static BigDecimal calculateDiscountRate(DynamicObject deductioncode, String isxxwlqy) {
        return calculateDiscountRate(deductioncode == null ? null : deductioncode.getString("deductiontype"), isxxwlqy);
    }

    public static BigDecimal calculateDiscountRate(String deductiontype, String isxxwlqy) {
        BigDecimal rate;
        if ("1".equals(deductiontype)) {
            rate = BigDecimal.ONE;
        } else if ("2".equals(deductiontype)) {
            rate = HALF;
        } else {
            rate = BigDecimal.ZERO;
        }
        if ("1".equals(isxxwlqy)) {
            rate = rate.add(BigDecimal.ONE.subtract(rate).multiply(HALF));
        }
        return rate;
    }
}
