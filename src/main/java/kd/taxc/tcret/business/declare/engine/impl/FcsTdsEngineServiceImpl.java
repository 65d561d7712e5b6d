/*
 * Builds and saves declaration records of the TDS tax type from its tax source objects for one org
 * and period. runEngine fetches the tax org once, asks the inherited initialObj for the records of
 * each source, passes the collected list and itemMap to the inherited addXgm, then saves and
 * returns the list. getCurrentPayable writes area, tax basis, standard, level and change details
 * onto a target record and returns the payable prorated by months. setOtherValue copies base
 * fields, sets the payment deadline and builds relief entries, which read the area and standard
 * that getCurrentPayable writes.
 */
package kd.taxc.tcret.business.declare.engine.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxorg.TaxOrgUtil;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcret.business.declare.engine.EngineService;
import kd.taxc.tcret.common.enums.FcsTypeEnum;

/**
 * Supplies the TDS-specific payable and field logic to the shared engine flow in AbstractEngine.
 */
public class FcsTdsEngineServiceImpl extends AbstractEngine implements EngineService {

    public static final FcsTypeEnum TYPE = FcsTypeEnum.TDS;
    /**
     * Maps three relief policy keys to fixed ids; filled once in the static block and handed to
     * addXgm on every run.
     */
    private static final Map<String, Long> itemMap;


    @Override
    public ApiResult runEngine(EngineModel model) {

        DynamicObject[] sourceObjects = queryData(model, TYPE);
        List<DynamicObject> dynamicObjects = new ArrayList<>();

        String orgid = model.getOrgId();
        // The tax org is looked up once per run and shared by every record built below.
        DynamicObject taxorg = (DynamicObject) TaxcOrgDataServiceHelper.queryTaxcOrgByOrgId(Long.parseLong(orgid)).getData();
        for (DynamicObject sourceObject : sourceObjects) {
            List<DynamicObject> object = initialObj(taxorg, sourceObject, TYPE, model);
            // initialObj can return null for a source; such sources add nothing to the list.
            if (null != object) {
                dynamicObjects.addAll(object);
            }
        }

        // Runs after all sources are processed, so addXgm sees the complete list before the single
        // save below.
        addXgm(model, dynamicObjects, TYPE, itemMap);

        SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));

        return ApiResult.success(dynamicObjects);
    }

    /**
     * Returns landArea × taxStandard × months / 12 at scale 2; for example an area of 1200, a
     * standard of 5 and 3 months gives 1500.00.
     */
    @Override
    protected BigDecimal getCurrentPayable(BigDecimal taxRate, Date startdate, Date enddate, DynamicObject sourceObject, DynamicObject targetObject, DynamicObject entry, String tabKey) {
        //计算月数
        int monthLength = DateUtils.getMonthDiff(enddate, startdate) + 1;
        //计算土地面积和计税标准
        BigDecimal landArea = sourceObject.getBigDecimal("landarea");
        BigDecimal taxStandard = sourceObject.getBigDecimal("taxstandard");
        String landlevel = sourceObject.getString("level");
        Date changeDate = sourceObject.getDate(TYPE.getChangedateKey());
        String changeType = sourceObject.getString("changetype");
        // A change entry overrides the source's area, standard and level, so the figures below use
        // the changed values.
        if (entry != null) {
            landArea = entry.getBigDecimal("bglandarea");
            taxStandard = entry.getBigDecimal("bgtaxstandard");
            landlevel = entry.getString("bglevel");
        }
        // A source change date outside the period is not kept; the entry's change date and type
        // replace it, or both are cleared when there is no entry.
        if (changeDate == null || changeDate.compareTo(startdate) < 0 || changeDate.compareTo(enddate) > 0) {
            if (entry != null) {
                changeDate = entry.getDate("bgdate");
                changeType = entry.getString("bgtype");
            } else {
                changeDate = null;
                changeType = null;
            }
        }
        targetObject.set("occupylandarea", landArea);
        // Tax basis is the area prorated by months, at scale 2: an area of 1200 over 3 months
        // gives 300.00.
        BigDecimal taxBasis = BigDecimalUtil.divideObject(landArea.multiply(new BigDecimal(monthLength)), 12, 2);
        targetObject.set("taxbasis", taxBasis);
        targetObject.set("taxstandard", taxStandard);
        targetObject.set("landlevel", landlevel);
        targetObject.set("changedate", changeDate);
        targetObject.set("changetype", changeType);
        //计算本期应纳税额
        return BigDecimalUtil.divideObject(landArea.multiply(taxStandard).multiply(new BigDecimal(monthLength)), 12, 2);
    }

    /**
     * Fills descriptive fields, the payment deadline and relief entries on a target whose period
     * dates (skssqq/skssqz) are already set.
     */
    @Override
    protected void setOtherValue(DynamicObject taxorg, DynamicObject sourceObject, DynamicObject targetObject, Long orgId, String tabKey) {
        //计算月数
        Date skssqq = targetObject.getDate("skssqq");
        Date skssqz = targetObject.getDate("skssqz");
        int monthDiff = DateUtils.getMonthDiff(skssqz, skssqq);
        // 单据基础信息
        String fields = "accountorg,tdsapanage,taxpayertype,number,name,fixassertnumber,fixassertunitcode,parcelcode,landnature,landobtainway,landpurpose,taxauthority,detailaddr,obtaintime,price";
        // Each listed field is copied by the same name from source to target, with no conversion.
        for (String field : fields.split(",")) {
            targetObject.set(field, sourceObject.get(field));
        }
        targetObject.set("unifiedsocialcode", TaxOrgUtil.getUnifiedsocialcode(taxorg));
        targetObject.set("ownername", TaxOrgUtil.getTaxpayer(taxorg));

        //设置缴款期限
        String taxpayLimit = sourceObject.getString("taxtimelimit");
        // The deadline setting comes from the source's taxtimelimit and is also stored on the
        // target as taxlimit.
        setSjssq(targetObject, skssqq, skssqz, taxpayLimit);
        targetObject.set("taxlimit", taxpayLimit);

        //减免税信息
        setJmAmount(sourceObject, targetObject, skssqq, skssqz, monthDiff);
        return;
    }

    static {
        itemMap = new HashMap<>();
        itemMap.put("xgmnsr", 789806569586996224L);
        itemMap.put("gtgsh", 1381170168150931456L);
        itemMap.put("xxwlqy", 1381170168150932480L);
    }

    /**
     * Adds one target entry for each source relief row whose span yields a positive month count
     * for the period, and stores the total of their relief amounts as currentjmamount.
     */
    private void setJmAmount(DynamicObject sourceObject, DynamicObject targetObject, Date skssqq, Date skssqz, int monthDiff) {
        BigDecimal totalJmamount = BigDecimal.ZERO;
        // Read from the target, so it is the area that getCurrentPayable wrote, including any
        // change-entry override.
        BigDecimal originalAmount = targetObject.getBigDecimal("occupylandarea");
        DynamicObjectCollection entryentity = targetObject.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection sourceEntity = sourceObject.getDynamicObjectCollection("entryentity");
        for (DynamicObject object : sourceEntity) {
            Date start = object.getDate("start");
            Date end = object.getDate("end");
            // getMinusMonths compares the relief row's start/end with the period; a result of zero
            // or less skips the row.
            int minusMonths = getMinusMonths(start, end, skssqq, skssqz);

            if (minusMonths > 0) {
                DynamicObject entry = entryentity.addNew();
                String registerule = object.getString("registerule");
                BigDecimal amount = object.getBigDecimal("entervalue");
                // Rules "1" and "2" take the amount as area × registeretio at scale 2 instead of
                // the entered value; e.g. area 1000 with ratio 0.3 gives 300.00.
                if ("1".equals(registerule) || "2".equals(registerule)) {
                    BigDecimal registeretio = object.getBigDecimal("registeretio");
                    amount = BigDecimalUtil.multiplyObject(originalAmount, registeretio, 2, 4);
                }

                entry.set("amount", amount);
                DynamicObject taxdeduction = object.getDynamicObject("taxdeduction");
                entry.set("jmcode", taxdeduction);
                BigDecimal jmamount = BigDecimal.ZERO;
                String deductiontype = taxdeduction.getString("deductiontype");
                BigDecimal taxstandard = targetObject.getBigDecimal("taxstandard");
                // The divide uses scale 2 with rounding mode 4 (HALF_UP); amount 100, standard 5
                // and 6 months give 100 × 5 × 6 / 12 = 250.00, and type "2" multiplies by ratio as
                // well, so a ratio of 0.5 gives 125.00.
                if ("1".equals(deductiontype)) {//按照税额计算
                    jmamount = (amount.multiply(taxstandard)).multiply(new BigDecimal(minusMonths)).divide(new BigDecimal(12), 2, 4);
                } else if ("2".equals(deductiontype)) {//按照比例计算
                    jmamount = ((amount.multiply(object.getBigDecimal("ratio"))).multiply(taxstandard)).multiply(new BigDecimal(minusMonths)).divide(new BigDecimal(12), 2, 4);
                } else if ("6".equals(deductiontype)) {//按照每月固定税额计算
                    jmamount = BigDecimalUtil.multiplyObject(object.getBigDecimal("monthlimit"), new BigDecimal(minusMonths), 2);
                }
                entry.set("jmamount", jmamount);
                totalJmamount = BigDecimalUtil.addObject(totalJmamount, jmamount);
                entry.set("start", object.get("start"));
                entry.set("end", object.get("end"));
                // Per-month relief, e.g. 250.00 over 6 months gives 41.67.
                BigDecimal yjmamount = BigDecimalUtil.divideObject(jmamount, minusMonths, 2);
                entry.set("yjmamount", yjmamount);
            }
        }
        targetObject.set("currentjmamount", totalJmamount);
    }

}
