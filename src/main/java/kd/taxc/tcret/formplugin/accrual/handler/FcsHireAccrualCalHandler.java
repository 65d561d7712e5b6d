/*
 * Computes the rent-based property tax accrual. It copies lease fields, and the rent entries that
 * touch the declaration period (skssqq to skssqz), from the source object to the target, works out
 * the period's rent and payable tax, and fills the relief rows. getCurrentPayable spreads each
 * payment period's rent evenly over that period's months, keeps the months inside the declaration
 * period, multiplies by the tax rate and writes the rent to currental on the target. setOtherValue
 * ends with setJmAmount, whose ratio-based relief reads currental, so that relief reflects
 * getCurrentPayable only if it has already run on the same target.
 */
package kd.taxc.tcret.formplugin.accrual.handler;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcret.common.enums.FcsTypeEnum;

/**
 * @Description 从租计征
 */
public class FcsHireAccrualCalHandler extends AbstractFcsAccrualDraftCalHandler {

    /**
     * Relief codes whose relief amount setJmAmount recomputes as amount × ratio × months covered,
     * without the tax rate and whatever their deduction type.
     */
    private static final List<String> JZJMCODE_LIST = Lists.newArrayList(
            "08011707",
            "08011708",
            "08011709",
            "08011710",
            "08129917");


    @Override
    protected FcsTypeEnum getType() {
        return FcsTypeEnum.FCS_BY_HIRE;
    }

    @Override
    protected void setOtherValue(DynamicObject sourceObject, DynamicObject targetObject, Long orgId, String tabKey) {
        Date skssqq = targetObject.getDate("skssqq");
        Date skssqz = targetObject.getDate("skssqz");
        // This is the month gap between period end and start, and setJmAmount adds one to it, e.g.
        // a quarter gives 2, so 3 months.
        int monthDiff = DateUtils.getMonthDiff(skssqz, skssqq);

        // Lease header fields are copied from source to target under the same names.
        String fields = "leasecontractno,taxauthority,leaseetaxcode,leaseename,leasearea,contractstart,contractend";
        for (String field : fields.split(",")) {
            targetObject.set(field, sourceObject.get(field));
        }
        //填充明细
        DynamicObjectCollection targetRententryentity = targetObject.getDynamicObjectCollection("rententryentity");
        DynamicObjectCollection sourcerententryentity = sourceObject.getDynamicObjectCollection("rententryentity");
        for (int i = 0; i < sourcerententryentity.size(); i++) {
            DynamicObject source = sourcerententryentity.get(i);
            Date startdate = source.getDate("startdate");
            Date enddate = source.getDate("enddate");
            // A rent entry is copied only if at least one of its months lies inside the
            // declaration period, e.g. an entry from November to February against a January to
            // March period has two such months and is kept.
            List<String> periodList = getPeriodList(startdate, enddate);
            long count = periodList.stream().filter(s -> {
                Date date = DateUtils.stringToDate(s, "yyyy-MM");
                return !(date.before(skssqq) || date.after(skssqz));
            }).count();
            if (count > 0) {
                DynamicObject target = targetRententryentity.addNew();
                target.set("hirearea", source.get("hirearea"));
                target.set("rentincome", source.get("rentincome"));
                target.set("startdate", source.get("startdate"));
                target.set("enddate", source.get("enddate"));
                target.set("tenantry", source.get("tenantry"));
                target.set("hiretaxcode", source.get("hiretaxcode"));
            }
        }
        DynamicObject fcsbasicinfo = sourceObject.getDynamicObject("fcsbasicinfo");
        if (fcsbasicinfo != null) {
            targetObject.set("number", fcsbasicinfo.get("number"));
            targetObject.set("name", fcsbasicinfo.get("name"));
            targetObject.set("fcsapanage", fcsbasicinfo.get("basedatafield"));
        }
        targetObject.set("taxlimit", sourceObject.get("fcsbyhirelimit"));
        // This runs after the fcsbasicinfo copy, so buildingname overwrites the name taken from
        // the basic info.
        targetObject.set("name", sourceObject.get("buildingname"));
        // monthDiff is passed so that relief can be prorated over the period's monthDiff + 1
        // months.
        setJmAmount(sourceObject, targetObject, skssqq, skssqz, monthDiff);
    }

    @Override
    protected BigDecimal getCurrentPayable(BigDecimal taxRate, Date skssqq, Date skssqz, DynamicObject sourceObject, DynamicObject targetObject, DynamicObject entry, String tabKey, String cycle) {
        //从租计征税额 = 租赁收入 * 税率
        BigDecimal rent = getCurrentRent(sourceObject, skssqq, skssqz, cycle);
        // setJmAmount bases registration-ratio relief on this stored rent.
        targetObject.set("currental", rent);
        // Rent times rate is rounded half-up to 2 places, e.g. 6000 × 0.12 = 720.00.
        return BigDecimalUtil.multiplyObject(rent, taxRate, 2, BigDecimal.ROUND_HALF_UP);
    }

    // 计算当期租金
    private BigDecimal getCurrentRent(DynamicObject sourceObject, Date skssqq, Date skssqz, String cycle) {
        DynamicObjectCollection rentEntryEntities = sourceObject.getDynamicObjectCollection("rententryentity");
        String limit = sourceObject.getString("fcsbyhirelimit");
        BigDecimal result = BigDecimal.ZERO;
        // Each rent entry contributes on its own, and its span is widened to whole months before
        // it is checked against the period.
        for (DynamicObject rentEntryEntity : rentEntryEntities) {

            //获取申报期在租赁开始和结束日期之间的租金
            Date startDate = DateUtils.getFirstDateOfMonth(rentEntryEntity.getDate("startdate"));
            Date endDate = DateUtils.getLastDateOfMonth(rentEntryEntity.getDate("enddate"));
            if (DateUtils.checkTimeRepeat(skssqq, skssqz, startDate, endDate)) {
                continue;
            }
            Set<String> periodMonth = DateUtils.getPeriodMonth(skssqq, skssqz);

            // This maps each payment-period name under the fcsbyhirelimit cycle to its month keys.
            // Sub-entries whose skperiod is not a key are ignored, and the Collectors.toMap below
            // throws if two sub-entries share an skperiod or a rental is null.
            Map<String, Set<String>> taxLimitWithMonthMap = DateUtils.getTaxLimitWithMonthMap(startDate, endDate, limit);

            // 获取符合期间的租金
            //收款期间与月期间的映射
            Map<String, BigDecimal> taxLimitWithRentalMap = rentEntryEntity.getDynamicObjectCollection("subentryentity")
                    .stream().filter(p -> taxLimitWithMonthMap.containsKey(p.getString("skperiod")))
                    .collect(Collectors.toMap(
                            k -> k.getString("skperiod"),
                            v -> v.getBigDecimal("rental")));

            // 收款期间租金平摊到所含月份
            Map<String, BigDecimal> monthWithRentalMap = new HashMap<>(16);
            for (Map.Entry<String, BigDecimal> taxLimitWithRentalMapEntry : taxLimitWithRentalMap.entrySet()) {
                Set<String> monthSet = taxLimitWithMonthMap.get(taxLimitWithRentalMapEntry.getKey());
                // Each period's rental is split evenly over its months at scale 10, e.g. a
                // quarter's 3000 becomes 1000 per month. An empty month set would make this
                // division throw.
                BigDecimal monthRental = taxLimitWithRentalMapEntry.getValue()
                        .divide(new BigDecimal(monthSet.size()), 10, RoundingMode.HALF_UP);

                for (String month : monthSet) {
                    // A month already set by another payment period is overwritten, not added to.
                    monthWithRentalMap.put(month, monthRental);
                }
            }

            // Only months inside the declaration period count, e.g. three months at 1000 each
            // against a two-month overlap add 2000.
            result = result.add(monthWithRentalMap.entrySet().stream()
                    .filter(p -> periodMonth.contains(p.getKey()))
                    .map(Map.Entry::getValue)
                    .reduce(BigDecimal.ZERO, BigDecimal::add));
        }
        return result;
    }


    //季度，半年，年等转换为月份处理方式
    private static HashBasedTable<String, String, Function<BigDecimal, BigDecimal>> getHashTable() {
        // Rows are the accrual cycle and columns the payment limit, matching the get(cycle,
        // fcsbyhirelimit) lookup in getJsyj. The divisor is the number of cycles in one payment
        // period, e.g. a month cycle with a year limit divides by 12 and a season cycle with a
        // halfyear limit by 2. It is 1 when the cycle is at least as long as the limit.
        HashBasedTable<String, String, Function<BigDecimal, BigDecimal>> table = HashBasedTable.create();
        // divide(BigDecimal, int) treats 4 as the rounding mode (half-up) and keeps the sum's
        // scale, so 1000.00 / 12 gives 83.33.
        Function<BigDecimal, BigDecimal> f1 = sum -> sum.divide(BigDecimal.valueOf(1), 4);
        Function<BigDecimal, BigDecimal> f2 = sum -> sum.divide(BigDecimal.valueOf(2), 4);
        Function<BigDecimal, BigDecimal> f3 = sum -> sum.divide(BigDecimal.valueOf(3), 4);
        Function<BigDecimal, BigDecimal> f4 = sum -> sum.divide(BigDecimal.valueOf(4), 4);
        Function<BigDecimal, BigDecimal> f5 = sum -> sum.divide(BigDecimal.valueOf(6), 4);
        Function<BigDecimal, BigDecimal> f6 = sum -> sum.divide(BigDecimal.valueOf(12), 4);
        table.put("month", "month", f1);
        table.put("season", "month", f1);
        table.put("halfyear", "month", f1);
        table.put("year", "month", f1);
        table.put("month", "season", f3);
        table.put("season", "season", f1);
        table.put("halfyear", "season", f1);
        table.put("year", "season", f1);
        table.put("month", "halfyear", f5);
        table.put("season", "halfyear", f2);
        table.put("halfyear", "halfyear", f1);
        table.put("year", "halfyear", f1);
        table.put("month", "year", f6);
        table.put("season", "year", f4);
        table.put("halfyear", "year", f2);
        table.put("year", "year", f1);
        return table;
    }

    //按收款期间汇总租金并按周期折算计税依据
    private BigDecimal getJsyj(
            HashBasedTable<String, String, Function<BigDecimal, BigDecimal>> getHashTable,
            Date startDate, Date endDate, String
            cycle, String fcsbyhirelimit, DynamicObjectCollection detail) {
        // The result is zero when the cycle and limit pair has no divisor or there are no detail
        // rows. Otherwise it sums the rental of rows whose skperiod label falls in the date range
        // and applies the divisor, e.g. a month cycle with a season limit turns a summed 3000 into
        // 1000.
        Function<BigDecimal, BigDecimal> decimalFunction = getHashTable.get(cycle, fcsbyhirelimit);
        if (decimalFunction != null && detail != null && !detail.isEmpty()) {
            Set<String> periodNames = getQNames(startDate, endDate, fcsbyhirelimit);
            BigDecimal sum = detail.stream().filter(s -> periodNames.contains(s.getString("skperiod"))).map(s -> s.getBigDecimal("rental")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal apply = decimalFunction.apply(sum);
            return apply;
        }
        return BigDecimal.ZERO;
    }

    //获取中文表述收款日期值
    private Set<String> getQNames(Date startDate, Date endDate, String fcsbyhirelimit) {
        Set<String> sets = new HashSet<>();

        // Labels are gathered month by month into a set, so months of the same payment period give
        // one label, e.g. three months of one quarter under a season limit.
        if (DateUtils.formatMonth(startDate).equals(DateUtils.formatMonth(endDate))) {
            sets.add(DateUtils.getChinesePeriod(fcsbyhirelimit, startDate));
        } else {
            while (startDate.compareTo(endDate) <= 0) {
                sets.add(DateUtils.getChinesePeriod(fcsbyhirelimit, startDate));
                startDate = DateUtils.addMonth(startDate, 1);
            }
        }
        return sets;
    }


    // 计算租金单价
    private BigDecimal doCalRentUnitPrice(Date startDate, Date endDate, BigDecimal rentIncome) {
        // Months are counted inclusively, e.g. a twelve-month lease gives 11 + 1 = 12, so 12000
        // yields 1000.00 per month.
        int monthDiff = DateUtils.getMonthDiff(endDate, startDate) + 1;
        return rentIncome.divide(new BigDecimal(monthDiff), 2, BigDecimal.ROUND_HALF_UP);
    }

    // 计算应该记提的月份
    private int doCalAccrualMonth(Date startRentDate, Date endRentDate, Date skssqq, Date skssqz) {

        // The overlap runs from the later start to the earlier end. A negative gap means no
        // overlap and gives 0; otherwise months are counted inclusively, e.g. rent from February
        // on against a January to March period gives 2.
        return DateUtils.monthOfD1MinusD2(DateUtils.getSmaller(endRentDate, skssqz), DateUtils.getBigger(startRentDate, skssqq)) < 0 ? 0 :
                DateUtils.getMonthDiff(DateUtils.getSmaller(endRentDate, skssqz), DateUtils.getBigger(startRentDate, skssqq)) + 1;
    }

    /**
     * Returns the formatted key of each month from skssqq to skssqz in order, and setOtherValue
     * parses these keys back with the yyyy-MM pattern.
     */
    public static List<String> getPeriodList(Date skssqq, Date skssqz) {
        List<String> list = new ArrayList<>();
        if (DateUtils.formatMonth(skssqq).equals(DateUtils.formatMonth(skssqz))) {
            list.add(DateUtils.formatMonth(skssqq));
        } else {
            // Each step adds one month to the start date, so the last month is listed only while
            // the stepped date is not after skssqz.
            while (skssqq.compareTo(skssqz) <= 0) {
                list.add(DateUtils.formatMonth(skssqq));
                skssqq = DateUtils.addMonth(skssqq, 1);
            }
        }
        return list;
    }

    /**
     * Builds one target relief row for each source relief row that overlaps the period by at least
     * one month (getMinusMonths) and totals their jmamount into currentjmamount.
     */
    private void setJmAmount(DynamicObject sourceObject, DynamicObject targetObject, Date skssqq, Date skssqz, int monthDiff) {
        //设置减免金额
        BigDecimal totalJmamount = BigDecimal.ZERO;
        BigDecimal originalAmount = targetObject.getBigDecimal("currental");
        DynamicObjectCollection entryentity = targetObject.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection sourceEntity = sourceObject.getDynamicObjectCollection("entryentity");
        for (DynamicObject object : sourceEntity) {
            Date start = object.getDate("start");
            Date end = object.getDate("end");
            int minusMonths = getMinusMonths(start, end, skssqq, skssqz);

            if (minusMonths > 0) {
                DynamicObject entry = entryentity.addNew();
                String registerule = object.getString("registerule");
                BigDecimal amount = object.getBigDecimal("entervalue");
                // Registration rules 1 and 2 replace the entered value with currental ×
                // registeretio, rounded to 2 places with the argument 4, the value of
                // BigDecimal.ROUND_HALF_UP.
                if ("1".equals(registerule) || "2".equals(registerule)) {
                    BigDecimal registeretio = object.getBigDecimal("registeretio");
                    amount = BigDecimalUtil.multiplyObject(originalAmount, registeretio, 2, 4);
                }
                entry.set("amount", amount);
                DynamicObject taxdeduction = object.getDynamicObject("taxdeduction");
                entry.set("jmcode", taxdeduction);
                BigDecimal jmamount = BigDecimal.ZERO;
                // A row without taxdeduction throws a NullPointerException here, and deductiontype
                // selects the formula.
                String deductiontype = taxdeduction.getString("deductiontype");
                BigDecimal taxrate = targetObject.getBigDecimal("taxrate");
                if ("1".equals(deductiontype)) {
                    // Type 1 prorates amount × taxrate by covered months over period months, e.g.
                    // 1000 × 0.12 × 2 / 3 = 80.00.
                    jmamount = amount.multiply(taxrate).multiply(new BigDecimal(minusMonths)).divide(new BigDecimal(monthDiff + 1), 2, BigDecimal.ROUND_HALF_UP);
                } else if ("2".equals(deductiontype)) {
                    // Type 2 also multiplies by the row's ratio.
                    jmamount = amount.multiply(object.getBigDecimal("ratio")).multiply(taxrate).multiply(new BigDecimal(minusMonths)).divide(new BigDecimal(monthDiff + 1), 2, BigDecimal.ROUND_HALF_UP);
                } else if ("6".equals(deductiontype)) {
                    // Type 6 is the monthly cap times covered months and is not prorated; other
                    // types leave 0.
                    jmamount = BigDecimalUtil.multiplyObject(object.getBigDecimal("monthlimit"), new BigDecimal(minusMonths), 2);
                }
                // Listed codes override any type result with amount × ratio prorated by month,
                // without the tax rate.
                if (JZJMCODE_LIST.contains(taxdeduction.getString("number"))) {
                    jmamount = amount.multiply(object.getBigDecimal("ratio")).multiply(new BigDecimal(minusMonths)).divide(new BigDecimal(monthDiff + 1), 2, BigDecimal.ROUND_HALF_UP);
                }
                entry.set("jmamount", jmamount);
                totalJmamount = BigDecimalUtil.addObject(totalJmamount, jmamount);
                entry.set("start", object.get("start"));
                entry.set("end", object.get("end"));
                // This is the monthly average of the relief, e.g. 80.00 over 2 months gives 40.00.
                BigDecimal yjmamount = BigDecimalUtil.divideObject(jmamount, minusMonths, 2);
                entry.set("yjmamount", yjmamount);
            }
        }
        targetObject.set("currentjmamount", totalJmamount);
    }


}
