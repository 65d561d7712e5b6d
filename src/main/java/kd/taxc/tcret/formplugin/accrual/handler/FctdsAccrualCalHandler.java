/*
 * Fills land-use-tax accrual rows from a tax source, one target per segment. getCurrentPayable
 * writes the area, standard, level and change columns on the target and returns the segment's
 * payable. setOtherValue then copies the descriptive fields and the accrual limit, and builds the
 * relief entries from the values getCurrentPayable left on the target. The segment dates, the
 * optional change entry and getMinusMonths come from the base handler.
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
 * @Description 城镇土地使用税
 * Land use tax accrual rows, one per source and change segment. The formulas are those of the
 * declaration engine FcsTdsEngineServiceImpl: payable = area × tax standard × months / 12, a
 * change entry replacing area, standard and level, and relief types 1 (area), 2 (area × ratio)
 * and 6 (fixed monthly amount).
 */
public class FctdsAccrualCalHandler extends AbstractFcsAccrualDraftCalHandler {

    @Override
    protected FcsTypeEnum getType() {
        return FcsTypeEnum.TDS;
    }

    @Override
    protected void setOtherValue(DynamicObject source, DynamicObject target, Long orgId, String type) {
        // The segment dates were set on the target when it was split.
        Date skssqq = target.getDate(SKSSQQ);
        Date skssqz = target.getDate(SKSSQZ);
        // Copied by name, so each listed name must be a field on both the source and the target
        // entity.
        String fields = "accountorg,tdsapanage,taxpayertype,number,name,fixassertnumber,fixassertunitcode,parcelcode,landnature,landobtainway,landpurpose,taxauthority,detailaddr,obtaintime,price";
        for (String field : fields.split(",")) {
            target.set(field, source.get(field));
        }
        // The source's accrual limit is stored under the target's taxlimit key.
        target.set(TAX_LIMIT, source.get(TDS_TAX_LIMIT));
        // setJmAmount reads occupylandarea and taxstandard, which getCurrentPayable has set.
        setJmAmount(source, target, skssqq, skssqz);
    }

    @Override
    protected BigDecimal getCurrentPayable(BigDecimal taxRate, Date startdate, Date enddate, DynamicObject sourceObject,
                                           DynamicObject targetObject, DynamicObject entry, String type, String cycle) {
        // Inclusive month count. For example, January to March gives 3.
        int monthLength = DateUtils.getMonthDiff(enddate, startdate) + 1;
        // These are the source's own values; a change entry in effect for the segment replaces
        // them below.
        BigDecimal landArea = sourceObject.getBigDecimal(LAND_AREA_INFO);
        BigDecimal taxStandard = sourceObject.getBigDecimal(TAX_STANDARD);
        String landlevel = sourceObject.getString("level");
        Date changeDate = sourceObject.getDate(getType().getChangedateKey());
        String changeType = sourceObject.getString(CHANGE_TYPE);
        // A change entry in effect for this segment replaces area, tax standard and level, even
        // when its values are empty.
        if (entry != null) {
            landArea = entry.getBigDecimal("bglandarea");
            taxStandard = entry.getBigDecimal("bgtaxstandard");
            landlevel = entry.getString("bglevel");
        }
        // The source's change date is shown only when it falls inside the segment; otherwise the
        // entry's change date and type are shown, or none without an entry.
        if (changeDate == null || changeDate.compareTo(startdate) < 0 || changeDate.compareTo(enddate) > 0) {
            if (entry != null) {
                changeDate = entry.getDate("bgdate");
                changeType = entry.getString("bgtype");
            } else {
                changeDate = null;
                changeType = null;
            }
        }
        // Set before the null check, so the row shows these values even when its payable is zero.
        targetObject.set(LAND_AREA, landArea);
        targetObject.set(TAX_STANDARD, taxStandard);
        targetObject.set(LAND_LEVEL, landlevel);
        targetObject.set(CHANGE_DATE, changeDate);
        targetObject.set(CHANGE_TYPE, changeType);
        // Without an area or a standard there is nothing to tax; the zero payable drops the
        // segment.
        if (landArea == null || taxStandard == null) {
            return BigDecimal.ZERO;
        }
        // Taxable area prorated by months, 2 places. For example, 1200 m² over 3 months gives
        // 300.00, and at 6 per m² the tax is 1200 × 6 × 3 / 12 = 1800.00.
        BigDecimal monthCount = new BigDecimal(monthLength);
        targetObject.set(TAX_BASIS, BigDecimalUtil.divideObject(landArea.multiply(monthCount), 12, 2));
        return BigDecimalUtil.divideObject(landArea.multiply(taxStandard).multiply(monthCount), 12, 2);
    }

    /**
     * 土地使用税减免金额
     * One relief row per source relief record that overlaps the segment, summed into
     * currentjmamount. Registration rules 1 and 2 take the occupied area × registered ratio as the
     * relief area.
     */
    private void setJmAmount(DynamicObject sourceObject, DynamicObject targetObject, Date skssqq, Date skssqz) {
        BigDecimal totalJmamount = BigDecimal.ZERO;
        // This is the area set by getCurrentPayable, so a change entry's area is the base for the
        // relief.
        BigDecimal originalAmount = targetObject.getBigDecimal(LAND_AREA);
        // A missing standard counts as 0, so area and ratio reliefs then come to 0.
        BigDecimal taxstandard = BigDecimalUtil.toBigDecimal(targetObject.get(TAX_STANDARD));
        DynamicObjectCollection entryentity = targetObject.getDynamicObjectCollection(ENTRY_ENTITY);
        DynamicObjectCollection sourceEntity = sourceObject.getDynamicObjectCollection(ENTRY_ENTITY);
        for (DynamicObject object : sourceEntity) {
            Date start = object.getDate("start");
            Date end = object.getDate("end");
            // The months this relief record shares with the segment, as computed by
            // getMinusMonths.
            int minusMonths = getMinusMonths(start, end, skssqq, skssqz);
            // Records with no overlapping month add nothing, which also keeps the monthly
            // division below from dividing by zero.
            if (minusMonths <= 0) {
                continue;
            }
            // A relief row is added only for records with at least one overlapping month.
            DynamicObject entry = entryentity.addNew();
            String registerule = object.getString("registerule");
            BigDecimal amount = BigDecimalUtil.toBigDecimal(object.get("entervalue"));
            // Rules 1 and 2 replace the entered value with the occupied area × the registered
            // ratio, to 2 places. For example, 1200 × 0.25 = 300.00. Other rules use entervalue as
            // the relief area.
            if (REGIST_ALL.equals(registerule) || REGIST_RATIO.equals(registerule)) {
                amount = BigDecimalUtil.multiplyObject(originalAmount, object.getBigDecimal("registeretio"), 2, BigDecimal.ROUND_HALF_UP);
            }
            entry.set(AMOUNT, amount);
            DynamicObject taxdeduction = object.getDynamicObject("taxdeduction");
            entry.set("jmcode", taxdeduction);
            // A record without a deduction code still adds a row with its area, but its jmamount
            // stays 0.
            String deductiontype = taxdeduction == null ? null : taxdeduction.getString(DEDUCTIONTYPE);
            BigDecimal months = new BigDecimal(minusMonths);
            BigDecimal jmamount = BigDecimal.ZERO;
            if (DEDUCTIONTYPE_MS.equals(deductiontype)) {
                // 按面积：面积 × 税额标准 × 月数 / 12，例如 300 × 6 × 3 / 12 = 450.00
                jmamount = amount.multiply(taxstandard).multiply(months).divide(new BigDecimal(12), 2, BigDecimal.ROUND_HALF_UP);
            } else if (DEDUCTIONTYPE_JZ.equals(deductiontype)) {
                // 按比例：面积 × 减征比例 × 税额标准 × 月数 / 12
                jmamount = amount.multiply(BigDecimalUtil.toBigDecimal(object.get("ratio"))).multiply(taxstandard).multiply(months)
                        .divide(new BigDecimal(12), 2, BigDecimal.ROUND_HALF_UP);
            } else if (DEDUCTIONTYPE_OTHER.equals(deductiontype)) {
                // 按每月固定税额：月限额 × 月数
                jmamount = BigDecimalUtil.multiplyObject(object.get("monthlimit"), months, 2);
            }
            entry.set("jmamount", jmamount);
            totalJmamount = BigDecimalUtil.addObject(totalJmamount, jmamount);
            entry.set("start", object.get("start"));
            entry.set("end", object.get("end"));
            // The monthly relief, for example 450.00 / 3 = 150.00.
            entry.set("yjmamount", BigDecimalUtil.divideObject(jmamount, minusMonths, 2));
        }
        // The sum is set even when it is 0, so it replaces any earlier value on the target.
        targetObject.set(CURRENT_JMAMOUNT, totalJmamount);
    }
}
