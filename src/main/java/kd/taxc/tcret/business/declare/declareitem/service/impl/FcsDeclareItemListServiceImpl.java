/*
 * Gathers declaration items for one organization from three enabled tax source tables, each bound
 * to one FcsTypeEnum value. For every enum value it tries the periodic time points that FcsUtils
 * returns for the declaration month, then the two yearly time points. It adds one tcret_pbt_items
 * object for each time point that at least one source row matches. queryFcsTdsDeclareItem returns
 * the items under itemObjects and the matching source rows, grouped by tax type, under
 * fcsTdsObjects; queryList keeps only the items.
 */
package kd.taxc.tcret.business.declare.declareitem.service.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.declare.declareitem.service.DeclareItemListService;
import kd.taxc.tcret.business.taxsource.TdsTaxSourceServiceHelper;
import kd.taxc.tcret.common.enums.FcsTypeEnum;
import kd.taxc.tcret.common.utils.FcsUtils;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;

public class FcsDeclareItemListServiceImpl implements DeclareItemListService {
    private static final String SZSSWJ = "SZSSWJ";

    /**
     * Yearly time points: yearbefore covers the year of declaremonth, and yearafter covers the
     * year before it.
     */
    private static final List<String> TAX_TIME_POINTS_LIST_BY_YEAR = Lists.newArrayList("yearbefore", "yearafter");

    @Override
    public DynamicObjectCollection queryList(Map<String, Object> customParams) {
        Map<String, Object> result = queryFcsTdsDeclareItem(customParams);
        DynamicObjectCollection objects = (DynamicObjectCollection) result.get("itemObjects");
        return objects;
    }

    public static Map<String, Object> queryFcsTdsDeclareItem(Map<String, Object> customParams) {
        Map<String, Object> result = new HashMap<>();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("tcret_pbt_items");
        // 组织
        Long orgid = Long.parseLong((String)Optional.ofNullable(customParams.get("orgid")).orElse("0"));
        // 核算组织
        Long accountorgid = (Long)customParams.get("accountorgid");

        QFilter q1 = new QFilter("org", "=", orgid);
        QFilter q2 = new QFilter("enable", "=", "1");
        String taxoffice = (String) customParams.get("taxoffice");
        QFilter q3 = null;
        if (taxoffice != null)
            q3 = new QFilter("taxauthority", "=", Long.valueOf(taxoffice));
        // 申报日期
        Date declaremonth = DateUtils.stringToDate((String) customParams.get("declaremonth"));
        // When stringToDate yields null, the result holds no itemObjects entry, so queryList
        // returns null.
        if (declaremonth == null)
            return result;
        // 月份
        int month = DateUtils.getMonthOfDate(declaremonth);

        // All three tables are queried once with the same org, enable and optional tax authority
        // filters, before any enum value is examined.
        DynamicObjectCollection tdsObjects = TdsTaxSourceServiceHelper.queryFcsTdsTaxSourceByFilter("tdm_tds_basic_info", new QFilter[]{q1, q2, q3});
        DynamicObjectCollection fcscjObjects = TdsTaxSourceServiceHelper.queryFcsTdsTaxSourceByFilter("tdm_fcs_basic_info", new QFilter[]{q1, q2, q3});
        DynamicObjectCollection fcsczObjects = TdsTaxSourceServiceHelper.queryFcsTdsTaxSourceByFilter("tdm_house_rental_info", new QFilter[]{q1, q2, q3});

        // 当前申报月份符合的税期类型
        List<String> taxTimePoints = FcsUtils.getTaxTimePoints(month);
        DynamicObjectCollection objects = new DynamicObjectCollection();
        Map<String,List<DynamicObject>> objectMap = new HashMap<>(16);
        // Every enum value gets an objectMap entry, even when nothing matches, in which case the
        // list is empty. Any value other than the three mapped ones keeps dynamicObjects null and
        // adds no items.
        for (FcsTypeEnum fcsTypeEnum : FcsTypeEnum.values()) {
            DynamicObjectCollection dynamicObjects = null;
            List<DynamicObject> list = new ArrayList<>();
            if (FcsTypeEnum.FCS_BY_PRICE == fcsTypeEnum){
                dynamicObjects = fcscjObjects;
            }else if (FcsTypeEnum.FCS_BY_HIRE == fcsTypeEnum){
                dynamicObjects = fcsczObjects;
            }else if (FcsTypeEnum.TDS == fcsTypeEnum){
                dynamicObjects = tdsObjects;
            }

            for (String taxtimepoint : taxTimePoints) {
                // Strips the before/after suffix to get the period kind stored on the item; for
                // example, "yearafter" becomes "year".
                String taxlimit = taxtimepoint.replace("before", "").replace("after", "");
                Map<String, Date> dateMap = PbtDeclareUtil.getDateMap(declaremonth, taxlimit, taxtimepoint, 0);
                // 当前申报月的税期起始时间
                Date skssqq = dateMap.get("skssqq");
                // 当前申报月的税期结束时间
                Date skssqz = dateMap.get("skssqz");
                // A time point for which getDateMap returns no start or end date is skipped.
                if (dynamicObjects != null && skssqq != null && skssqz != null) {
                    List<DynamicObject> fcsTdsObjects = dynamicObjects.stream().filter(s -> TdsTaxSourceServiceHelper.filterFcsTdsObjects(s,fcsTypeEnum, taxtimepoint, month, skssqq, skssqz,accountorgid)).collect(Collectors.toList());
                    // Only one item is added per time point, however many sources match. Every
                    // matching source goes into this type's list, so a source that matches two
                    // time points appears twice.
                    if (fcsTdsObjects.size() > 0) {
                        DynamicObject acObjects = new DynamicObject(dataEntityType);
                        acObjects.set("taxtype", fcsTypeEnum.getType());
                        acObjects.set("skssqq", skssqq);
                        acObjects.set("skssqz", skssqz);
                        acObjects.set("taxlimit", taxlimit);
                        objects.add(acObjects);
                        list.addAll(fcsTdsObjects);
                    }
                }
            }
            // 年度申报
            for (String taxtimepoint : TAX_TIME_POINTS_LIST_BY_YEAR){
                Date skssqq = null;
                Date skssqz = null;
                if ("yearbefore".equals(taxtimepoint)){
                    skssqq = DateUtils.getFirstDateOfYear(declaremonth);
                    skssqz = DateUtils.getLastDateOfYear(declaremonth);
                }else if ("yearafter".equals(taxtimepoint)){
                    // yearafter shifts declaremonth back one year and takes that whole calendar
                    // year.
                    Date lastYear = DateUtils.addYear(declaremonth, -1);
                    skssqq = DateUtils.getFirstDateOfYear(lastYear);
                    skssqz = DateUtils.getLastDateOfYear(lastYear);
                }
                if (dynamicObjects != null && skssqq != null && skssqz != null) {
                    Date finalSkssqq = skssqq;
                    Date finalSkssqz = skssqz;
                    // Unlike the periodic filter, the yearly filter also receives taxoffice.
                    List<DynamicObject> fcsTdsObjectsByYear = dynamicObjects.stream()
                            .filter(s -> TdsTaxSourceServiceHelper.filterFcsTdsObjectsByYear(s, fcsTypeEnum, taxtimepoint, taxoffice, month, finalSkssqq, finalSkssqz,accountorgid)).collect(Collectors.toList());
                    if (fcsTdsObjectsByYear.size() > 0){
                        DynamicObject acObjects = new DynamicObject(dataEntityType);
                        acObjects.set("taxtype", fcsTypeEnum.getType());
                        acObjects.set("skssqq", skssqq);
                        acObjects.set("skssqz", skssqz);
                        // taxlimit is fixed to year for both yearly time points, so the two yearly
                        // items differ only in their dates.
                        acObjects.set("taxlimit","year");
                        objects.add(acObjects);
                        list.addAll(fcsTdsObjectsByYear);
                    }
                }
            }
            // The list combines the periodic and yearly matches for this type and is keyed by its
            // type string.
            objectMap.put(fcsTypeEnum.getType(),list);
        }
        result.put("itemObjects", objects);
        result.put("fcsTdsObjects", objectMap);
        return result;
    }

}
