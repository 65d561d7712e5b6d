/*
 * Builds candidate declaration items for one organization from tcret_tdzzssy_list records that
 * have billstatus C, sbbid 0 and the template type supplied by the subclass. It looks for a
 * monthly record covering the month before declaremonth. When declaremonth falls in January,
 * April, July or October, it also looks for a season record. Each hit adds one tcret_pbt_items
 * object carrying the subclass's tax type, the period dates and taxlimit month or season.
 * Subclasses supply only getTaxType and getTemplateType.
 */
package kd.taxc.tcret.business.declare.declareitem.service.impl;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.declare.declareitem.service.DeclareItemListService;

public abstract class AbstractTdzzsDeclareItemListServiceImpl implements DeclareItemListService {

    /**
     * These are the months in which a season declaration is also looked for; every other month
     * yields at most the monthly item.
     */
    private static final List<Integer> SEASON_MONTH = Lists.newArrayList(1, 4, 7, 10);

    @Override
    public DynamicObjectCollection queryList(Map<String, Object> customParams) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("tcret_pbt_items");
        // 申报日期
        Date declaremonth = DateUtils.stringToDate((String) customParams.get("declaremonth"));
        // 组织
        Long orgid = Long.parseLong((String)customParams.get("orgid"));
        QFilter orgFilter = new QFilter("org", "=", orgid);
        String taxoffice = (String)customParams.get("taxoffice");
        QFilter swjgFilter = null;
        // Without a tax office, no tax authority condition is built.
        if(StringUtils.isNotEmpty(taxoffice))
            swjgFilter = new QFilter("taxauthority", "=", Long.valueOf(taxoffice));

        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        QFilter sbbIdFilter = new QFilter("sbbid", "=", 0L);
        QFilter typeFilter = new QFilter("type", "=", getTemplateType());
        // 月份
        int month = DateUtils.getMonthOfDate(declaremonth);
        // 取上个月
        Date date = DateUtils.addMonth(declaremonth, -1);
        //取上个月月初到月末
        Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(date);
        Date lastDateOfMonth = DateUtils.getLastDateOfMonth(date);
        // A monthly record must start exactly on the first day of the previous month and end no
        // later than its last day; for an April declaration that month is March.
        QFilter monthDateFilter = new QFilter("skssqq", "=", firstDateOfMonth)
                .and("skssqz","<=",lastDateOfMonth);
        boolean monthExists = QueryServiceHelper.exists("tcret_tdzzssy_list", new QFilter[]{orgFilter, swjgFilter, statusFilter, monthDateFilter,sbbIdFilter,typeFilter});
        if(monthExists) {
            DynamicObject aqobject = new DynamicObject(dataEntityType);
            aqobject.set("taxtype", getTaxType());
            aqobject.set("skssqq", firstDateOfMonth);
            aqobject.set("skssqz", lastDateOfMonth);
            aqobject.set("taxlimit", "month");
            collection.add(aqobject);
        }
        // Example: an April declaremonth gives month 4. After the March check, a season record
        // starting at the season start derived from March is also looked for, and the resulting
        // item ends on March's last day.
        if(SEASON_MONTH.contains(month)) {
            Date firstDateOfSeason = DateUtils.getFirstDateOfSeason(date);
            QFilter taxlimitFilter = new QFilter("taxlimit", "=", "season");
            monthDateFilter = new QFilter("skssqq", "=", firstDateOfSeason);
            boolean seasonExists = QueryServiceHelper.exists("tcret_tdzzssy_list",
                    new QFilter[]{orgFilter, swjgFilter, statusFilter, monthDateFilter,sbbIdFilter,taxlimitFilter,typeFilter});
            if(seasonExists) {
                DynamicObject aqobject = new DynamicObject(dataEntityType);
                aqobject.set("taxtype", getTaxType());
                aqobject.set("skssqq", firstDateOfSeason);
                // The season item reuses the previous month's last day as its end date, so both
                // items share the same skssqz.
                aqobject.set("skssqz", lastDateOfMonth);
                aqobject.set("taxlimit", "season");
                collection.add(aqobject);
            }
        }
        return collection;
    }

    protected abstract String getTaxType();

    protected abstract String getTemplateType();

}
