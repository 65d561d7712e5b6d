/*
 * Folds the deed-tax records open for declaration into at most one per-time item. The query
 * filters on org, optional tax office, free-or-own sbbid and end date. The loop then keeps the
 * earliest start and the latest end, so several records give one item covering their combined
 * span.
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
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.declare.declareitem.service.DeclareItemListService;
import kd.taxc.tcret.common.enums.TcretTaxTypeEnum;
import kd.taxc.tcret.common.utils.CommonUtils;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;
import kd.taxc.tcret.common.utils.QFilterUtils;

/**
 * 契税申报项目（qs）。
 * <p>
 * Deed tax is declared per time. The org's deed-tax records (tdm_qishui_dj) at the tax office
 * that no declaration has taken yet (sbbid 0 or empty), or that the declaration being edited
 * took, and whose tax period (startdate..enddate) ends on or before the declaration day give one
 * item, from the earliest start to the latest end, with tax limit "single".
 */
public class QsDeclareItemListServiceImpl implements DeclareItemListService {

    private static final String SOURCE_ENTITY = TcretTaxTypeEnum.TAXTYPE_QS.getSourceEntity();

    private static final String SINGLE = "single";

    @Override
    public DynamicObjectCollection queryList(Map<String, Object> customParams) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        Long orgid = CommonUtils.toLong(customParams.get("orgid"));
        Date declareDate = DateUtils.stringToDate((String) customParams.get("declaremonth"));
        // Org and month are required. Without either, an empty list is returned before any query
        // runs.
        if (orgid == null || orgid == 0L || declareDate == null) {
            return collection;
        }
        Long taxoffice = CommonUtils.toLong(customParams.get("taxoffice"));
        // The edited declaration's id is passed on as it is, null included, to
        // QFilterUtils.freeOrOwnSbbidFilter.
        Long sbbid = CommonUtils.toLong(customParams.get("sbbid"));

        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("org", "=", orgid));
        // A missing tax office puts no condition on it.
        if (taxoffice != null) {
            filters.add(new QFilter("taxauthority", "=", taxoffice));
        }
        filters.add(QFilterUtils.freeOrOwnSbbidFilter(sbbid));
        // The end date is compared with the last moment of the declaration day, so a record ending
        // on that day is included.
        filters.add(new QFilter("enddate", "<=", DateUtils.getDayLast(declareDate)));
        // Only the two dates are read. Row order does not matter because the loop keeps the
        // minimum and the maximum.
        DynamicObjectCollection records = QueryServiceHelper.query(SOURCE_ENTITY, "startdate,enddate",
                filters.toArray(new QFilter[0]));

        Date skssqq = null;
        Date skssqz = null;
        for (DynamicObject record : records) {
            Date start = record.getDate("startdate");
            Date end = record.getDate("enddate");
            // A record missing either date is skipped and does not widen the span. If every record
            // is skipped, no item is made.
            if (start == null || end == null) {
                continue;
            }
            // Example: records spanning days 3 to 10 and days 1 to 5 of a month give skssqq on day
            // 1 and skssqz on day 10.
            if (skssqq == null || start.compareTo(skssqq) < 0) {
                skssqq = start;
            }
            if (skssqz == null || end.compareTo(skssqz) > 0) {
                skssqz = end;
            }
        }
        // skssqq and skssqz are first set from the same record, so when one is non-null the other
        // is too.
        if (skssqq != null) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("tcret_pbt_items");
            // Both bounds are cut to whole days before they go onto the item.
            collection.add(PbtDeclareUtil.newDeclareItem(dataEntityType, TcretTaxTypeEnum.TAXTYPE_QS.getTaxtype(),
                    DateUtils.trunc(skssqq), DateUtils.trunc(skssqz), SINGLE));
        }
        return collection;
    }
}
