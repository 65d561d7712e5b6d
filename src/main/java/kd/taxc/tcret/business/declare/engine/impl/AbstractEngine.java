/*
 * runByType drives one pass. queryData finds the due sources, initialObj turns each into unsaved
 * rows, addXgm appends relief rows computed over all of them, and a single SaveServiceHelper.save
 * writes everything. Relief is grouped across sources, so it can only run once every ordinary row
 * exists. The class keeps no state between calls; its protected static helpers compute relief
 * entries, month counts and actual periods for subclasses.
 */
package kd.taxc.tcret.business.declare.engine.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.org.OrgChangeRecordUtil;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.EntityMappingUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.taxsource.TdsTaxSourceServiceHelper;
import kd.taxc.tcret.common.constant.TcretAccrualConstant;
import kd.taxc.tcret.common.enums.FcsTypeEnum;
import kd.taxc.tcret.common.utils.CommonUtils;
import kd.taxc.tcret.common.utils.FcsUtils;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;
import kd.taxc.tcret.common.utils.TcretSystemParamUtil;

/**
 * 房产税（从价、从租）、城镇土地使用税申报引擎基类。
 * <p>
 * queryData picks the enabled sources (FcsTypeEnum.getSourceEntity) of the org and tax office
 * that make the declaration item due, by the same rules as the item list
 * (FcsDeclareItemListServiceImpl with TdsTaxSourceServiceHelper). initialObj turns one source into
 * declaration rows of the tax's editing summary entity (FcsTypeEnum.getEntityName + "_tp"): house
 * and land sources are bounded by their acquisition and change dates and split at their change
 * entries (bgentryentity), rental sources give one row for the period. addXgm appends the
 * small-scale relief rows (isxgm). The period rules and amounts follow the accrual handlers
 * (AbstractFcsAccrualDraftCalHandler and its subclasses), whose members cannot be called from here.
 * Subclasses supply the payable amount and the other fields of their tax.
 */
public abstract class AbstractEngine {

    /**
     * 税率表（房产税编码 007），归并项目 01 从价、02 从租
     */
    private static final String TAX_RATE_ENTITY = "tpo_tcret_taxrate";

    /**
     * Year items are tried at both yearly time points: the before point uses the declaration
     * month's own year, the after point the previous year.
     */
    private static final List<String> YEAR_TAX_TIME_POINTS = Arrays.asList(PbtDeclareUtil.YEARBEFORE, PbtDeclareUtil.YEARAFTER);

    /**
     * 本期应纳税额；may also set the basis fields of the target (taxbasis, currental, ...).
     *
     * @param taxRate      the rate of the period (0 for land-use tax, which uses its standard)
     * @param startdate    start of the segment
     * @param enddate      end of the segment
     * @param sourceObject the source record
     * @param targetObject the declaration row being built
     * @param entry        the change entry in force for the segment, or null
     * @param tabKey       the tax type code
     */
    protected abstract BigDecimal getCurrentPayable(BigDecimal taxRate, Date startdate, Date enddate,
                                                    DynamicObject sourceObject, DynamicObject targetObject,
                                                    DynamicObject entry, String tabKey);

    /**
     * 其他字段赋值（基础信息、缴款期限、减免税）。Runs after currentpayable and taxrate are set.
     */
    protected abstract void setOtherValue(DynamicObject taxorg, DynamicObject sourceObject, DynamicObject targetObject,
                                          Long orgId, String tabKey);

    /**
     * 查询申报项目对应的税源。
     * <p>
     * The model gives the org, the item's period (start and end date), the item's taxlimit, the
     * tax office, the declaration month and optionally an accounting org (custom "accountorg" or
     * "accountorgid", a Long; 0 means none). A source is due when, for one of the tax time points
     * of the declaration month whose period is the item's period, the item list's filter accepts
     * it. Without a declaration month or a taxlimit, every source in force during the period is
     * due.
     *
     * @return the full source records, in the order found
     */
    public DynamicObject[] queryData(EngineModel model, FcsTypeEnum type) {
        Long orgId = CommonUtils.toLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        // An unusable org or period gives an empty array rather than null, so callers can loop
        // without a check.
        if (type == null || orgId == null || skssqq == null || skssqz == null) {
            return new DynamicObject[0];
        }
        // Null when not given; sources of every tax office of the org then qualify.
        Long taxoffice = CommonUtils.toLong(model.getCustom().get("taxoffice"));
        Long accountOrgId = getAccountOrgId(model);
        // Accepts either a Date or its string form.
        Date declaremonth = toDate(model.getCustom().get("declaremonth"));
        String taxlimit = (String) model.getCustom().get("taxlimit");

        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("org", "=", orgId));
        // Disabled sources never make an item due.
        filters.add(new QFilter("enable", "=", "1"));
        if (taxoffice != null) {
            filters.add(new QFilter("taxauthority", "=", taxoffice));
        }
        String entityName = type.getSourceEntity();
        // 出租信息按租金分录逐行返回，同一税源可能出现多次
        DynamicObjectCollection rows = TdsTaxSourceServiceHelper.queryFcsTdsTaxSourceByFilter(entityName,
                filters.toArray(new QFilter[0]));
        // The LinkedHashSet keeps first-found order and drops the repeated ids of rental rows. A
        // row whose id is already accepted is not checked again, but the later rows of a rejected
        // id are still tested, so any one rent row of a source can make it due.
        Set<Object> ids = new LinkedHashSet<>(16);
        for (DynamicObject row : rows) {
            if (!ids.contains(row.get("id"))
                    && isDue(row, type, declaremonth, taxlimit, taxoffice, skssqq, skssqz, accountOrgId)) {
                ids.add(row.get("id"));
            }
        }
        if (ids.isEmpty()) {
            return new DynamicObject[0];
        }
        // Full records are loaded because later steps need their entry collections, such as
        // bgentryentity, which the flat query rows lack.
        return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entityName));
    }

    /**
     * 根据税源生成申报明细（未保存）。
     * <p>
     * House and land sources owe tax from the month after acquisition to the end of the month of
     * their change date, within the period; the span is split where a change entry takes effect
     * (in its own month when changeeffectcurrentmonth is true, else in the next month). A rental
     * source gives one row for the period. Rows whose payable is zero are dropped. Each row gets a
     * new id, taxrate (house tax), sourceid, org, sbbid (0 for a draft) and isxgm false, then the
     * fields of setOtherValue.
     *
     * @return the rows, or null when the source owes nothing in the period
     */
    public List<DynamicObject> initialObj(DynamicObject taxorg, DynamicObject sourceObject, FcsTypeEnum type,
                                          EngineModel model) {
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        // Returning null rather than an empty list means no rows; runByType skips it.
        if (type == null || sourceObject == null || skssqq == null || skssqz == null) {
            return null;
        }
        Long orgId = Long.valueOf(model.getOrgId());
        // Looked up once per source for the whole period, so every split segment shares the same
        // rate.
        BigDecimal taxRate = getTaxRate(type, skssqq, skssqz);
        // The editing entity of the tax; both the ordinary rows and the relief rows are created in
        // it.
        String entityName = EntityMappingUtils.getEntityName(OperationStatus.EDIT, type.getEntityName());
        List<DynamicObject> targets = new ArrayList<>(4);
        // Rental sources are not clipped by acquisition or change dates and are not split; any
        // detail of their rent is left to getCurrentPayable.
        if (FcsTypeEnum.FCS_BY_HIRE == type) {
            DynamicObject target = BusinessDataServiceHelper.newDynamicObject(entityName);
            target.set("skssqq", skssqq);
            target.set("skssqz", skssqz);
            // No change entry is passed. getCurrentPayable may fill basis fields on target even
            // when the row is then dropped.
            BigDecimal payable = getCurrentPayable(taxRate, skssqq, skssqz, sourceObject, target, null, type.getType());
            if (isZero(payable)) {
                return null;
            }
            target.set("currentpayable", payable);
            targets.add(target);
        } else {
            // 纳税义务开始：取得（占用）次月起
            Date acquiredate = sourceObject.getDate(type.getAcquiredateKey());
            if (acquiredate != null) {
                // A source acquired in mid-March starts on the first of April, so for a
                // January–June period its row starts in April.
                Date start = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(acquiredate, 1));
                if (start.compareTo(skssqq) > 0) {
                    skssqq = start;
                }
            }
            // 纳税义务终止：变更（注销）当月月末
            Date changedate = sourceObject.getDate(type.getChangedateKey());
            if (changedate != null) {
                // A change in mid-May ends the duty at the end of May, cutting a January–June
                // period there.
                Date end = DateUtils.getLastDateOfMonth2(changedate);
                if (end.compareTo(skssqz) < 0) {
                    skssqz = end;
                }
            }
            // An acquisition after the period or a change before it leaves an empty or reversed
            // span and no rows; equal bounds also count as empty.
            if (skssqq.compareTo(skssqz) >= 0) {
                return null;
            }
            targets.addAll(splitByBgEntryEntity(taxRate, skssqq, skssqz, type, sourceObject, entityName,
                    isChangeEffectCurrentMonth(model, orgId)));
        }
        if (targets.isEmpty()) {
            return null;
        }
        Long sbbid = getSbbid(model);
        // Ids are reserved in one batch sized to the rows, so row i takes ids[i].
        long[] ids = DBServiceHelper.genLongIds(entityName, targets.size());
        for (int i = 0; i < targets.size(); i++) {
            DynamicObject target = targets.get(i);
            target.set("id", ids[i]);
            // 城镇土地使用税按单位税额计算，不记税率
            if (FcsTypeEnum.TDS != type) {
                target.set("taxrate", taxRate);
            }
            // This runs before sourceid, org, sbbid and isxgm are set, so the engine's values win
            // over anything the subclass writes to those fields.
            setOtherValue(taxorg, sourceObject, target, orgId, type.getType());
            // Stores the source record itself as the reference.
            target.set("sourceid", sourceObject);
            target.set("org", orgId);
            target.set("sbbid", sbbid);
            // Marks an ordinary row, which addXgm groups; relief rows get true and are skipped
            // when grouping.
            target.set("isxgm", Boolean.FALSE);
        }
        return targets;
    }

    /**
     * 小型微利企业、小规模纳税人、个体工商户减征（六税两费）。
     * <p>
     * With a relief policy in the model (custom "reliefPolicy"), the ordinary rows are grouped by
     * org, number and period, and each group gets one relief row appended to dynamicObjects: isxgm
     * true, currentpayable 0, currentjmamount = (payable - relief already given) x 50 %, prorated
     * by ajustJmse when the org's change record asks for it, and one relief entry with the
     * deduction id itemMap[reliefPolicy]. Groups with nothing left to relieve get no row. Without
     * a policy nothing is added.
     */
    public void addXgm(EngineModel model, List<DynamicObject> dynamicObjects, FcsTypeEnum type, Map<String, Long> itemMap) {
        String reliefPolicy = (String) model.getCustom().get("reliefPolicy");
        // A blank policy means no relief; an empty row list or a missing type also returns with
        // the list unchanged.
        if (StringUtil.isBlank(reliefPolicy) || dynamicObjects == null || dynamicObjects.isEmpty() || type == null) {
            return;
        }
        // A missing map or an unknown policy leaves the relief entry without jmcode instead of
        // failing.
        Long deductionId = itemMap != null ? itemMap.get(reliefPolicy) : null;
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>(16);
        for (DynamicObject row : dynamicObjects) {
            // Relief rows already in the list are skipped, so a second call does not relieve them
            // again.
            if (row.getBoolean("isxgm")) {
                continue;
            }
            // Rows with the same org, number and period are relieved as one, so several rent rows
            // or repeated rows of one source make a single relief row.
            groups.computeIfAbsent(xgmKey(row), k -> new ArrayList<>(4)).add(row);
        }
        String entityName = EntityMappingUtils.getEntityName(OperationStatus.EDIT, type.getEntityName());
        Map<String, DynamicObject> changeRecordMap = new HashMap<>(8);
        List<DynamicObject> xgmList = new ArrayList<>(groups.size());
        for (List<DynamicObject> group : groups.values()) {
            // The first row supplies the period and the copied fields of the relief row.
            DynamicObject first = group.get(0);
            Date skssqq = first.getDate("skssqq");
            Date skssqz = first.getDate("skssqz");
            BigDecimal payable = BigDecimal.ZERO;
            BigDecimal relieved = BigDecimal.ZERO;
            for (DynamicObject row : group) {
                payable = BigDecimalUtil.addObject(payable, row.getBigDecimal("currentpayable"));
                relieved = BigDecimalUtil.addObject(relieved, row.getBigDecimal("currentjmamount"));
            }
            // Relief applies to what is left after existing reliefs. A payable of 1200 with 200
            // already relieved gives a base of 1000; a base of zero or less gets no row.
            BigDecimal base = BigDecimalUtil.subtractObject(payable, relieved);
            if (base.signum() <= 0) {
                continue;
            }
            // The standard reduction is the base times TcretAccrualConstant.RATE, rounded half up
            // to two places.
            BigDecimal jmhse = BigDecimalUtil.multiplyObject(base, TcretAccrualConstant.RATE, 2, BigDecimal.ROUND_HALF_UP);
            String periodKey = DateUtils.format(skssqq) + DateUtils.format(skssqz);
            // Change records are cached by period, so groups sharing a period load the record
            // once. A null result is cached too, because the check uses containsKey rather than
            // get.
            DynamicObject changeRecord = changeRecordMap.containsKey(periodKey) ? changeRecordMap.get(periodKey)
                    : OrgChangeRecordUtil.loadChangeRecord(model.getOrgId(), skssqq, skssqz);
            changeRecordMap.put(periodKey, changeRecord);
            // Without a change record the full reduction stands.
            if (changeRecord != null) {
                jmhse = PbtDeclareUtil.ajustJmse(reliefPolicy, changeRecord, skssqq, skssqz, jmhse);
            }
            // 减征额不超过减免后的应纳税额
            jmhse = BigDecimalUtil.min(jmhse, base);
            // ajustJmse can cut the relief to nothing, and such groups add no row.
            if (jmhse.signum() <= 0) {
                continue;
            }
            xgmList.add(newXgmRow(entityName, first, type, deductionId, base, jmhse));
        }
        if (!xgmList.isEmpty()) {
            // Ids for all relief rows are reserved in one batch once grouping is done.
            long[] ids = DBServiceHelper.genLongIds(entityName, xgmList.size());
            for (int i = 0; i < xgmList.size(); i++) {
                xgmList.get(i).set("id", ids[i]);
            }
            // Relief rows go at the end of the caller's list, after every ordinary row.
            dynamicObjects.addAll(xgmList);
        }
    }

    /**
     * Builds the rows of every due source of the given type, adds the small-scale relief rows
     * (addXgm) and saves everything in one call.
     */
    protected ApiResult runByType(EngineModel model, FcsTypeEnum type, Map<String, Long> itemMap) {
        DynamicObject[] sourceObjects = queryData(model, type);
        List<DynamicObject> dynamicObjects = new ArrayList<>();

        // The tax org record is read once and shared by the rows of every source.
        DynamicObject taxorg = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgId(Long.parseLong(model.getOrgId())).getData();
        for (DynamicObject sourceObject : sourceObjects) {
            List<DynamicObject> object = initialObj(taxorg, sourceObject, type, model);
            if (null != object) {
                dynamicObjects.addAll(object);
            }
        }
        // 在全部明细生成后计算小规模减征
        addXgm(model, dynamicObjects, type, itemMap);

        // One save call writes the ordinary and the relief rows together.
        SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
        // The data holds the rows just saved, relief rows included.
        return ApiResult.success(dynamicObjects);
    }

    /**
     * 实际所属期：按税源的缴款期限（month / season / halfyear / year）取包含明细所属期的完整期间，
     * written to sjssqq and sjssqz. Any other limit keeps the row's own period.
     */
    protected void setSjssq(DynamicObject targetObject, Date skssqq, Date skssqz, String taxpayLimit) {
        Date start = skssqq;
        Date end = skssqz;
        // When either bound is null, both are written back unchanged.
        if (skssqq != null && skssqz != null) {
            // Each limit widens the row to the whole periods containing its ends. With season, a
            // row of February–March gets January–March; with month, a row spanning several months
            // keeps all of them, from the first of the start month to the end of the end month.
            if (PbtDeclareUtil.MONTH.equals(taxpayLimit)) {
                start = DateUtils.getFirstDateOfMonth(skssqq);
                end = DateUtils.getLastDateOfMonth2(skssqz);
            } else if (PbtDeclareUtil.SEASON.equals(taxpayLimit)) {
                start = DateUtils.getFirstDateOfSeason(skssqq);
                end = DateUtils.getLastDateOfSeason2(skssqz);
            } else if (PbtDeclareUtil.HALF_YEAR.equals(taxpayLimit)) {
                start = DateUtils.getFirstDateOfHalfYear(skssqq);
                end = DateUtils.getLastDateOfHalfYear(skssqz);
            } else if (PbtDeclareUtil.YEAR.equals(taxpayLimit)) {
                start = DateUtils.getFirstDateOfYear(skssqq);
                end = DateUtils.getLastDateOfYear(skssqz);
            }
        }
        targetObject.set("sjssqq", start);
        targetObject.set("sjssqz", end);
    }

    /**
     * The relief row of a source relief record (house-tax entryentity: start, end, taxdeduction,
     * registerule, entervalue, registeretio): its amount is the entered value, or the original value
     * by the registered ratio for rules 1 and 2, and its code the record's deduction. Null when the
     * record has no months in the period or no deduction code.
     */
    protected static DynamicObject addReliefEntry(DynamicObjectCollection entryentity, DynamicObject record,
            BigDecimal originalAmount, int minusMonths) {
        DynamicObject taxdeduction = record.getDynamicObject("taxdeduction");
        // With no months in the period or no deduction code, no entry is added at all.
        if (minusMonths <= 0 || taxdeduction == null) {
            return null;
        }
        // The entry is added to the collection before its relief is known; finishReliefEntry
        // completes it.
        DynamicObject entry = entryentity.addNew();
        String registerule = record.getString("registerule");
        BigDecimal amount = record.getBigDecimal("entervalue");
        // Rules 1 and 2 replace the entered value with the original amount times the registered
        // ratio, so 50000 at 0.3 gives 15000.00; any other rule keeps entervalue.
        if ("1".equals(registerule) || "2".equals(registerule)) {
            amount = BigDecimalUtil.multiplyObject(originalAmount, record.getBigDecimal("registeretio"), 2, BigDecimal.ROUND_HALF_UP);
        }
        entry.set("amount", amount);
        entry.set("jmcode", taxdeduction);
        return entry;
    }

    /** Completes a relief row with its relief, the record's dates and the relief per month. */
    protected static void finishReliefEntry(DynamicObject entry, DynamicObject record, BigDecimal jmamount, int minusMonths) {
        entry.set("jmamount", jmamount);
        entry.set("start", record.get("start"));
        entry.set("end", record.get("end"));
        // Relief per month over the months counted, to two places: 300 over 4 months gives 75.00.
        // minusMonths is above zero whenever addReliefEntry returned an entry.
        entry.set("yjmamount", BigDecimalUtil.divideObject(jmamount, minusMonths, 2));
    }

    /**
     * 实际业务月份：减免期间与所属期重叠的整月数（含首尾月，不计日），无重叠为 0。A null end is open.
     */
    protected static int getMinusMonths(Date start, Date end, Date skssqq, Date skssqz) {
        // A null start means relief from the start of the period.
        if (start == null) {
            start = skssqq;
        }
        // The dates are clamped to the overlap and the calendar months counted inclusively. Relief
        // from mid-March with no end, against a January–June period, counts March to June: 3 + 1 =
        // 4. Relief ending before the period gives a negative difference and so 0.
        Date overlapEnd = end != null && end.before(skssqz) ? end : skssqz;
        Date overlapStart = start.after(skssqq) ? start : skssqq;
        int monthsBetween = minusMonth(overlapEnd, overlapStart);
        return monthsBetween < 0 ? 0 : monthsBetween + 1;
    }

    /**
     * 月份之差：first minus second, by calendar month.
     */
    private static int minusMonth(Date startDate, Date endDate) {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        start.setTime(startDate);
        end.setTime(endDate);
        // Calendar months are counted from 0. February minus November of the year before: 1 - 10 =
        // -9, plus 12 for the year, gives 3.
        int result = start.get(Calendar.MONTH) - end.get(Calendar.MONTH);
        int month = (start.get(Calendar.YEAR) - end.get(Calendar.YEAR)) * 12;
        return month + result;
    }

    /**
     * Whether the flat source row makes the item due (see queryData).
     */
    private boolean isDue(DynamicObject row, FcsTypeEnum type, Date declaremonth, String taxlimit, Long taxoffice,
                          Date skssqq, Date skssqz, Long accountOrgId) {
        // Without a month or a taxlimit the source is matched on its period alone, through
        // isInForce.
        if (declaremonth == null || StringUtil.isBlank(taxlimit)) {
            return isInForce(row, type, skssqq, skssqz, accountOrgId);
        }
        // Month of the declaration, as the item-list filters expect it.
        int month = DateUtils.getMonthOfDate(declaremonth);
        if (PbtDeclareUtil.YEAR.equals(taxlimit)) {
            for (String taxtimepoint : YEAR_TAX_TIME_POINTS) {
                Date year = PbtDeclareUtil.YEARBEFORE.equals(taxtimepoint) ? declaremonth : DateUtils.addYear(declaremonth, -1);
                // A year item matches only when the engine's period is exactly the calendar year
                // of that time point.
                if (samePeriod(DateUtils.getFirstDateOfYear(year), DateUtils.getLastDateOfYear(year), skssqq, skssqz)
                        && TdsTaxSourceServiceHelper.filterFcsTdsObjectsByYear(row, type, taxtimepoint,
                        taxoffice == null ? null : String.valueOf(taxoffice), month, skssqq, skssqz, accountOrgId)) {
                    return true;
                }
            }
            return false;
        }
        // 未设置征期时间点的税源不参与按期申报
        if (StringUtil.isBlank(row.getString("taxtimepoint"))) {
            return false;
        }
        // A time point is its limit name with a before or after affix, so stripping the affix
        // keeps only the points of the item's own limit.
        for (String taxtimepoint : FcsUtils.getTaxTimePoints(month)) {
            if (!taxlimit.equals(taxtimepoint.replace("before", "").replace("after", ""))) {
                continue;
            }
            Map<String, Date> dateMap = PbtDeclareUtil.getDateMap(declaremonth, taxlimit, taxtimepoint, 0);
            // Both conditions are needed: the time point's period must equal the engine's period,
            // and the item-list filter must accept the row.
            if (samePeriod(dateMap.get("skssqq"), dateMap.get("skssqz"), skssqq, skssqz)
                    && TdsTaxSourceServiceHelper.filterFcsTdsObjects(row, type, taxtimepoint, month, skssqq, skssqz, accountOrgId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Acquired by the end of the period, not changed before its start, of the accounting org, and
     * (rental) not of the SZSSWJ collection item.
     */
    private boolean isInForce(DynamicObject row, FcsTypeEnum type, Date skssqq, Date skssqz, Long accountOrgId) {
        Date acquiredate = row.getDate(type.getAcquiredateKey());
        Date changedate = row.getDate(type.getChangedateKey());
        // The source overlaps the period if it was acquired by the last moment of the end day and
        // not changed before the start; a missing date leaves that side open.
        boolean inForce = (acquiredate == null || acquiredate.compareTo(DateUtils.getDayLast(skssqz)) <= 0)
                && (changedate == null || changedate.compareTo(skssqq) >= 0);
        if (FcsTypeEnum.FCS_BY_HIRE == type) {
            inForce = inForce && !"SZSSWJ".equals(row.getString("fcsapanage.number"));
        }
        if (accountOrgId != null) {
            // When an accounting org is given, only its sources count.
            inForce = inForce && accountOrgId.equals(row.getLong(type.getAccountOrg()));
        }
        return inForce;
    }

    private static boolean samePeriod(Date start1, Date end1, Date start2, Date end2) {
        // The dates are compared as formatted strings, so the time of day is ignored; a null first
        // period never matches.
        return start1 != null && end1 != null
                && DateUtils.format(start1).equals(DateUtils.format(start2))
                && DateUtils.format(end1).equals(DateUtils.format(end2));
    }

    /**
     * 根据变更分录拆分所属期：each boundary a change entry sets inside the span ends one segment and
     * starts the next; a segment uses the latest change in force at its start.
     */
    private List<DynamicObject> splitByBgEntryEntity(BigDecimal taxRate, Date skssqq, Date skssqz, FcsTypeEnum type,
                                                     DynamicObject sourceObject, String entityName, boolean dempce) {
        // Copied into a new list so that sorting and removal leave the source's own collection
        // untouched.
        List<DynamicObject> changes = new ArrayList<>(sourceObject.getDynamicObjectCollection("bgentryentity"));
        changes.removeIf(d -> d.getDate("bgdate") == null);
        // Entries without a date are dropped and the rest are taken in date order, which the
        // boundary pairs below rely on.
        changes.sort(Comparator.comparing(d -> d.getDate("bgdate")));

        // Keyed by the first day each change takes effect; insertion follows the date order, which
        // the lookup below relies on.
        Map<Date, DynamicObject> changeMap = new LinkedHashMap<>(8);
        List<Date> dates = new ArrayList<>(8);
        // dates holds start and end pairs: segment k runs from dates[2k] to dates[2k+1].
        dates.add(skssqq);
        for (DynamicObject change : changes) {
            Date bgdate = change.getDate("bgdate");
            Date end;
            Date start;
            // 变更影响当月：当月生效，否则次月生效
            if (dempce) {
                // A change in May that takes effect in its own month ends the old segment at the
                // end of April and starts the new one on the first of May; otherwise the cut is at
                // the end of May and the first of June.
                end = DateUtils.getLastDateOfMonth1(DateUtils.addMonth(bgdate, -1));
                start = DateUtils.getFirstDateOfMonth(bgdate);
            } else {
                end = DateUtils.getLastDateOfMonth1(bgdate);
                start = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(bgdate, 1));
            }
            // A cut is made only when it falls strictly inside the span and its start is new, so
            // two changes in one month add one cut. Changes outside the span still go into
            // changeMap.
            if (end.compareTo(skssqq) > 0 && start.compareTo(skssqz) < 0 && !dates.contains(start)) {
                dates.add(end);
                dates.add(start);
            }
            // A later change with the same effective start replaces the earlier one.
            changeMap.put(start, change);
        }
        // Closes the last pair, so the list always holds an even number of dates.
        dates.add(skssqz);

        List<DynamicObject> splitObjects = new ArrayList<>(dates.size() / 2);
        // A January–December span with one change taking effect on the first of July gives January
        // 1, end of June, July 1, end of December: two segments.
        for (int i = 0; i < dates.size(); i = i + 2) {
            Date startdate = dates.get(i);
            Date enddate = dates.get(i + 1);
            DynamicObject targetObject = BusinessDataServiceHelper.newDynamicObject(entityName);
            targetObject.set("skssqq", startdate);
            targetObject.set("skssqz", enddate);
            DynamicObject entry = null;
            for (Map.Entry<Date, DynamicObject> changeEntry : changeMap.entrySet()) {
                // Keeps the last change in effect on or before the segment start; changes before
                // the span apply to the first segment, and with none the entry stays null.
                if (changeEntry.getKey().compareTo(startdate) <= 0) {
                    entry = changeEntry.getValue();
                }
            }
            BigDecimal payable = getCurrentPayable(taxRate, startdate, enddate, sourceObject, targetObject, entry, type.getType());
            // Zero segments are dropped, so a source can yield fewer rows than segments.
            if (!isZero(payable)) {
                targetObject.set("currentpayable", payable);
                splitObjects.add(targetObject);
            }
        }
        return splitObjects;
    }

    /**
     * 房产税税率：有效期覆盖所属期的税率表（编码 007）中归并项目 01（从价）或 02（从租）的税率，
     * "1.2%" giving 0.012; 0 when none is found. Land-use tax has no rate.
     */
    private BigDecimal getTaxRate(FcsTypeEnum type, Date skssqq, Date skssqz) {
        if (FcsTypeEnum.TDS == type) {
            return BigDecimal.ZERO;
        }
        String mergeCode = FcsTypeEnum.FCS_BY_PRICE == type ? "01" : "02";
        QFilter numberFilter = new QFilter("number", "=", "007");
        QFilter startFilter = new QFilter("startdate", "<=", skssqq);
        // A rate with no end date counts as still valid.
        QFilter endFilter = new QFilter("enddate", "is null", null).or(new QFilter("enddate", ">=", skssqz));
        DynamicObject[] rates = BusinessDataServiceHelper.load(TAX_RATE_ENTITY, TcretAccrualConstant.ENTITY_TAX_RATE,
                new QFilter[]{numberFilter, startFilter, endFilter});
        if (rates == null) {
            return BigDecimal.ZERO;
        }
        // The first rate record with a row of the merge code is used; records without one are
        // skipped.
        for (DynamicObject rate : rates) {
            String ratio = null;
            for (DynamicObject row : rate.getDynamicObjectCollection("entryentity")) {
                if (mergeCode.equals(row.getString("mergecode"))) {
                    ratio = row.getString("taxrate");
                    break;
                }
            }
            if (StringUtil.isBlank(ratio)) {
                continue;
            }
            // The text before the percent sign is divided by 100 to 10 places, so "1.2%" gives
            // 0.012; text without a percent sign is read as a percentage too.
            String[] parts = ratio.split("%");
            if (parts.length >= 1 && StringUtil.isNotBlank(parts[0])) {
                return BigDecimalUtil.divideObject(parts[0].trim(), 100, 10);
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * The relief row of one group: the descriptive fields of its first row, no payable, the relief
     * as currentjmamount and one relief entry.
     */
    private DynamicObject newXgmRow(String entityName, DynamicObject first, FcsTypeEnum type, Long deductionId,
                                    BigDecimal base, BigDecimal jmhse) {
        DynamicObject xgm = BusinessDataServiceHelper.newDynamicObject(entityName);
        // Copied from the group's first row, so the relief row shows the same source, period and
        // identification.
        List<String> fields = new ArrayList<>(Arrays.asList("org", "sbbid", "sourceid", "number", "name", "taxlimit",
                "taxauthority", "skssqq", "skssqz", "sjssqq", "sjssqz", "unifiedsocialcode", "ownername"));
        // Land-use tax rows carry land level and standard in place of a rate.
        if (FcsTypeEnum.TDS == type) {
            fields.addAll(Arrays.asList("landlevel", "taxstandard"));
        } else {
            fields.add("taxrate");
        }
        for (String field : fields) {
            xgm.set(field, first.get(field));
        }
        xgm.set("isxgm", Boolean.TRUE);
        // A zero payable keeps the relief row from adding to the tax due.
        xgm.set("currentpayable", BigDecimal.ZERO);
        xgm.set("currentjmamount", jmhse);
        Date skssqq = first.getDate("skssqq");
        Date skssqz = first.getDate("skssqz");
        DynamicObject entry = xgm.getDynamicObjectCollection("entryentity").addNew();
        if (deductionId != null) {
            entry.set("jmcode", deductionId);
        }
        entry.set("amount", base);
        entry.set("jmamount", jmhse);
        entry.set("start", skssqq);
        entry.set("end", skssqz);
        // Divided by the month difference plus one, so both end months count.
        entry.set("yjmamount", BigDecimalUtil.divideObject(jmhse, DateUtils.getMonthDiff(skssqz, skssqq) + 1, 2));
        return xgm;
    }

    private static String xgmKey(DynamicObject row) {
        // Split segments have different periods, so they fall into different groups.
        return row.getString("org") + row.getString("number") + DateUtils.format(row.getDate("skssqq"))
                + DateUtils.format(row.getDate("skssqz"));
    }

    private static boolean isZero(BigDecimal amount) {
        // Null and any amount inside the epsilon band around zero both count as zero.
        return amount == null || (amount.compareTo(TcretAccrualConstant.MAX_EPSILON) <= 0
                && amount.compareTo(TcretAccrualConstant.MIN_EPSILON) >= 0);
    }

    /**
     * 变更影响当月：the model's changeeffectcurrentmonth, else the org's system parameter.
     */
    private static boolean isChangeEffectCurrentMonth(EngineModel model, Long orgId) {
        Object value = model.getCustom().get("changeeffectcurrentmonth");
        // A model value, even false, overrides the system parameter; both Boolean true and the
        // text true count as true.
        if (value == null) {
            value = TcretSystemParamUtil.getChangeEffectCurrentMonth(orgId);
        }
        return Boolean.TRUE.equals(value) || "true".equals(String.valueOf(value));
    }

    /**
     * 申报表 id；草稿计算时为 0。
     */
    private static Long getSbbid(EngineModel model) {
        Long sbbid = CommonUtils.toLong(model.getCustom().get("sbbid"));
        return sbbid == null ? 0L : sbbid;
    }

    private static Long getAccountOrgId(EngineModel model) {
        // accountorg is tried first. A 0 there stops the lookup, and then no accounting org
        // applies.
        Long accountOrgId = CommonUtils.toLong(model.getCustom().get("accountorg"));
        if (accountOrgId == null) {
            accountOrgId = CommonUtils.toLong(model.getCustom().get("accountorgid"));
        }
        return accountOrgId == null || accountOrgId == 0L ? null : accountOrgId;
    }


    private static Date toDate(Object value) {
        // A Date is returned as it is, other values are parsed from their string form, and null
        // stays null.
        if (value instanceof Date) {
            return (Date) value;
        }
        return value == null ? null : DateUtils.stringToDate(String.valueOf(value));
    }
}
