/*
 * Decides whether a quarterly environment protection tax item is due in a declaration month. The
 * request supplies the org, office, month and the declaration being edited, and the quarter comes
 * from DateUtils.getSkssqzMap. Three existence checks then run in order and stop at the first hit:
 * pollutants through AirWaterSourceProvider, then solid-waste records, then noise records. At most
 * one tcret_pbt_items row is returned.
 */
package kd.taxc.tcret.business.declare.declareitem.service.impl;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.declare.declareitem.service.DeclareItemListService;
import kd.taxc.tcret.business.hbs.impl.AirWaterSourceProvider;
import kd.taxc.tcret.common.constant.SourceEntityConstant;
import kd.taxc.tcret.common.enums.TcretTaxTypeEnum;
import kd.taxc.tcret.common.utils.CommonUtils;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;
import kd.taxc.tcret.common.utils.QFilterUtils;

/**
 * 环境保护税申报项目（按季 hbsaq）。
 * <p>
 * Environment protection tax is declared each quarter, in the month after it. In January, April,
 * July and October the quarter just ended gives one item when it holds a source not yet taken by
 * another declaration:
 * <ul>
 * <li>an air or water pollutant of the org at the tax office, as AirWaterSourceProvider.exists
 * finds it (the filters the engine and the write-back use);</li>
 * <li>or a solid-waste or noise record of the org for a month of the quarter, with sbbid 0, empty
 * or the declaration being edited.</li>
 * </ul>
 */
public class HbsDeclareItemListServiceImpl implements DeclareItemListService {

    /**
     * The period kind, passed both to getSkssqzMap and as the item's tax limit.
     */
    private static final String SEASON = "season";

    @Override
    public DynamicObjectCollection queryList(Map<String, Object> customParams) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        // CommonUtils.toLong converts the loosely typed map values. An org of 0 is treated like a
        // missing one.
        Long orgid = CommonUtils.toLong(customParams.get("orgid"));
        Long taxoffice = CommonUtils.toLong(customParams.get("taxoffice"));
        Date declareDate = DateUtils.stringToDate((String) customParams.get("declaremonth"));
        // Pollutant sources are kept per tax office, so all three are needed.
        if (orgid == null || orgid == 0L || taxoffice == null || declareDate == null) {
            return collection;
        }
        Map<String, Date> skssqzMap = DateUtils.getSkssqzMap(declareDate, SEASON);
        // Only the first month of a quarter declares the quarter before it.
        if (skssqzMap == null) {
            return collection;
        }
        // Both bounds are cut to whole days. The month filter widens the end back to the last
        // moment of its day where it needs to.
        Date skssqq = DateUtils.trunc(skssqzMap.get("skssqq"));
        Date skssqz = DateUtils.trunc(skssqzMap.get("skssqz"));
        // A missing sbbid becomes 0, so only sources that no declaration has taken count.
        Long sbbid = CommonUtils.toLong(customParams.get("sbbid"));
        long ownSbbid = sbbid == null ? 0L : sbbid;

        // The || chain short-circuits, so the record queries run only when no pollutant source was
        // found. The order changes the cost, not the result.
        boolean exists = new AirWaterSourceProvider().exists(orgid, skssqq, skssqz, taxoffice, ownSbbid)
                || existsMonthRecord(SourceEntityConstant.ENTITY_HBS_GTFW, orgid, skssqq, skssqz, ownSbbid)
                || existsMonthRecord(SourceEntityConstant.ENTITY_HBS_ZS, orgid, skssqq, skssqz, ownSbbid);
        if (exists) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("tcret_pbt_items");
            // The item spans the quarter just ended, with tax limit "season".
            collection.add(PbtDeclareUtil.newDeclareItem(dataEntityType, TcretTaxTypeEnum.TAXTYPE_HBS_AQ.getTaxtype(),
                    skssqq, skssqz, SEASON));
        }
        return collection;
    }

    /**
     * Whether the monthly records of the entity (solid waste, noise) hold one of the org for a
     * month of the quarter that is unbound or bound to the declaration being edited.
     */
    private static boolean existsMonthRecord(String entity, Long orgid, Date skssqq, Date skssqz, long ownSbbid) {
        QFilter orgFilter = new QFilter("org", "=", orgid);
        // The range runs from the quarter's first day to the last moment of its last day, so a
        // record dated on the final day still counts.
        QFilter monthFilter = new QFilter("month", ">=", skssqq).and(new QFilter("month", "<=", DateUtils.getDayLast(skssqz)));
        QFilter sbbidFilter = QFilterUtils.freeOrOwnSbbidFilter(ownSbbid);
        // Only existence is checked, so the number of matching records does not matter.
        return QueryServiceHelper.exists(entity, new QFilter[]{orgFilter, monthFilter, sbbidFilter});
    }
}
