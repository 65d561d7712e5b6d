/*
 * queryList loads the org's free or own collections once, selecting only their two period dates,
 * then makes two passes over that list. The first pass adds an item for each length in
 * TAX_TYPE_BY_LIMIT whose due period has an exactly matching collection. The second merges the
 * remaining collections that end by the declaration day into one per-time item.
 * DateUtils.getTaxLimit2 keeps whole-period collections out of the second pass, so no collection
 * feeds both kinds. Nothing is kept between calls beyond the constant map.
 */
package kd.taxc.tcret.business.declare.declareitem.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.declare.declareitem.service.DeclareItemListService;
import kd.taxc.tcret.common.enums.TcretTaxTypeEnum;
import kd.taxc.tcret.common.utils.CommonUtils;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;
import kd.taxc.tcret.common.utils.QFilterUtils;

/**
 * 资源税申报项目：按月（zysay）、按季（zysaj）、按次（zysac）。
 * <p>
 * Items come from the resource-tax collections (tcret_zys_collect) of the org and tax office that
 * no declaration has taken yet (sbbid 0 or empty), or that the declaration being edited took. A
 * collection whose period is a whole calendar month or quarter (or longer period) is per period;
 * any other period, such as the single day of a per-time ("count") collection, is per time.
 * <ul>
 * <li>zysay / zysaj: one item when the month or quarter due in the declaration month
 * (DateUtils.getSkssqzMap) has a collection for exactly that period.</li>
 * <li>zysac: one item covering every per-time collection ending on or before the declaration day,
 * from the earliest start to the latest end, with tax limit "single".</li>
 * </ul>
 */
public class ZysDeclareItemListServiceImpl implements DeclareItemListService {

    /**
     * One entity serves all three item kinds, and the query has no declare-type condition, so only
     * the shape of a period tells per-time collections from per-period ones.
     */
    private static final String SOURCE_ENTITY = TcretTaxTypeEnum.TAXTYPE_ZYS_AY.getSourceEntity();

    private static final String SINGLE = "single";

    /**
     * Period length -> item tax type, in item order.
     */
    private static final Map<String, String> TAX_TYPE_BY_LIMIT = new LinkedHashMap<>(4);

    static {
        // Insertion order puts the month item before the quarter item in the result.
        TAX_TYPE_BY_LIMIT.put("month", TcretTaxTypeEnum.TAXTYPE_ZYS_AY.getTaxtype());
        TAX_TYPE_BY_LIMIT.put("season", TcretTaxTypeEnum.TAXTYPE_ZYS_AJ.getTaxtype());
    }

    @Override
    public DynamicObjectCollection queryList(Map<String, Object> customParams) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        Long orgid = CommonUtils.toLong(customParams.get("orgid"));
        Date declareDate = DateUtils.stringToDate((String) customParams.get("declaremonth"));
        // Org id 0 counts as missing; the result is then empty, not null.
        if (orgid == null || orgid == 0L || declareDate == null) {
            return collection;
        }
        Long taxoffice = CommonUtils.toLong(customParams.get("taxoffice"));
        // Null when no declaration is being edited; it only feeds the free-or-own sbbid filter.
        Long sbbid = CommonUtils.toLong(customParams.get("sbbid"));
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("tcret_pbt_items");

        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("org", "=", orgid));
        // A missing tax office puts no condition on it.
        if (taxoffice != null) {
            filters.add(new QFilter("taxoffice", "=", taxoffice));
        }
        filters.add(QFilterUtils.freeOrOwnSbbidFilter(sbbid));
        // One query serves both passes below, so only skssqq and skssqz are selected.
        DynamicObjectCollection collects = QueryServiceHelper.query(SOURCE_ENTITY, "skssqq,skssqz",
                filters.toArray(new QFilter[0]));

        // 按期：本月应申报的月度、季度所属期
        for (Map.Entry<String, String> limitEntry : TAX_TYPE_BY_LIMIT.entrySet()) {
            String taxLimit = limitEntry.getKey();
            Map<String, Date> skssqzMap = DateUtils.getSkssqzMap(declareDate, taxLimit);
            // Null means no period of this length falls due in the declaration month, so this
            // length adds no item.
            if (skssqzMap == null) {
                continue;
            }
            Date skssqq = DateUtils.trunc(skssqzMap.get("skssqq"));
            Date skssqz = DateUtils.trunc(skssqzMap.get("skssqz"));
            for (DynamicObject collect : collects) {
                // Dates are compared after truncation to the day, so a collection stored with a
                // time of day still matches the due period.
                if (skssqq.equals(DateUtils.trunc(collect.getDate("skssqq")))
                        && skssqz.equals(DateUtils.trunc(collect.getDate("skssqz")))) {
                    collection.add(PbtDeclareUtil.newDeclareItem(dataEntityType, limitEntry.getValue(), skssqq, skssqz, taxLimit));
                    // One matching collection is enough; the break keeps several collections of
                    // the same period from adding duplicate items.
                    break;
                }
            }
        }

        // 按次：申报日及之前结束的按次采集（所属期不是整月、整季等完整期间）
        Date lastMoment = DateUtils.getDayLast(declareDate);
        // Earliest start and latest end over the qualifying collections. Two one-day collections,
        // one early and one late in a month, give one item spanning both.
        Date skssqq = null;
        Date skssqz = null;
        for (DynamicObject collect : collects) {
            Date start = collect.getDate("skssqq");
            Date end = collect.getDate("skssqz");
            // A collection is skipped when either date is missing, when it ends after the last
            // moment of the declaration day, or when getTaxLimit2 recognises its span as a whole
            // period, which the first pass handles.
            if (start == null || end == null || end.compareTo(lastMoment) > 0
                    || DateUtils.getTaxLimit2(start, end) != null) {
                continue;
            }
            if (skssqq == null || start.compareTo(skssqq) < 0) {
                skssqq = start;
            }
            if (skssqz == null || end.compareTo(skssqz) > 0) {
                skssqz = end;
            }
        }
        // Both bounds are first set by the same qualifying collection, so checking skssqq alone is
        // enough.
        if (skssqq != null) {
            collection.add(PbtDeclareUtil.newDeclareItem(dataEntityType, TcretTaxTypeEnum.TAXTYPE_ZYS_AC.getTaxtype(),
                    DateUtils.trunc(skssqq), DateUtils.trunc(skssqz), SINGLE));
        }
        return collection;
    }
}
