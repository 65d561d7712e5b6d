// Stand-in for the shared tax module (kd.taxc.bdtaxr): null-tolerant BigDecimal arithmetic, written from the module's callers.
package kd.taxc.bdtaxr.common.util.number;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;

/** Every Object argument goes through toBigDecimal, so null and unparseable values count as zero. */
public class BigDecimalUtil {

    public static BigDecimal toBigDecimal(Object obj) {
        if (obj == null) {
            return BigDecimal.ZERO;
        }
        if (obj instanceof BigDecimal) {
            return (BigDecimal) obj;
        }
        String text = obj.toString().trim();
        if (text.isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    public static BigDecimal addObject(Object a, Object b) {
        return toBigDecimal(a).add(toBigDecimal(b));
    }

    public static BigDecimal subtractObject(Object a, Object b) {
        return toBigDecimal(a).subtract(toBigDecimal(b));
    }

    public static BigDecimal multiplyObject(Object a, Object b, int scale) {
        return multiplyObject(a, b, scale, BigDecimal.ROUND_HALF_UP);
    }

    public static BigDecimal multiplyObject(Object a, Object b, int scale, int roundingMode) {
        return toBigDecimal(a).multiply(toBigDecimal(b)).setScale(scale, RoundingMode.valueOf(roundingMode));
    }

    /** Half-up; a zero divisor gives zero. */
    public static BigDecimal divideObject(Object a, Object b, int scale) {
        BigDecimal divisor = toBigDecimal(b);
        if (divisor.signum() == 0) {
            return BigDecimal.ZERO.setScale(scale);
        }
        return toBigDecimal(a).divide(divisor, scale, RoundingMode.HALF_UP);
    }

    /** Two places, half-up. */
    public static BigDecimal setScale(Object obj) {
        return setScale(obj, 2);
    }

    public static BigDecimal setScale(Object obj, int scale) {
        return toBigDecimal(obj).setScale(scale, RoundingMode.HALF_UP);
    }

    public static BigDecimal max(Object a, Object b) {
        return toBigDecimal(a).max(toBigDecimal(b));
    }

    public static BigDecimal min(Object a, Object b) {
        return toBigDecimal(a).min(toBigDecimal(b));
    }

    /**
     * Sums element.getBigDecimal(field) over the rows (the host's DynamicObject, reached
     * reflectively so no host type is needed here). Null rows, lists and amounts add nothing.
     */
    public static BigDecimal sumDynamicObjectAmount(Iterable<?> rows, String field) {
        BigDecimal sum = BigDecimal.ZERO;
        if (rows == null) {
            return sum;
        }
        for (Object row : rows) {
            if (row == null) {
                continue;
            }
            try {
                Method m = row.getClass().getMethod("getBigDecimal", String.class);
                sum = sum.add(toBigDecimal(m.invoke(row, field)));
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("No getBigDecimal(String) on " + row.getClass(), e);
            }
        }
        return sum;
    }
}
