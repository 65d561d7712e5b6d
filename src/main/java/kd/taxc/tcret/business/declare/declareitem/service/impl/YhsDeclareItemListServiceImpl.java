/*
 * queryList checks its parameters once. It then asks addPerTimeItem for the single per-time item,
 * and addPerPeriodItem once for each entry of TaxConstant.TAX_LIMITS, so the per-time item, when
 * there is one, always comes first in the result. Both builders start from baseFilters, which
 * keeps the org, optional tax office, declare type and sbbid conditions the same for both kinds,
 * and each adds only its own date conditions. Nothing is kept between calls: every call queries
 * the source entity afresh and builds its rows through PbtDeclareUtil.newDeclareItem from metadata
 * looked up once per call.
 */
package kd.taxc.tcret.business.declare.declareitem.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.TaxConstant;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.declare.declareitem.service.DeclareItemListService;
import kd.taxc.tcret.common.enums.TcretTaxTypeEnum;
import kd.taxc.tcret.common.utils.CommonUtils;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;
import kd.taxc.tcret.common.utils.QFilterUtils;
import kd.taxc.tcret.common.utils.YhsUtils;

/**
 * 印花税申报项目：按次（yhsac）与按期（yhsaq）。
 * <p>
 * Items come from the stamp-duty sources (tcret_yhs_tax_source_info) of the org and tax office
 * that no declaration has taken yet, or that the declaration being edited took:
 * <ul>
 * <li>yhsac: one item covering every per-time source ending on or before the declaration day,
 * the same sources YhsacEngineServiceImpl copies; its period runs from the earliest start to the
 * latest end, with tax limit "single".</li>
 * <li>yhsaq: one item per period length (TaxConstant.TAX_LIMITS) whose period falls due in the
 * declaration month (DateUtils.getSkssqzMap) and has a per-period source for exactly that period.
 * A zero-declaring org also gets the item when no source exists but one of its stamp-duty cards
 * is valid for the period, so that it can declare zero; this holds only at its main tax office,
 * which its cards belong to.</li>
 * </ul>
 */
public class YhsDeclareItemListServiceImpl implements DeclareItemListService {

    /**
     * Both the per-time and the per-period queries read this one entity; only the declaretype
     * values below tell their sources apart.
     */
    private static final String SOURCE_ENTITY = TcretTaxTypeEnum.TAXTYPE_YHS_AC.getSourceEntity();

    private static final String ACSB = "acsb";

    /**
     * Also passed to YhsUtils.queryYhsEntity, so the zero-declare card lookup uses the same
     * per-period type as the source filter.
     */
    private static final String AQSB = "aqsb";

    /**
     * Tax limit stored on the per-time item, whose span is not one fixed period length.
     */
    private static final String SINGLE = "single";

    @Override
    public DynamicObjectCollection queryList(Map<String, Object> customParams) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        Long orgid = CommonUtils.toLong(customParams.get("orgid"));
        Date declareDate = DateUtils.stringToDate((String) customParams.get("declaremonth"));
        // An org id of 0 counts as missing. With no org, or a declaration month that cannot be
        // parsed, the result is an empty collection, never null.
        if (orgid == null || orgid == 0L || declareDate == null) {
            return collection;
        }
        // A missing tax office puts no condition on it.
        Long taxoffice = CommonUtils.toLong(customParams.get("taxoffice"));
        // Null when no declaration is being edited; it only feeds the sbbid filter in baseFilters.
        Long sbbid = CommonUtils.toLong(customParams.get("sbbid"));
        // Only the exact string "true" turns zero declaring on; a Boolean true in the map does not
        // equal that string.
        boolean zeroDeclare = "true".equals(customParams.get("zerodeclare"));
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("tcret_pbt_items");

        addPerTimeItem(collection, dataEntityType, orgid, taxoffice, sbbid, declareDate);
        // Each period length is checked on its own, so one declaration month can yield several
        // per-period items, one for each length that falls due in it.
        for (String taxLimit : TaxConstant.TAX_LIMITS) {
            addPerPeriodItem(collection, dataEntityType, orgid, taxoffice, sbbid, declareDate, taxLimit, zeroDeclare);
        }
        return collection;
    }

    /**
     * 按次申报项目
     */
    private void addPerTimeItem(DynamicObjectCollection collection, MainEntityType dataEntityType, Long orgid,
                                Long taxoffice, Long sbbid, Date declareDate) {
        List<QFilter> filters = baseFilters(orgid, taxoffice, sbbid, ACSB);
        // The cutoff is the last moment of the declaration day, so a source ending later that same
        // day is still included; a source ending after it waits for a later declaration.
        filters.add(new QFilter("skssqz", "<=", DateUtils.getDayLast(declareDate)));
        DynamicObjectCollection sources = QueryServiceHelper.query(SOURCE_ENTITY, "skssqq,skssqz",
                filters.toArray(new QFilter[0]));
        // The earliest start and the latest end are taken separately over all matching sources.
        // Sources that do not overlap still join into one item: a one-day source early in a month
        // and another near its end give a single item from the first day to the last.
        Date skssqq = null;
        Date skssqz = null;
        for (DynamicObject source : sources) {
            Date start = source.getDate("skssqq");
            Date end = source.getDate("skssqz");
            // Null dates are skipped rather than failing; a source with only one date still widens
            // the other bound.
            if (start != null && (skssqq == null || start.compareTo(skssqq) < 0)) {
                skssqq = start;
            }
            if (end != null && (skssqz == null || end.compareTo(skssqz) > 0)) {
                skssqz = end;
            }
        }
        // With no source, or with only null dates, a bound stays null and no per-time item is
        // added.
        if (skssqq != null && skssqz != null) {
            // The comparisons above use full timestamps; the bounds are truncated to whole days
            // only for the item itself.
            collection.add(PbtDeclareUtil.newDeclareItem(dataEntityType, TcretTaxTypeEnum.TAXTYPE_YHS_AC.getTaxtype(),
                    DateUtils.trunc(skssqq), DateUtils.trunc(skssqz), SINGLE));
        }
    }

    /**
     * 按期申报项目
     */
    private void addPerPeriodItem(DynamicObjectCollection collection, MainEntityType dataEntityType, Long orgid,
                                  Long taxoffice, Long sbbid, Date declareDate, String taxLimit, boolean zeroDeclare) {
        // Start and end of the period of this length that falls due in the declaration month,
        // under the keys skssqq and skssqz.
        Map<String, Date> skssqzMap = DateUtils.getSkssqzMap(declareDate, taxLimit);
        // No period of this length falls due in the declaration month.
        if (skssqzMap == null) {
            return;
        }
        // The day-truncated bounds serve both as the item's period and as the days for the sameDay
        // filters, so stored sources that carry a time of day still match.
        Date skssqq = DateUtils.trunc(skssqzMap.get("skssqq"));
        Date skssqz = DateUtils.trunc(skssqzMap.get("skssqz"));
        List<QFilter> filters = baseFilters(orgid, taxoffice, sbbid, AQSB);
        filters.add(sameDay("skssqq", skssqq));
        filters.add(sameDay("skssqz", skssqz));
        // Only whether some source matches matters here; no rows are read.
        boolean exists = QueryServiceHelper.exists(SOURCE_ENTITY, filters.toArray(new QFilter[0]));
        // The source check runs first; the card lookup runs only when it finds nothing, zero
        // declaring is on and the office is the org's main one.
        if (!exists && zeroDeclare && isMainTaxOffice(orgid, taxoffice)) {
            exists = EmptyCheckUtils.isNotEmpty(YhsUtils.queryYhsEntity(orgid, skssqq, skssqz, AQSB));
        }
        if (exists) {
            // The item takes the loop's period length as its tax limit, unlike the fixed single of
            // the per-time item.
            collection.add(PbtDeclareUtil.newDeclareItem(dataEntityType, TcretTaxTypeEnum.TAXTYPE_YHS_AQ.getTaxtype(), skssqq, skssqz,
                    taxLimit));
        }
    }

    /**
     * Org, tax office and declare type, and the sources not yet taken by a declaration (sbbid 0 or
     * empty) or taken by the declaration being edited.
     */
    private List<QFilter> baseFilters(Long orgid, Long taxoffice, Long sbbid, String declareType) {
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("org", "=", orgid));
        if (taxoffice != null) {
            filters.add(new QFilter("taxoffice", "=", taxoffice));
        }
        filters.add(new QFilter("declaretype", "=", declareType));
        // Keeps sources taken by another declaration out of both kinds of item.
        filters.add(QFilterUtils.freeOrOwnSbbidFilter(sbbid));
        return filters;
    }

    private boolean isMainTaxOffice(Long orgid, Long taxoffice) {
        // No tax office counts as the main one. Otherwise the ids are compared as strings with the
        // org's office from PbtDeclareUtil.queryTaxOffice, so a null result there means not the
        // main office.
        return taxoffice == null || String.valueOf(taxoffice).equals(PbtDeclareUtil.queryTaxOffice(String.valueOf(orgid)));
    }

    /**
     * Matches any time on the given day.
     */
    private static QFilter sameDay(String field, Date day) {
        // Range from the first to the last moment of the day, so a stored value at any hour of
        // that day matches, where equality with the truncated date would miss it.
        return new QFilter(field, ">=", DateUtils.getDayFirst(day)).and(new QFilter(field, "<=", DateUtils.getDayLast(day)));
    }
}
