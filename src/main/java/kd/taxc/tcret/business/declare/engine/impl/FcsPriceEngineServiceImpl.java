/*
 * Computes value-based house tax declaration rows by overriding the AbstractEngine hooks
 * getCurrentPayable and setOtherValue; runEngine passes TYPE and itemMap to runByType.
 * getCurrentPayable takes the original and rented-out values from the source or from a change
 * entry. It writes them onto the target with the change date and type, then returns the tax
 * prorated by months. setOtherValue copies descriptive fields and calls setJmAmount. setJmAmount
 * reads assertvalue, rentalvalue, taxrate, taxratio and currentpayable back from the target, so
 * those must already be filled.
 */
package kd.taxc.tcret.business.declare.engine.impl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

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
 * 房产税（从价计征）申报引擎：builds the declaration rows from the FcsTypeEnum.FCS_BY_PRICE house
 * sources (tdm_fcs_basic_info), adds the small-scale relief rows and saves everything in one call,
 * like FcsTdsEngineServiceImpl. The amounts follow FcsPriceAccrualCalHandler. itemMap maps
 * relief-policy keys to the house-tax deduction ids.
 */
public class FcsPriceEngineServiceImpl extends AbstractEngine implements EngineService {

    /**
     * Selects the house sources and supplies the keys for the change date and the payment limit.
     */
    public static final FcsTypeEnum TYPE = FcsTypeEnum.FCS_BY_PRICE;
    private static final Map<String, Long> itemMap;

    @Override
    public ApiResult runEngine(EngineModel model) {
        return runByType(model, TYPE, itemMap);
    }

    /**
     * 从价计征：(房产原值 - 出租房产原值) x 计税比例 x 月数 / 12 x 税率。A change entry replaces both
     * values; a change date outside the segment gives way to the entry's.
     */
    @Override
    protected BigDecimal getCurrentPayable(BigDecimal taxRate, Date startdate, Date enddate, DynamicObject sourceObject,
                                           DynamicObject targetObject, DynamicObject entry, String tabKey) {
        // Counts the segment's months inclusively; the payable is the yearly tax times this count
        // over 12.
        int monthLength = DateUtils.getMonthDiff(enddate, startdate) + 1;
        BigDecimal assertValue = sourceObject.getBigDecimal("assertvalue");
        BigDecimal hireAssertValue = sourceObject.getBigDecimal("hireassertvalue");
        Date changeDate = sourceObject.getDate(TYPE.getChangedateKey());
        String changeType = sourceObject.getString("changetype");
        // A change entry's values replace the source's values even when the entry's fields are
        // empty.
        if (entry != null) {
            assertValue = entry.getBigDecimal("bgassertvalue");
            hireAssertValue = entry.getBigDecimal("bghireassertvalue");
        }
        // The source's change date is kept only when it lies within the segment, both ends
        // included. Otherwise the entry's date and type are used, or neither is set when there is
        // no entry.
        if (changeDate == null || changeDate.compareTo(startdate) < 0 || changeDate.compareTo(enddate) > 0) {
            if (entry != null) {
                changeDate = entry.getDate("bgdate");
                changeType = entry.getString("bgtype");
            } else {
                changeDate = null;
                changeType = null;
            }
        }
        targetObject.set("assertvalue", assertValue);
        targetObject.set("rentalvalue", hireAssertValue);
        targetObject.set("changedate", changeDate);
        targetObject.set("changetype", changeType);
        BigDecimal taxRatio = sourceObject.getBigDecimal("taxratio");
        // 计税依据 = (原值 - 出租原值) x 计税比例，按月数折算
        BigDecimal taxbasis = BigDecimalUtil.multiplyObject(BigDecimalUtil.subtractObject(assertValue, hireAssertValue),
                taxRatio, 2, BigDecimal.ROUND_HALF_UP);
        // For example, (1000000 - 200000) x 0.7 = 560000.00; over 6 months this is 560000 x 6 / 12
        // = 280000.00, and at a rate of 0.012 the payable is 3360.00.
        BigDecimal taxbasisft = BigDecimalUtil.divideObject(taxbasis.multiply(new BigDecimal(monthLength)), 12, 2);
        targetObject.set("taxbasis", taxbasisft);
        return BigDecimalUtil.multiplyObject(taxbasisft, taxRate, 2, BigDecimal.ROUND_HALF_UP);
    }

    @Override
    protected void setOtherValue(DynamicObject taxorg, DynamicObject sourceObject, DynamicObject targetObject, Long orgId, String tabKey) {
        Date skssqq = targetObject.getDate("skssqq");
        Date skssqz = targetObject.getDate("skssqz");
        // 单据基础信息，源和目标同名字段；变更日期、类型已按所属期取得
        String fields = "taxpayer,number,name,fixassertnumber,fixassertunitcode,taxauthority,landnumber,detailaddr,buildingusage,acquiredate,area,taxratio";
        for (String field : fields.split(",")) {
            targetObject.set(field, sourceObject.get(field));
        }
        targetObject.set("unifiedsocialcode", TaxOrgUtil.getUnifiedsocialcode(taxorg));
        targetObject.set("ownername", TaxOrgUtil.getTaxpayer(taxorg));

        // 缴款期限
        String taxpayLimit = sourceObject.getString(TYPE.getTaxtimelimitKey());
        // The limit string drives setSjssq and is also stored as it is in taxlimit.
        setSjssq(targetObject, skssqq, skssqz, taxpayLimit);
        targetObject.set("taxlimit", taxpayLimit);

        // 减免税信息
        setJmAmount(sourceObject, targetObject, skssqq, skssqz);
    }

    static {
        // Filled once when the class loads; the same keys and ids are handed to runByType on each
        // run.
        itemMap = new HashMap<>();
        itemMap.put("xgmnsr", 789806550519688192L);
        itemMap.put("gtgsh", 1381170168142543875L);
        itemMap.put("xxwlqy", 1381170168142542852L);
    }

    /**
     * 从价计征减免：one entry per relief record overlapping the segment. Rules 1 and 2 take the
     * amount as (assertvalue - rentalvalue) x registeretio. Type 1 relieves amount x rate x ratio x
     * months / 12, type 2 also x the record's ratio; monthly records and type 6 relieve monthlimit x
     * months, capped at the payable. currentjmamount is the sum.
     */
    private void setJmAmount(DynamicObject sourceObject, DynamicObject targetObject, Date skssqq, Date skssqz) {
        BigDecimal totalJmamount = BigDecimal.ZERO;
        // Read back from the target, so the cap below uses the payable already computed for this
        // segment.
        BigDecimal currentpayable = targetObject.getBigDecimal("currentpayable");
        // This is the same value difference used in getCurrentPayable, read back from the values
        // written there, before registeretio is applied.
        BigDecimal originalAmount = BigDecimalUtil.subtractObject(targetObject.getBigDecimal("assertvalue"), targetObject.getBigDecimal("rentalvalue"));
        BigDecimal taxrate = targetObject.getBigDecimal("taxrate");
        BigDecimal taxratio = targetObject.getBigDecimal("taxratio");
        DynamicObjectCollection entryentity = targetObject.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection sourceJmEntity = sourceObject.getDynamicObjectCollection("entryentity");
        for (DynamicObject sourceJmObject : sourceJmEntity) {
            // These months are the numerator of each yearly proration below, which divides by a
            // fixed 12 rather than by the segment length.
            int minusMonths = getMinusMonths(sourceJmObject.getDate("start"), sourceJmObject.getDate("end"), skssqq, skssqz);
            // 无重叠月份或未填减免性质的记录不计
            DynamicObject entry = addReliefEntry(entryentity, sourceJmObject, originalAmount, minusMonths);
            if (entry == null) {
                continue;
            }
            DynamicObject taxdeduction = entry.getDynamicObject("jmcode");
            BigDecimal amount = entry.getBigDecimal("amount");
            BigDecimal jmamount = BigDecimal.ZERO;
            String deductiontype = taxdeduction.getString("deductiontype");
            // Types 1 and 2 are computed here only for non-monthly records. A monthly flag sends
            // even those types to the capped branch. A non-monthly record of a type other than 1,
            // 2 or 6 leaves zero.
            if (!sourceJmObject.getBoolean("monthly") && !"6".equals(deductiontype)) {
                if ("1".equals(deductiontype)) {
                    // For example, amount 800000, rate 0.012, ratio 0.7 and 3 months give 800000 x
                    // 0.012 x 0.7 x 3 / 12 = 1680.00.
                    jmamount = amount.multiply(taxrate).multiply(taxratio).multiply(new BigDecimal(minusMonths))
                            .divide(new BigDecimal(12), 2, BigDecimal.ROUND_HALF_UP);
                } else if ("2".equals(deductiontype)) {
                    jmamount = amount.multiply(sourceJmObject.getBigDecimal("ratio")).multiply(taxrate).multiply(taxratio)
                            .multiply(new BigDecimal(minusMonths)).divide(new BigDecimal(12), 2, BigDecimal.ROUND_HALF_UP);
                }
            } else {
                // 按月封顶
                jmamount = BigDecimalUtil.multiplyObject(sourceJmObject.getBigDecimal("monthlimit"), new BigDecimal(minusMonths), 2);
                // For example, a limit of 500 for 4 months gives 2000, which is cut to a payable
                // of 1500. The cap applies to each record on its own, so the summed total is not
                // capped here.
                jmamount = BigDecimalUtil.min(jmamount, currentpayable);
            }
            finishReliefEntry(entry, sourceJmObject, jmamount, minusMonths);
            totalJmamount = BigDecimalUtil.addObject(totalJmamount, jmamount);
        }
        targetObject.set("currentjmamount", totalJmamount);
    }
}
