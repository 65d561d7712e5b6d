/*
 * Computes the value-based property tax accrual. setOtherValue copies property fields and the
 * payment limit from source to target and then builds the relief rows. getCurrentPayable chooses
 * the asset values and change details for the period and derives a tax basis prorated by months,
 * and from it the payable. setJmAmount reads assertvalue and rentalvalue, which getCurrentPayable
 * writes, and currentpayable from the target, so its results depend on those values having been
 * written first.
 */
package kd.taxc.tcret.formplugin.accrual.handler;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcret.common.enums.FcsTypeEnum;

/**
 * @Description 从价计征
 */
public class FcsPriceAccrualCalHandler extends AbstractFcsAccrualDraftCalHandler {


    @Override
    protected FcsTypeEnum getType() {
        return FcsTypeEnum.FCS_BY_PRICE;
    }

    @Override
    protected void setOtherValue(DynamicObject source, DynamicObject target, Long orgId, String type) {
        //首先在此处取申报期开始日期和结束日期
        Date skssqq = target.getDate("skssqq");
        Date skssqz = target.getDate("skssqz");
        // taxratio is copied here before setJmAmount runs, because it reads taxratio back from the
        // target.
        String fields = "taxpayer,number,name,fixassertnumber,fixassertunitcode,taxauthority,landnumber,detailaddr,buildingusage,acquiredate,changedate,changetype,area,taxratio";
        for (String field : fields.split(",")) {
            target.set(field, source.get(field));
        }
        // The source's taxpaylimit is stored under taxlimit.
        target.set("taxlimit", source.get("taxpaylimit"));
        setJmAmount(source, target, skssqq, skssqz);
    }


    @Override
    protected BigDecimal getCurrentPayable(BigDecimal taxRate, Date startdate, Date enddate, DynamicObject sourceObject, DynamicObject targetObject, DynamicObject entry, String tabKey, String cycle) {
        // Months in the period are counted inclusively, e.g. a quarter gives 3.
        int monthLength = DateUtils.getMonthDiff(enddate, startdate) + 1;
        BigDecimal assertValue = sourceObject.getBigDecimal("assertvalue");
        BigDecimal hireAssertValue = sourceObject.getBigDecimal("hireassertvalue");
        Date changeDate = sourceObject.getDate(FcsTypeEnum.FCS_BY_PRICE.getChangedateKey());
        String changeType = sourceObject.getString("changetype");
        // A change entry, when given, supplies the asset values in place of the source.
        if (entry != null) {
            assertValue = entry.getBigDecimal("bgassertvalue");
            hireAssertValue = entry.getBigDecimal("bghireassertvalue");
        }
        // The source change date is kept only if it lies within the period. Otherwise the entry's
        // change date and type are used, or both are cleared when there is no entry.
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
        BigDecimal taxRatio = (BigDecimal) sourceObject.get("taxratio");
        // If any of the three values is null, the payable is zero and taxbasis is left unset.
        if (null != assertValue && null != hireAssertValue && null != taxRatio) {
            // The basis is (original value − rental value) × ratio, prorated by months over 12,
            // e.g. (1,000,000 − 200,000) × 0.7 = 560,000; three months give 140,000.00, and ×
            // 0.012 gives 1,680.00.
            BigDecimal taxbasis = BigDecimalUtil.multiplyObject(BigDecimalUtil.subtractObject(assertValue, hireAssertValue), taxRatio, 2, BigDecimal.ROUND_HALF_UP);
            BigDecimal taxbasisft = BigDecimalUtil.divideObject(taxbasis.multiply(new BigDecimal(monthLength)), 12, 2);
            targetObject.set("taxbasis", taxbasisft);
            return BigDecimalUtil.multiplyObject(taxbasisft, taxRate, 2, BigDecimal.ROUND_HALF_UP);
        }
        return BigDecimal.ZERO;
    }

    /**
     * 从价计征减免金额
     */
    protected void setJmAmount(DynamicObject sourceObject, DynamicObject targetObject, Date skssqq, Date skssqz) {
        //设置减免金额
        BigDecimal totalJmamount = BigDecimal.ZERO;
        // currentpayable is the upper bound for monthly-cap relief below.
        BigDecimal currentpayable = targetObject.getBigDecimal("currentpayable");
        // This is the base for registration-ratio relief, and both values come from
        // getCurrentPayable.
        BigDecimal originalAmount = BigDecimalUtil.subtractObject(targetObject.getBigDecimal("assertvalue"), targetObject.getBigDecimal("rentalvalue"));
        DynamicObjectCollection entryentity = targetObject.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection sourceJmEntity = sourceObject.getDynamicObjectCollection("entryentity");
        for (DynamicObject sourceJmObject : sourceJmEntity) {
            Date start = sourceJmObject.getDate("start");
            Date end = sourceJmObject.getDate("end");
            int minusMonths = getMinusMonths(start, end, skssqq, skssqz);
            if (minusMonths > 0) {
                DynamicObject entry = entryentity.addNew();
                String registerule = sourceJmObject.getString("registerule");
                BigDecimal amount = sourceJmObject.getBigDecimal("entervalue");
                if ("1".equals(registerule) || "2".equals(registerule)) {
                    BigDecimal registeretio = sourceJmObject.getBigDecimal("registeretio");
                    amount = BigDecimalUtil.multiplyObject(originalAmount, registeretio, 2, 4);
                }
                entry.set("amount", amount);
                DynamicObject taxdeduction = sourceJmObject.getDynamicObject("taxdeduction");
                entry.set("jmcode", taxdeduction);
                BigDecimal jmamount = BigDecimal.ZERO;
                String deductiontype = taxdeduction.getString("deductiontype");
                BigDecimal taxrate = targetObject.getBigDecimal("taxrate");
                BigDecimal taxratio = targetObject.getBigDecimal("taxratio");
                boolean monthly = sourceJmObject.getBoolean("monthly");
                // Rows that are not monthly, of type 1 or 2, prorate the annual relief by covered
                // months over 12, e.g. 100,000 × 0.012 × 0.7 × 3 / 12 = 70.00. Other types leave
                // 0.
                if (!monthly && !"6".equals(deductiontype)) {
                    if ("1".equals(deductiontype)) {
                        jmamount = amount.multiply(taxrate).multiply(taxratio).multiply(new BigDecimal(minusMonths)).divide(new BigDecimal(12), 2, BigDecimal.ROUND_HALF_UP);
                    } else if ("2".equals(deductiontype)) {
                        // Type 2 also multiplies by the row's ratio.
                        jmamount = amount.multiply(sourceJmObject.getBigDecimal("ratio")).multiply(taxrate).multiply(taxratio).multiply(new BigDecimal(minusMonths)).divide(new BigDecimal(12), 2, BigDecimal.ROUND_HALF_UP);
                    }
                } else {//取月封顶值
                    // Monthly rows, and every type 6 row, use monthlimit × covered months capped
                    // at currentpayable, e.g. 100 × 3 = 300, capped to 250 when the payable is
                    // 250.
                    jmamount = BigDecimalUtil.multiplyObject(sourceJmObject.getBigDecimal("monthlimit"), new BigDecimal(minusMonths), 2);
                    jmamount = BigDecimalUtil.min(jmamount, currentpayable);
                }
                entry.set("jmamount", jmamount);
                totalJmamount = BigDecimalUtil.addObject(totalJmamount, jmamount);
                entry.set("start", sourceJmObject.get("start"));
                entry.set("end", sourceJmObject.get("end"));
                // This is the monthly average of the relief, e.g. 300.00 over 3 months gives
                // 100.00.
                BigDecimal yjmamount = BigDecimalUtil.divideObject(jmamount, minusMonths, 2);
                entry.set("yjmamount", yjmamount);
            }
        }
        targetObject.set("currentjmamount", totalJmamount);
    }


}
