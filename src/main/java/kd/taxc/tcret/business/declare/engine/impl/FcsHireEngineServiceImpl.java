/*
 * Computes rental-based house tax declaration rows by overriding the AbstractEngine hooks
 * getCurrentPayable and setOtherValue; runEngine passes TYPE and itemMap to runByType.
 * getCurrentPayable spreads the source's rent entries over the period's months and stores the rent
 * in currental. setOtherValue copies the contract, owner and rent detail fields onto the target,
 * then calls setJmAmount. setJmAmount reads currental and taxrate back from that same target, so
 * currental must already be filled there. Both rent passes skip entries that lack a start or end
 * date.
 */
package kd.taxc.tcret.business.declare.engine.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxorg.TaxOrgUtil;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcret.business.declare.engine.EngineService;
import kd.taxc.tcret.common.enums.FcsTypeEnum;

/**
 * 房产税（从租计征）申报引擎：builds one declaration row per FcsTypeEnum.FCS_BY_HIRE rental source
 * (tdm_house_rental_info) for the period, adds the small-scale relief rows and saves everything in
 * one call, like FcsTdsEngineServiceImpl. The rent and relief follow FcsHireAccrualCalHandler.
 * itemMap maps relief-policy keys to the house-tax deduction ids.
 */
public class FcsHireEngineServiceImpl extends AbstractEngine implements EngineService {

    /**
     * Selects the rental sources and supplies the payment-limit key that both getCurrentRent and
     * setOtherValue read, so the two passes group months by the same limit.
     */
    public static final FcsTypeEnum TYPE = FcsTypeEnum.FCS_BY_HIRE;
    /**
     * Filled once in the static block when the class loads and passed unchanged to runByType on
     * every run.
     */
    private static final Map<String, Long> itemMap;

    /**
     * 这些减免性质按 租金 x 比例 x 月数 / 所属期月数 计算，不乘税率，覆盖按减免方式算出的金额。
     */
    private static final List<String> JZJMCODE_LIST = Arrays.asList("08011707", "08011708", "08011709", "08011710", "08129917");

    @Override
    public ApiResult runEngine(EngineModel model) {
        return runByType(model, TYPE, itemMap);
    }

    /**
     * 从租计征税额 = 所属期内租金 x 税率；the rent goes to currental.
     */
    @Override
    protected BigDecimal getCurrentPayable(BigDecimal taxRate, Date startdate, Date enddate, DynamicObject sourceObject,
                                           DynamicObject targetObject, DynamicObject entry, String tabKey) {
        // The rent is stored on the target before the tax is computed, because setJmAmount later
        // reads currental as the base of the relief amounts.
        BigDecimal rent = getCurrentRent(sourceObject, startdate, enddate);
        targetObject.set("currental", rent);
        // Rounding to 2 places happens only at this step; for example, a rent of 30000 at a rate
        // of 0.12 gives 3600.00.
        return BigDecimalUtil.multiplyObject(rent, taxRate, 2, BigDecimal.ROUND_HALF_UP);
    }

    @Override
    protected void setOtherValue(DynamicObject taxorg, DynamicObject sourceObject, DynamicObject targetObject, Long orgId, String tabKey) {
        Date skssqq = targetObject.getDate("skssqq");
        Date skssqz = targetObject.getDate("skssqz");
        int monthDiff = DateUtils.getMonthDiff(skssqz, skssqq);

        // These names exist on both source and target, so the values are copied as they are, nulls
        // included.
        String fields = "leasecontractno,taxauthority,leaseetaxcode,leaseename,leasearea,contractstart,contractend";
        for (String field : fields.split(",")) {
            targetObject.set(field, sourceObject.get(field));
        }
        targetObject.set("unifiedsocialcode", TaxOrgUtil.getUnifiedsocialcode(taxorg));
        targetObject.set("ownername", TaxOrgUtil.getTaxpayer(taxorg));

        // 租金明细：收款月份与所属期有交集的分录
        DynamicObjectCollection targetRentEntries = targetObject.getDynamicObjectCollection("rententryentity");
        for (DynamicObject source : sourceObject.getDynamicObjectCollection("rententryentity")) {
            Date startdate = source.getDate("startdate");
            Date enddate = source.getDate("enddate");
            if (startdate == null || enddate == null) {
                continue;
            }
            // 租期的某个月份落在所属期内
            boolean inPeriod = !DateUtils.checkTimeRepeat(DateUtils.getFirstDateOfMonth(startdate), DateUtils.getFirstDateOfMonth(enddate),
                    DateUtils.getFirstDateOfMonth(skssqq), skssqz);
            // Both ends are moved to the first day of their month, so an entry that touches any
            // month of the period is listed even when its exact days fall outside the period.
            // checkTimeRepeat answers true when there is no overlap, which is why its result is
            // negated.
            if (inPeriod) {
                DynamicObject target = targetRentEntries.addNew();
                target.set("hirearea", source.get("hirearea"));
                target.set("rentincome", source.get("rentincome"));
                target.set("startdate", startdate);
                target.set("enddate", enddate);
                target.set("tenantry", source.get("tenantry"));
                target.set("hiretaxcode", source.get("hiretaxcode"));
            }
        }
        // Without a linked basic-info record, number and fcsapanage stay unset, while the building
        // name is still copied.
        DynamicObject fcsbasicinfo = sourceObject.getDynamicObject("fcsbasicinfo");
        if (fcsbasicinfo != null) {
            targetObject.set("number", fcsbasicinfo.get("number"));
            targetObject.set("fcsapanage", fcsbasicinfo.get("basedatafield"));
        }
        targetObject.set("name", sourceObject.get("buildingname"));

        // 缴款期限
        String taxpayLimit = sourceObject.getString(TYPE.getTaxtimelimitKey());
        // setSjssq receives the same limit string that getCurrentRent uses to group months, and
        // the raw string is also kept in taxlimit.
        setSjssq(targetObject, skssqq, skssqz, taxpayLimit);
        targetObject.set("taxlimit", taxpayLimit);

        // 减免税信息
        setJmAmount(sourceObject, targetObject, skssqq, skssqz, monthDiff);
    }

    static {
        // The keys are relief-policy names and the ids are used exactly as written.
        itemMap = new HashMap<>();
        itemMap.put("xgmnsr", 789806550519688192L);
        itemMap.put("gtgsh", 1381170168142543875L);
        itemMap.put("xxwlqy", 1381170168142542852L);
    }

    /**
     * 所属期内租金：each rent entry overlapping the period spreads the rental of each collection
     * period (subentryentity skperiod, named as the source's fcsbyhirelimit periods) evenly over
     * its months, and the months inside the period are summed.
     */
    private BigDecimal getCurrentRent(DynamicObject sourceObject, Date skssqq, Date skssqz) {
        // This is the same limit key used in setOtherValue, so the months are grouped by the
        // source's payment period.
        String limit = sourceObject.getString(TYPE.getTaxtimelimitKey());
        Set<String> periodMonth = DateUtils.getPeriodMonth(skssqq, skssqz);
        BigDecimal result = BigDecimal.ZERO;
        for (DynamicObject rentEntry : sourceObject.getDynamicObjectCollection("rententryentity")) {
            if (rentEntry.getDate("startdate") == null || rentEntry.getDate("enddate") == null) {
                continue;
            }
            Date startDate = DateUtils.getFirstDateOfMonth(rentEntry.getDate("startdate"));
            Date endDate = DateUtils.getLastDateOfMonth(rentEntry.getDate("enddate"));
            // 租期与所属期无交集
            if (DateUtils.checkTimeRepeat(skssqq, skssqz, startDate, endDate)) {
                continue;
            }
            // Maps each collection period of the lease, as named by the limit, to its month keys.
            // Sub-entries whose skperiod is not a key in this map are ignored.
            Map<String, Set<String>> taxLimitWithMonthMap = DateUtils.getTaxLimitWithMonthMap(startDate, endDate, limit);
            Map<String, BigDecimal> rentalByPeriod = new HashMap<>(8);
            for (DynamicObject sub : rentEntry.getDynamicObjectCollection("subentryentity")) {
                String skperiod = sub.getString("skperiod");
                if (taxLimitWithMonthMap.containsKey(skperiod)) {
                    // Several sub-entries that name the same skperiod are added together before
                    // the amount is spread over months.
                    rentalByPeriod.merge(skperiod, sub.getBigDecimal("rental"), BigDecimal::add);
                }
            }
            for (Map.Entry<String, BigDecimal> periodRental : rentalByPeriod.entrySet()) {
                Set<String> months = taxLimitWithMonthMap.get(periodRental.getKey());
                if (months == null || months.isEmpty()) {
                    continue;
                }
                // For example, a period rental of 3000 spread over 3 months gives 1000.0000000000
                // per month. If 2 of those months lie in the declaration period, 2000 is added.
                // Scale 10 keeps precision until the payable is rounded.
                BigDecimal monthRental = periodRental.getValue().divide(new BigDecimal(months.size()), 10, RoundingMode.HALF_UP);
                for (String month : months) {
                    if (periodMonth.contains(month)) {
                        result = result.add(monthRental);
                    }
                }
            }
        }
        return result;
    }

    /**
     * 从租计征减免：one entry per relief record overlapping the period. Rules 1 and 2 take the
     * amount as currental x registeretio. Type 1 relieves amount x rate x months / period months,
     * type 2 also x the record's ratio, type 6 monthlimit x months; the codes of JZJMCODE_LIST
     * relieve amount x ratio x months / period months. currentjmamount is the sum.
     */
    private void setJmAmount(DynamicObject sourceObject, DynamicObject targetObject, Date skssqq, Date skssqz, int monthDiff) {
        BigDecimal totalJmamount = BigDecimal.ZERO;
        BigDecimal originalAmount = targetObject.getBigDecimal("currental");
        BigDecimal taxrate = targetObject.getBigDecimal("taxrate");
        // Counts the period's months inclusively; for example, a diff of 2 for a quarter gives 3.
        BigDecimal periodMonths = new BigDecimal(monthDiff + 1);
        DynamicObjectCollection entryentity = targetObject.getDynamicObjectCollection("entryentity");
        for (DynamicObject object : sourceObject.getDynamicObjectCollection("entryentity")) {
            // Gives the number of months shared by the relief record and the period, which is the
            // numerator of every proration below.
            int minusMonths = getMinusMonths(object.getDate("start"), object.getDate("end"), skssqq, skssqz);
            // 无重叠月份或未填减免性质的记录不计
            DynamicObject entry = addReliefEntry(entryentity, object, originalAmount, minusMonths);
            if (entry == null) {
                continue;
            }
            DynamicObject taxdeduction = entry.getDynamicObject("jmcode");
            BigDecimal amount = entry.getBigDecimal("amount");
            BigDecimal jmamount = BigDecimal.ZERO;
            String deductiontype = taxdeduction.getString("deductiontype");
            if ("1".equals(deductiontype)) {
                // For example, amount 10000, rate 0.12 and 2 of 3 months give 10000 x 0.12 x 2 / 3
                // = 800.00.
                jmamount = amount.multiply(taxrate).multiply(new BigDecimal(minusMonths))
                        .divide(periodMonths, 2, BigDecimal.ROUND_HALF_UP);
            } else if ("2".equals(deductiontype)) {
                jmamount = amount.multiply(object.getBigDecimal("ratio")).multiply(taxrate).multiply(new BigDecimal(minusMonths))
                        .divide(periodMonths, 2, BigDecimal.ROUND_HALF_UP);
            } else if ("6".equals(deductiontype)) {
                // This is a fixed monthly amount that does not depend on rent or rate. Deduction
                // types other than 1, 2 and 6 leave zero unless the code is listed below.
                jmamount = BigDecimalUtil.multiplyObject(object.getBigDecimal("monthlimit"), new BigDecimal(minusMonths), 2);
            }
            // This check comes after the type branches, so for these codes the type-based amount
            // is always replaced. For example, amount 10000, ratio 0.5 and 2 of 3 months give
            // 3333.33.
            if (JZJMCODE_LIST.contains(taxdeduction.getString("number"))) {
                jmamount = amount.multiply(object.getBigDecimal("ratio")).multiply(new BigDecimal(minusMonths))
                        .divide(periodMonths, 2, BigDecimal.ROUND_HALF_UP);
            }
            finishReliefEntry(entry, object, jmamount, minusMonths);
            totalJmamount = BigDecimalUtil.addObject(totalJmamount, jmamount);
        }
        targetObject.set("currentjmamount", totalJmamount);
    }
}
