/*
 * Sums one decimal field over a list of entity rows, skipping missing rows and missing values
 * instead of failing.
 */
package kd.taxc.tcret.common.utils;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 金额计算工具
 */
public class CalUtils {

    private CalUtils() {
    }

    /**
     * 汇总明细中某金额字段。
     * A null list, a null row or an empty amount adds nothing, so the result is never null; an
     * empty list gives zero. The scale is that of the amounts added.
     *
     * @param list  明细
     * @param field 金额字段
     * @return 合计金额
     */
    public static BigDecimal calcAmount(List<DynamicObject> list, String field) {
        BigDecimal sum = BigDecimal.ZERO;
        if (list == null || list.isEmpty()) {
            return sum;
        }
        for (DynamicObject row : list) {
            if (row == null) {
                continue;
            }
            BigDecimal amount = row.getBigDecimal(field);
            if (amount != null) {
                // Example: amounts 1.50, null and 2.250 give 3.750. The scale follows
                // BigDecimal.add, which keeps the larger scale of its two operands.
                sum = sum.add(amount);
            }
        }
        return sum;
    }
}
