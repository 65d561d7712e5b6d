/*
 * Stamp-duty accrual helpers. Two lookups read the stamp-duty lines of a tax-type card for one tax
 * item name that overlap a period: findHdRateInYhsEntitys gives the verified ratio and
 * findPeriodInYhsEntitys the period. A chain of calculators then turns a fetched amount into the
 * seven-value list. getAmountList runs the chain in a fixed order: it scales by jsbl, applies the
 * ratio for calsource, the per-mille rate for ynse and the relief ratio for jmse, and computes
 * jtynse with nothing already paid. All methods are static and stateless.
 */
package kd.taxc.tcret.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 印花税计提计算工具
 * <p>
 * Stamp-duty accrual arithmetic. Rates are per-mille numbers without the sign ("0.3" for 0.3‰),
 * as the accrual detail rows store them. Amounts are rounded half-up to 2 places.
 * <p>
 * The amount list built by {@link #getAmountList} is positional:
 * 0 计税金额 jsje, 1 核定比例 hdbl, 2 计税依据 calsource, 3 税率 taxrate, 4 应纳税额 ynse,
 * 5 减免税额 jmse, 6 计提应纳税额 jtynse. Positions 1 and 3 are rates and are never summed; the
 * others are amounts and are summed when lists are merged.
 */
public class YhsAccrualUtils {

    /**
     * Callers index and merge the lists from getAmountList with these positions.
     */
    public static final int INDEX_JSJE = 0;
    public static final int INDEX_HDBL = 1;
    public static final int INDEX_CALSOURCE = 2;
    public static final int INDEX_TAXRATE = 3;
    public static final int INDEX_YNSE = 4;
    public static final int INDEX_JMSE = 5;
    public static final int INDEX_JTYNSE = 6;

    private static final int SCALE = 2;
    /**
     * Dividing by 1000 turns a per-mille rate into a fraction, so 0.3 acts as 0.0003.
     */
    private static final BigDecimal PER_MILLE = BigDecimal.valueOf(1000);
    private static final String PER_MILLE_SIGN = "‰";
    /**
     * Compared with both the entityname and the name of the fetch table.
     */
    private static final String TAX_SOURCE_ENTITY = "tcret_yhs_tax_source_info";

    private YhsAccrualUtils() {
    }

    /**
     * 从印花税税种卡片中查找核定比例
     *
     * @param yhsEntityList 税种卡片印花税分录
     * @param taxitemName   税目名称
     * @param start         所属期起
     * @param end           所属期止
     * @param table         取数来源表（规则取数配置的 table）
     * @return the hdrate of a verified (isverify) card line of that tax item whose validity, and
     * verification period when set, overlaps the period; zero when none applies. Amounts read from
     * the stamp-duty tax sources already carry their own verified basis, so no ratio is applied to
     * them either.
     */
    public static BigDecimal findHdRateInYhsEntitys(List<DynamicObject> yhsEntityList, String taxitemName, Date start, Date end, DynamicObject table) {
        // A zero ratio means no ratio to calculateCalSource, so these cases leave the amount
        // unchanged.
        if (yhsEntityList == null || StringUtil.isBlank(taxitemName) || isTaxSourceTable(table)) {
            return BigDecimal.ZERO;
        }
        for (DynamicObject yhsEntity : yhsEntityList) {
            // Only verified lines of the named item whose validity overlaps the period are
            // considered.
            if (!yhsEntity.getBoolean("isverify") || !isTaxItem(yhsEntity, taxitemName)
                    || !overlaps(yhsEntity.getDate("effectivedate"), yhsEntity.getDate("expirydate"), start, end)) {
                continue;
            }
            // Cards without an hdstartdate property skip this second check; where it exists, null
            // dates count as open.
            if (yhsEntity.containsProperty("hdstartdate")
                    && !overlaps(yhsEntity.getDate("hdstartdate"), yhsEntity.getDate("hdenddate"), start, end)) {
                continue;
            }
            BigDecimal hdrate = yhsEntity.getBigDecimal("hdrate");
            // The first matching line wins, so the order of the card lines decides when several
            // apply.
            return hdrate == null ? BigDecimal.ZERO : hdrate;
        }
        return BigDecimal.ZERO;
    }

    /**
     * 从印花税税种卡片中查找纳税期限
     *
     * @return the period (month/season/halfyear/year...) of the card line of that tax item and
     * declare type that is valid in the period; without such a line the period's own limit
     * (DateUtils.getTaxLimit, "single" for a span that is no whole period)
     */
    public static String findPeriodInYhsEntitys(List<DynamicObject> yhsEntityList, String taxitemName, Date start, Date end, String declaretype) {
        // Unlike the ratio lookup, isverify is not required, and a blank declaretype accepts any
        // line.
        if (yhsEntityList != null && StringUtil.isNotBlank(taxitemName)) {
            for (DynamicObject yhsEntity : yhsEntityList) {
                if (!isTaxItem(yhsEntity, taxitemName)
                        || (StringUtil.isNotBlank(declaretype) && !declaretype.equals(yhsEntity.getString("declaretype")))
                        || !overlaps(yhsEntity.getDate("effectivedate"), yhsEntity.getDate("expirydate"), start, end)) {
                    continue;
                }
                String period = yhsEntity.getString("period");
                // A matching line with a blank period does not end the search; a later line may
                // supply one.
                if (StringUtil.isNotBlank(period)) {
                    return period;
                }
            }
        }
        return DateUtils.getTaxLimit(start, end);
    }

    /**
     * 计算计提金额列表（位置见类说明）
     *
     * @param amount  取数金额
     * @param hdRate  核定比例，空或0为不核定
     * @param jsbl    计税比例（估计取数），为空时金额不再折算
     * @param taxRate 税率（千分比，可带‰）
     * @param jmrate  减免比例
     */
    public static List<String> getAmountList(BigDecimal amount, BigDecimal hdRate, BigDecimal jsbl, String taxRate, BigDecimal jmrate) {
        BigDecimal jsje = BigDecimalUtil.toBigDecimal(amount);
        // A null jsbl keeps the full amount, while a jsbl of 0 gives 0. For example, 10000 × 0.8 =
        // 8000.00.
        if (jsbl != null) {
            jsje = jsje.multiply(jsbl);
        }
        // The later steps start from the 2-place value stored at position 0.
        jsje = jsje.setScale(SCALE, RoundingMode.HALF_UP);
        BigDecimal hdbl = BigDecimalUtil.toBigDecimal(hdRate);
        BigDecimal rate = parseRate(taxRate);
        BigDecimal calsource = calculateCalSource(jsje, hdbl);
        // With jsje 10000.00, hdbl 0 and rate "0.3‰", calsource is 10000.00 and ynse is 10000.00 ×
        // 0.3 / 1000 = 3.00. With hdbl 0.6, calsource is 6000.00 and ynse is 1.80.
        BigDecimal ynse = calculateYnse(calsource, rate);
        BigDecimal jmse = calculateJmse(ynse, jmrate);
        // Paid tax is 0 here, so jtynse is ynse minus jmse.
        BigDecimal jtynse = calculateJtynse(ynse, jmse, BigDecimal.ZERO);
        List<String> amountList = new ArrayList<>(7);
        // toPlainString keeps exponent notation out of the stored strings.
        amountList.add(jsje.toPlainString());
        amountList.add(hdbl.toPlainString());
        amountList.add(calsource.toPlainString());
        amountList.add(rate.toPlainString());
        amountList.add(ynse.toPlainString());
        amountList.add(jmse.toPlainString());
        amountList.add(jtynse.toPlainString());
        return amountList;
    }

    /**
     * 计税依据 = 计税金额 × 核定比例（核定比例大于0时），否则为计税金额
     */
    public static BigDecimal calculateCalSource(BigDecimal jsje, BigDecimal hdbl) {
        BigDecimal amount = BigDecimalUtil.toBigDecimal(jsje);
        BigDecimal ratio = BigDecimalUtil.toBigDecimal(hdbl);
        // A zero or negative ratio leaves the amount as it is. For example, 10000 × 0.7 gives
        // 7000.00.
        if (ratio.compareTo(BigDecimal.ZERO) > 0) {
            amount = amount.multiply(ratio);
        }
        return amount.setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * 应纳税额 = 计税依据 × 税率‰
     */
    public static BigDecimal calculateYnse(BigDecimal calsource, BigDecimal taxrate) {
        // Rounding happens once, after the division: 1234.56 × 0.5 / 1000 = 0.61728 gives 0.62.
        return BigDecimalUtil.toBigDecimal(calsource).multiply(BigDecimalUtil.toBigDecimal(taxrate))
                .divide(PER_MILLE, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * 减免税额 = 应纳税额 × 减免比例
     */
    public static BigDecimal calculateJmse(BigDecimal ynse, BigDecimal jmrate) {
        return BigDecimalUtil.multiplyObject(ynse, jmrate, SCALE);
    }

    /**
     * 计提应纳税额 = 应纳税额 - 减免税额 - 已缴税额
     */
    public static BigDecimal calculateJtynse(BigDecimal ynse, BigDecimal jmse, BigDecimal yjse) {
        // jmse is subtracted first, then yjse, and the result is set to 2 places. For example,
        // 3.00 - 1.50 - 0 = 1.50.
        return BigDecimalUtil.subtractObject(BigDecimalUtil.subtractObject(ynse, jmse), yjse).setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * "0.3‰", "0.3" and "" give 0.3, 0.3 and 0.
     */
    private static BigDecimal parseRate(String taxRate) {
        if (StringUtil.isBlank(taxRate)) {
            return BigDecimal.ZERO;
        }
        // The sign is removed wherever it stands before trimming, so "0.3 ‰" also gives 0.3.
        return BigDecimalUtil.toBigDecimal(taxRate.replace(PER_MILLE_SIGN, "").trim());
    }

    private static boolean isTaxItem(DynamicObject yhsEntity, String taxitemName) {
        DynamicObject taxrate = yhsEntity.getDynamicObject("taxrate");
        // The line's taxrate name must equal the item name exactly; lines without a taxrate never
        // match.
        return taxrate != null && taxitemName.equals(taxrate.getString("name"));
    }

    private static boolean isTaxSourceTable(DynamicObject table) {
        return table != null && (TAX_SOURCE_ENTITY.equals(table.getString("entityname")) || TAX_SOURCE_ENTITY.equals(table.getString("name")));
    }

    /**
     * An open end (null) covers everything on that side; a missing period overlaps everything.
     */
    private static boolean overlaps(Date from, Date to, Date start, Date end) {
        // The comparisons use the last moment of end and the first moment of start, so a line that
        // begins on the period's last day or ends on its first day still overlaps.
        if (from != null && end != null && from.compareTo(DateUtils.getDayLast(end)) > 0) {
            return false;
        }
        return to == null || start == null || to.compareTo(DateUtils.getDayFirst(start)) >= 0;
    }
}
