// Stand-in for the shared tax module (kd.taxc.bdtaxr): date helpers, written from the module's callers.
package kd.taxc.bdtaxr.common.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Period ends ending in "Month" and "Season" (no suffix) carry 23:59:59; every other first/last
 * date is at 00:00:00. Tax limits are "month", "season", "halfyear" and "year".
 */
public class DateUtils {

    public static final String YYYY_MM_DD = "yyyy-MM-dd";
    public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";
    public static final String YYYYMMDD_CHINESE = "yyyy年MM月dd日";

    private static final String[] LIMITS = {"month", "season", "halfyear", "year"};

    // ---- format / parse

    public static String format(Date date) {
        return format(date, YYYY_MM_DD);
    }

    public static String format(Object date) {
        if (date == null) {
            return null;
        }
        return date instanceof Date ? format((Date) date) : date.toString();
    }

    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern == null ? YYYY_MM_DD : pattern).format(date);
    }

    public static String formatMonth(Date date) {
        return format(date, "yyyy-MM");
    }

    /** Blank gives null; text that does not parse throws IllegalArgumentException. */
    public static Date stringToDate(String text) {
        return stringToDate(text, null);
    }

    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String t = text.trim();
        SimpleDateFormat sdf;
        if (pattern != null) {
            sdf = new SimpleDateFormat(pattern);
        } else if (Character.isLetter(t.charAt(0))) {
            sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
        } else if (t.length() >= 19) {
            sdf = new SimpleDateFormat(YYYY_MM_DD_HH_MM_SS);
        } else if (t.length() <= 7) {
            sdf = new SimpleDateFormat("yyyy-MM");
        } else {
            sdf = new SimpleDateFormat(YYYY_MM_DD);
        }
        try {
            return sdf.parse(t);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Unparseable date: " + text, e);
        }
    }

    /** Like stringToDate, but text that does not parse gives null. */
    public static Date stringToDate2(String text) {
        return stringToDate2(text, null);
    }

    public static Date stringToDate2(String text, String pattern) {
        try {
            return stringToDate(text, pattern);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static String getStartToEndDate(Date start, Date end, String pattern) {
        String s = start == null ? "" : format(start, pattern);
        String e = end == null ? "" : format(end, pattern);
        return s + "~" + e;
    }

    // ---- fields and arithmetic

    private static Calendar cal(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }

    private static Date startOfDay(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Date trunc(Date date) {
        return date == null ? null : startOfDay(cal(date));
    }

    public static Date getDayFirst(Date date) {
        return trunc(date);
    }

    /** The same day at 23:59:59. */
    public static Date getDayLast(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = cal(trunc(date));
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        return c.getTime();
    }

    private static Date add(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        Calendar c = cal(date);
        c.add(field, amount);
        return c.getTime();
    }

    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    public static int getYearOfDate(Date date) {
        return cal(date).get(Calendar.YEAR);
    }

    /** 1 for January. */
    public static int getMonthOfDate(Date date) {
        return cal(date).get(Calendar.MONTH) + 1;
    }

    public static int getDayOfDate(Date date) {
        return cal(date).get(Calendar.DAY_OF_MONTH);
    }

    private static int monthIndex(Date date) {
        Calendar c = cal(date);
        return c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH);
    }

    /** Months between the two dates' months, ignoring days and order: Jan..Mar gives 2. */
    public static int getMonthDiff(Date d1, Date d2) {
        return Math.abs(monthIndex(d1) - monthIndex(d2));
    }

    /** Signed month difference d1 - d2, ignoring days. */
    public static int subtractDatesForMonth(Date d1, Date d2) {
        return monthIndex(d1) - monthIndex(d2);
    }

    public static int monthOfD1MinusD2(Date d1, Date d2) {
        return subtractDatesForMonth(d1, d2);
    }

    // ---- comparisons

    public static Date getMaxDate(Date... dates) {
        Date max = null;
        for (Date d : dates) {
            if (d != null && (max == null || d.after(max))) {
                max = d;
            }
        }
        return max;
    }

    public static Date getMinDate(Date... dates) {
        Date min = null;
        for (Date d : dates) {
            if (d != null && (min == null || d.before(min))) {
                min = d;
            }
        }
        return min;
    }

    public static Date getBigger(Date d1, Date d2) {
        return getMaxDate(d1, d2);
    }

    public static Date getSmaller(Date d1, Date d2) {
        return getMinDate(d1, d2);
    }

    /** start <= date <= end; a null end is open. */
    public static boolean isEffectiveDate(Date date, Date start, Date end) {
        if (date == null || start == null) {
            return false;
        }
        return !date.before(start) && (end == null || !date.after(end));
    }

    /** {start, end} of the overlap, or null when the ranges do not meet; null bounds are open. */
    public static Date[] getIntersectionDate(Date start1, Date end1, Date start2, Date end2) {
        Date start = getMaxDate(start1, start2);
        Date end = getMinDate(end1, end2);
        if (start != null && end != null && start.after(end)) {
            return null;
        }
        return new Date[]{start, end};
    }

    /** True when the two ranges do NOT overlap. */
    public static boolean checkTimeRepeat(Date start1, Date end1, Date start2, Date end2) {
        return getIntersectionDate(start1, end1, start2, end2) == null;
    }

    // ---- first / last dates

    private static Date periodStart(Date date, int months) {
        Calendar c = cal(date);
        int m = c.get(Calendar.MONTH);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.MONTH, m - m % months);
        return startOfDay(c);
    }

    private static Date periodEnd(Date date, int months) {
        Calendar c = cal(periodStart(date, months));
        c.add(Calendar.MONTH, months);
        c.add(Calendar.DAY_OF_MONTH, -1);
        return c.getTime();
    }

    public static Date getFirstDateOfMonth(Date date) {
        return date == null ? null : periodStart(date, 1);
    }

    /** Last day of the month at 23:59:59. */
    public static Date getLastDateOfMonth(Date date) {
        return date == null ? null : getDayLast(periodEnd(date, 1));
    }

    public static Date getLastDateOfMonth1(Date date) {
        return date == null ? null : periodEnd(date, 1);
    }

    public static Date getLastDateOfMonth2(Date date) {
        return date == null ? null : periodEnd(date, 1);
    }

    public static Date getFirstDateOfSeason(Date date) {
        return date == null ? null : periodStart(date, 3);
    }

    /** Last day of the quarter at 23:59:59. */
    public static Date getLastDateOfSeason(Date date) {
        return date == null ? null : getDayLast(periodEnd(date, 3));
    }

    public static Date getLastDateOfSeason2(Date date) {
        return date == null ? null : periodEnd(date, 3);
    }

    public static Date getFirstDateOfHalfYear(Date date) {
        return date == null ? null : periodStart(date, 6);
    }

    public static Date getLastDateOfHalfYear(Date date) {
        return date == null ? null : periodEnd(date, 6);
    }

    public static Date getFirstDateOfYear(Date date) {
        return date == null ? null : periodStart(date, 12);
    }

    public static Date getLastDateOfYear(Date date) {
        return date == null ? null : periodEnd(date, 12);
    }

    /** First day of the month that is offset months from date. */
    public static Date getMinDateBeforeSomeMonth(Date date, int offset) {
        return getFirstDateOfMonth(addMonth(date, offset));
    }

    /** Last day (00:00) of the month that is offset months from date. */
    public static Date getMaxDateBeforeSomeMonth(Date date, int offset) {
        return getLastDateOfMonth2(addMonth(date, offset));
    }

    public static boolean isFirstMonthWithinSeason(Date date) {
        return (getMonthOfDate(date) - 1) % 3 == 0;
    }

    public static boolean isFirstMonthWithinYear(Date date) {
        return getMonthOfDate(date) == 1;
    }

    // ---- tax limits and periods

    private static int limitMonths(String taxLimit) {
        if ("month".equals(taxLimit)) {
            return 1;
        } else if ("season".equals(taxLimit)) {
            return 3;
        } else if ("halfyear".equals(taxLimit)) {
            return 6;
        } else if ("year".equals(taxLimit)) {
            return 12;
        }
        return 0;
    }

    /** The limit whose whole calendar period is exactly start..end (days only), else null. */
    public static String getTaxLimit2(Date start, Date end) {
        if (start == null || end == null) {
            return null;
        }
        Date s = trunc(start);
        Date e = trunc(end);
        for (String limit : LIMITS) {
            int len = limitMonths(limit);
            if (s.equals(periodStart(s, len)) && e.equals(periodEnd(s, len))) {
                return limit;
            }
        }
        return null;
    }

    /** Like getTaxLimit2, but any other span gives "single". */
    public static String getTaxLimit(Date start, Date end) {
        if (start == null || end == null) {
            return null;
        }
        String limit = getTaxLimit2(start, end);
        return limit == null ? "single" : limit;
    }

    /** True when start..end is one whole period of taxLimit. */
    public static boolean validDateRange(String taxLimit, Date start, Date end) {
        return taxLimit != null && taxLimit.equals(getTaxLimit2(start, end));
    }

    public static String getPeriodByChinese(Date start, Date end) {
        String limit = getTaxLimit(start, end);
        if (limit == null) {
            return null;
        }
        switch (limit) {
            case "month":
                return "按月";
            case "season":
                return "按季";
            case "halfyear":
                return "按半年";
            case "year":
                return "按年";
            default:
                return "按次";
        }
    }

    /** Label of the period of taxLimit holding date, e.g. "2023年第2季度"; unknown limits label the month. */
    public static String getChinesePeriod(String taxLimit, Date date) {
        if (date == null) {
            return null;
        }
        int year = getYearOfDate(date);
        int month = getMonthOfDate(date);
        switch (taxLimit == null ? "" : taxLimit) {
            case "year":
                return year + "年";
            case "halfyear":
                return year + (month <= 6 ? "年上半年" : "年下半年");
            case "season":
                return year + "年第" + ((month - 1) / 3 + 1) + "季度";
            default:
                return year + "年" + month + "月";
        }
    }

    private static List<Date> months(Date start, Date end) {
        List<Date> list = new ArrayList<>();
        if (start == null || end == null) {
            return list;
        }
        Date last = getFirstDateOfMonth(end);
        for (Date m = getFirstDateOfMonth(start); !m.after(last); m = addMonth(m, 1)) {
            list.add(m);
        }
        return list;
    }

    /** First day of each month from start's month to end's month, formatted with pattern. */
    public static List<String> getMonthBetween(Date start, Date end, String pattern) {
        List<String> list = new ArrayList<>();
        for (Date m : months(start, end)) {
            list.add(format(m, pattern));
        }
        return list;
    }

    /** Each month of start..end as "yyyy-MM". */
    public static Set<String> getPeriodMonth(Date start, Date end) {
        Set<String> set = new LinkedHashSet<>();
        for (Date m : months(start, end)) {
            set.add(formatMonth(m));
        }
        return set;
    }

    /** getChinesePeriod label -> the "yyyy-MM" months of start..end that fall in it. */
    public static Map<String, Set<String>> getTaxLimitWithMonthMap(Date start, Date end, String taxLimit) {
        Map<String, Set<String>> map = new LinkedHashMap<>();
        for (Date m : months(start, end)) {
            String label = getChinesePeriod(taxLimit, m);
            if (!map.containsKey(label)) {
                map.put(label, new LinkedHashSet<String>());
            }
            map.get(label).add(formatMonth(m));
        }
        return map;
    }

    private static Map<String, Date> periodMap(Date date, int len, String startKey, String endKey) {
        Map<String, Date> map = new HashMap<>(4);
        map.put(startKey, periodStart(date, len));
        map.put(endKey, periodEnd(date, len));
        return map;
    }

    /** "startDate"/"endDate" of the period holding date; an unknown limit gives an empty map. */
    public static Map<String, Date> getPeriodByTaxLimit(Date date, String taxLimit) {
        int len = limitMonths(taxLimit);
        if (date == null || len == 0) {
            return new HashMap<>(4);
        }
        return periodMap(date, len, "startDate", "endDate");
    }

    /** "startDate"/"endDate" of the period before the one holding date. */
    public static Map<String, Date> getPrePeriodByTaxLimit(Date date, String taxLimit) {
        int len = limitMonths(taxLimit);
        if (date == null || len == 0) {
            return new HashMap<>(4);
        }
        return periodMap(addMonth(date, -len), len, "startDate", "endDate");
    }

    /**
     * "skssqq"/"skssqz" of the period due for declaration in date's month: the period just ended,
     * given only in the first month after it (any month for "month", Jan/Apr/Jul/Oct for "season",
     * Jan/Jul for "halfyear", Jan for "year"). Otherwise null.
     */
    public static Map<String, Date> getSkssqzMap(Date date, String taxLimit) {
        int len = limitMonths(taxLimit);
        if (date == null || len == 0 || (getMonthOfDate(date) - 1) % len != 0) {
            return null;
        }
        return periodMap(addMonth(date, -len), len, "skssqq", "skssqz");
    }

    /**
     * With inPeriod true, the period holding date, given only in its last month; otherwise as
     * getSkssqzMap(date, cycle). No period gives an empty map.
     */
    public static Map<String, Date> getSkssqzMap(Date date, String cycle, Boolean inPeriod) {
        if (Boolean.TRUE.equals(inPeriod)) {
            int len = limitMonths(cycle);
            if (date == null || len == 0 || getMonthOfDate(date) % len != 0) {
                return new HashMap<>(4);
            }
            return periodMap(date, len, "skssqq", "skssqz");
        }
        Map<String, Date> map = getSkssqzMap(date, cycle);
        return map == null ? new HashMap<String, Date>(4) : map;
    }
}
