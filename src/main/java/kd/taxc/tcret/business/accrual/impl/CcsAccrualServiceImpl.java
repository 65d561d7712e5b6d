/*
 * Builds the vehicle and vessel tax accrual draft and fills its detail rows. doCalAccrualInfo
 * creates the draft through AccrualCalcDtoBuilder, and doCalcAccrualDetails then reads the org and
 * the period bounds skssqq and skssqz from that draft. It loads enabled, not-withheld vehicle and
 * ship tax source records that were registered by the period end and are either still open or
 * closed no earlier than the period start. It appends one row per group of tax item and unit tax
 * amount, vehicle rows before ship rows, and sets the draft's jtynsesum last from all rows.
 */
package kd.taxc.tcret.business.accrual.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.accrual.AccrualCalcDtoBuilder;
import kd.taxc.tcret.business.accrual.AccrualCalcService;
import kd.taxc.tcret.common.entity.AccrualCalcDto;
import kd.taxc.tcret.common.enums.CcsTypeEnum;

/**
 * 车船税 暂估计提实现类
 */
public class CcsAccrualServiceImpl implements AccrualCalcService {

    /**
     * Vehicle tax items whose base comes from the record's zbzl field; every other vehicle item
     * counts as one unit per vehicle.
     */
    private static final List<String> clzbzl = CcsTypeEnum.CCSCL.getJsyj();
    /**
     * Ship tax items whose base is hull length; every other ship item uses jdw.
     */
    private static final List<String> cbft = CcsTypeEnum.CCSCB.getJsyj();

    /**
     * Delegates to the shared builder, binding the draft to the tcret_ccs_accrual_draft entity.
     */
    @Override
    public DynamicObject doCalAccrualInfo(AccrualCalcDto accrualCalcDto){
        return AccrualCalcDtoBuilder.doInitAccrualObj(accrualCalcDto, "tcret_ccs_accrual_draft");
    }
    @Override
    public DynamicObjectCollection doCalcAccrualDetails(DynamicObject accrualDraftObj) {
        // New rows are appended to the draft's existing entry collection; rows already present are
        // not cleared here.
        DynamicObjectCollection detailList = accrualDraftObj.getDynamicObjectCollection("entryentity");
        long orgId = accrualDraftObj.getDynamicObject("org").getLong("id");
        Date skssqq = accrualDraftObj.getDate("skssqq");
        Date skssqz = accrualDraftObj.getDate("skssqz");
        // Vehicle records hold the organisation in org, and ship records hold it in orgfield, so
        // each load gets its own org filter.
        QFilter clOrgFilter = new QFilter("org", "=", orgId);
        QFilter cbOrgFilter = new QFilter("orgfield", "=", orgId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter sfdkdjFilter = new QFilter("withheld", "=", "0");
        // Keeps records registered on or before the period end that have no close date or closed
        // on or after the period start, meaning their active span overlaps the period.
        QFilter dateFilter = new QFilter("vehicleregdate", "<=", skssqz).and(new QFilter("closedate", "is null", null).or(new QFilter("closedate", ">=", skssqq)));
        QFilter dateCbFilter = new QFilter("ownershipdate", "<=", skssqz).and(new QFilter("closedate", "is null", null).or(new QFilter("closedate", ">=", skssqq)));
        // 车辆车船税信息，登记日期与申报期有交集
        DynamicObject[] tdmCarTaxFundInfos = BusinessDataServiceHelper.load("tdm_car_tax_fund_info", "vehicleregdate,closedate,itemcollection,dwse,zbzl,entryentity.ratio,entryentity.start,entryentity.end",
                new QFilter[]{clOrgFilter, enableFilter, sfdkdjFilter, dateFilter});
        // 按税目-单位税额分组
        Map<String, List<DynamicObject>> itemcollection = Arrays.stream(tdmCarTaxFundInfos).collect(Collectors.groupingBy(s -> s.getString("itemcollection") + "_" + s.getBigDecimal("dwse")));
        // Each group becomes one detail row, and its tax item and unit tax amount come from the
        // group's first record, which all members share through the grouping key.
        itemcollection.forEach((k, v) -> {
            DynamicObject detail = detailList.addNew();
            detail.set("taxitem", v.get(0).getString("itemcollection"));
            detail.set("hbssl", v.get(0).get("dwse"));
            BigDecimal jsyjSum = BigDecimal.ZERO;
            BigDecimal ynseSum = BigDecimal.ZERO;
            BigDecimal jmseSum = BigDecimal.ZERO;
            BigDecimal jtynseSum = BigDecimal.ZERO;
            for (DynamicObject object : v) {
                Date closedate = object.getDate("closedate");
                // The chargeable span ends at the period end or, when a close date exists, at the
                // earlier of the period end and one month before that close date.
                Date minEndDate = DateUtils.getMinDate(new Date[]{skssqz, closedate != null ? DateUtils.addMonth(closedate, -1) : null});
                // The span starts at the later of the period start and the registration date.
                Date maxStartDate = DateUtils.getMaxDate(new Date[]{skssqq, object.getDate("vehicleregdate")});
                int monthDiff = DateUtils.subtractDatesForMonth(minEndDate, maxStartDate);
                String tempKey = k.split("_")[0];
                // The key's part before the underscore is the tax item. For items in clzbzl the
                // base is zbzl at ten decimal places; otherwise it is 1.
                BigDecimal jsyjyz = clzbzl.contains(tempKey) ? object.getBigDecimal("zbzl").setScale(10, RoundingMode.HALF_UP) : BigDecimal.ONE;
                // The base is prorated by months held: the month difference plus one, over twelve.
                // With zbzl 10 and a difference of 5, the result is 10 × 6 / 12 = 5.
                BigDecimal jsyj = jsyjyz.multiply(BigDecimal.valueOf(monthDiff + 1)).divide(BigDecimal.valueOf(12L), 10, RoundingMode.HALF_UP);
                jsyjSum = jsyjSum.add(jsyj);
                // With the base 5 and a unit tax amount of 60, the payable amount is 300.
                BigDecimal ynse = jsyj.multiply(detail.getBigDecimal("hbssl"));
                ynseSum = ynseSum.add(ynse);
                // Only reduction entries whose range covers the whole period count (start on or
                // before the period start, end open or on or after the period end). Their ratios
                // are summed.
                BigDecimal reduce = object.getDynamicObjectCollection("entryentity").stream().filter((s) -> {
                    return s.getDate("start").compareTo(skssqq) <= 0 && (s.getDate("end") == null || s.getDate("end").compareTo(skssqz) >= 0);
                }).map((s) -> {
                    return s.getBigDecimal("ratio");
                }).reduce(BigDecimal.ZERO, BigDecimal::add);
                // The mode 4 is half-up rounding. With ynse 300 and ratios summing to 0.5, jmse is
                // 150.00 and the net amount added to jtynseSum is 150.
                BigDecimal jmse = ynse.multiply(reduce).setScale(2, 4);
                jmseSum = jmseSum.add(jmse);
                jtynseSum = jtynseSum.add(ynse.subtract(jmse));
            }
            detail.set("calsource", jsyjSum);
            detail.set("ynse", ynseSum);
            detail.set("jmse", jmseSum);
            detail.set("jtynse", jtynseSum);
        });
        // 船舶税信息，所有权登记日期与申报期有交集
        DynamicObject[] tdmShipTaxFundInfos = BusinessDataServiceHelper.load("tdm_ship_tax_fund_info", "ownershipdate,closedate,itemcollection,dwse,hulllength,jdw,entryentity.ratio,entryentity.start,entryentity.end",
                new QFilter[]{cbOrgFilter, enableFilter, sfdkdjFilter, dateCbFilter});
        // 按税目-单位税额分组
        Map<String, List<DynamicObject>> itemcollectionCb = Arrays.stream(tdmShipTaxFundInfos).collect(Collectors.groupingBy(s -> s.getString("itemcollection") + "_" + s.getBigDecimal("dwse")));
        // Mirrors the vehicle loop for ships, with the ownership registration date as the start.
        itemcollectionCb.forEach((k, v) -> {
            DynamicObject detail = detailList.addNew();
            // Ship item codes get a "cb" prefix so their rows stay distinct from vehicle rows in
            // the same collection.
            detail.set("taxitem", "cb" + v.get(0).getString("itemcollection"));
            detail.set("hbssl", v.get(0).get("dwse"));
            BigDecimal jsyjSum = BigDecimal.ZERO;
            BigDecimal ynseSum = BigDecimal.ZERO;
            BigDecimal jmseSum = BigDecimal.ZERO;
            BigDecimal jtynseSum = BigDecimal.ZERO;
            for (DynamicObject object : v) {
                Date closedate = object.getDate("closedate");
                Date minEndDate = DateUtils.getMinDate(new Date[]{skssqz, closedate != null ? DateUtils.addMonth(closedate, -1) : null});
                Date maxStartDate = DateUtils.getMaxDate(new Date[]{skssqq, object.getDate("ownershipdate")});
                int monthDiff = DateUtils.subtractDatesForMonth(minEndDate, maxStartDate);
                String tempKey = k.split("_")[0];
                // Unlike the vehicle base, this value is not rescaled before proration.
                BigDecimal jsyjyz = cbft.contains(tempKey) ? object.getBigDecimal("hulllength") : object.getBigDecimal("jdw");
                BigDecimal jsyj = jsyjyz.multiply(BigDecimal.valueOf(monthDiff + 1)).divide(BigDecimal.valueOf(12L), 10, RoundingMode.HALF_UP);
                jsyjSum = jsyjSum.add(jsyj);
                BigDecimal ynse = jsyj.multiply(detail.getBigDecimal("hbssl"));
                ynseSum = ynseSum.add(ynse);
                BigDecimal reduce = object.getDynamicObjectCollection("entryentity").stream().filter((s) -> {
                    return s.getDate("start").compareTo(skssqq) <= 0 && (s.getDate("end") == null || s.getDate("end").compareTo(skssqz) >= 0);
                }).map((s) -> {
                    return s.getBigDecimal("ratio");
                }).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal jmse = ynse.multiply(reduce).setScale(2, 4);
                jmseSum = jmseSum.add(jmse);
                jtynseSum = jtynseSum.add(ynse.subtract(jmse));
            }
            detail.set("calsource", jsyjSum);
            detail.set("ynse", ynseSum);
            detail.set("jmse", jmseSum);
            detail.set("jtynse", jtynseSum);
        });
        // Runs after both loops so that the draft total covers vehicle and ship rows alike.
        accrualDraftObj.set("jtynsesum",doSumJtynse(detailList));
        return detailList;
    }
}
