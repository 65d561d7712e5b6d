/*
 * Splits a lease's rent income over house-tax collection periods. getEachIncome prorates the total
 * by the months in one period, getAllSkssq lists the period labels between two dates through
 * DateUtils, and getFirstMonthNum counts the lease months in the first period, which may be
 * partial. All methods are static and share no state. The limit strings map to period lengths
 * through getMonthsOfLimit, which getFirstMonthNum relies on.
 */
package kd.taxc.tcret.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 房产出租租金归集计算工具
 * <p>
 * Splits the rent income of a lease term over the house-tax collection periods of the rental
 * (fcsbyhirelimit: month / season / halfyear / year). Period labels are the ones that the hire
 * accrual reads back from "skperiod" (DateUtils.getChinesePeriod, e.g. "2023年第2季度").
 */
public class HouseRentEngineUtils {

    /**
     * Limit keys matched by getMonthsOfLimit; any other string, null included, counts as one
     * month.
     */
    private static final String MONTH = "month";
    private static final String SEASON = "season";
    private static final String HALF_YEAR = "halfyear";
    private static final String YEAR = "year";

    private HouseRentEngineUtils() {
    }

    /**
     * 每期租金 = 租金总额 / 租赁月数 × 每期月数（2位小数，四舍五入）
     * <p>
     * A lease shorter than one collection period gives the whole income to that period, so the
     * result is never more than the total (and a term of 0 months gives the total).
     */
    public static BigDecimal getEachIncome(BigDecimal rentincome, int monthNo, int taxLimitNo) {
        BigDecimal total = rentincome == null ? BigDecimal.ZERO : rentincome;
        // Negative counts also return the whole total, so the division below never divides by zero
        // or gives a share above the total.
        if (monthNo <= 0 || taxLimitNo <= 0 || taxLimitNo >= monthNo) {
            return total.setScale(2, RoundingMode.HALF_UP);
        }
        // Multiplying before dividing rounds only once. For example, 1000 over 12 months with a
        // 3-month period gives 1000 × 3 / 12 = 250.00, while 100 over 3 monthly periods gives
        // 33.33 each, so the shares can miss the total by rounding.
        return total.multiply(BigDecimal.valueOf(taxLimitNo)).divide(BigDecimal.valueOf(monthNo), 2, RoundingMode.HALF_UP);
    }

    /**
     * 租赁期间覆盖的全部纳税期间名称，按时间先后
     * <p>
     * For a season limit from 2023-02-01 to 2023-07-31: "2023年第1季度", "2023年第2季度",
     * "2023年第3季度". An unknown limit labels each month.
     */
    public static List<String> getAllSkssq(String limit, Date startdate, Date enddate) {
        // A reversed or incomplete range gives an empty mutable list without calling DateUtils.
        if (startdate == null || enddate == null || startdate.after(enddate)) {
            return new ArrayList<>(0);
        }
        // The key set is copied into a new list, so callers can change it without touching the
        // map.
        return new ArrayList<>(DateUtils.getTaxLimitWithMonthMap(startdate, enddate, limit).keySet());
    }

    /**
     * 首个纳税期间内的租赁月数：从起始月到该期间最后一个月（含）
     * <p>
     * A lease starting in February with a season limit has 2 months in its first period (February
     * and March); a month limit always gives 1.
     */
    public static int getFirstMonthNum(String limit, Date startdate) {
        int months = getMonthsOfLimit(limit);
        // A null start or a one-month limit means the first period holds a single month.
        if (startdate == null || months <= 1) {
            return 1;
        }
        int month = DateUtils.getMonthOfDate(startdate);
        // The modulo gives how far the start month lies into its period. For example, a halfyear
        // limit starting in August (8) gives 6 - (7 % 6) = 5 months, August to December, and a
        // year limit starting in January gives 12 - 0 = 12.
        return months - (month - 1) % months;
    }

    /**
     * Date 转 LocalDate（系统时区）
     */
    public static LocalDate getLocalDate(Date date) {
        // A null date throws NullPointerException. The system default zone decides the day, so the
        // same instant can give different days on servers in different zones.
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * Null and unknown limits give 1, so getFirstMonthNum then treats every start as a whole first
     * period.
     */
    private static int getMonthsOfLimit(String limit) {
        if (MONTH.equals(limit)) {
            return 1;
        } else if (SEASON.equals(limit)) {
            return 3;
        } else if (HALF_YEAR.equals(limit)) {
            return 6;
        } else if (YEAR.equals(limit)) {
            return 12;
        }
        return 1;
    }
}
