/*
 * Builds the taxable-obligation list for the declaration date from three enabled tax-source bases
 * covering land, property by price and property by rent. Every source is limited to licensed orgs.
 * For each FcsTypeEnum value it checks the periodic time points that FcsUtils gives for the
 * declaration month, and then the fixed yearly points. Sources that pass the
 * TdsTaxSourceServiceHelper filters become TaxableListDto maps tagged as urban land use tax or
 * property tax. The combined list is deduplicated at the end.
 */
package kd.taxc.tcret.business.declare.declaretaxable.service.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.enums.TaxableListEnum;
import kd.taxc.bdtaxr.common.taxdeclare.dto.TaxableListDto;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.declare.declaretaxable.service.DeclareTaxableListService;
import kd.taxc.tcret.business.taxsource.TdsTaxSourceServiceHelper;
import kd.taxc.tcret.common.enums.FcsTypeEnum;
import kd.taxc.tcret.common.utils.FcsUtils;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;

public class FcsDeclareTaxableListServiceImpl implements DeclareTaxableListService {

    private static final String SZSSWJ = "SZSSWJ";
    /**
     * Fixed yearly points checked on every call whatever the month: yearbefore covers the
     * declaration year and yearafter the year before it.
     */
    private static final List<String> TAX_TIME_POINTS_LIST_BY_YEAR = Lists.newArrayList("yearbefore", "yearafter");

    @Override
    public List<Map<String, Object>> queryDeclareTaxableList(Map<Long, Boolean> licenseMap, Date declareDate) {
        // A null date returns an empty list before any query runs.
        if (declareDate == null) return new ArrayList<>();
        // Only orgs whose license check passed in licenseMap are queried.
        List<Long> orgList = PbtDeclareUtil.getLicenseCheckSuccessOrgList(licenseMap);
        QFilter orgQFilter = new QFilter("org", "in", orgList);
        QFilter q1 = new QFilter("enable", "=", "1");
        // The month number feeds both the choice of time points and the per-source filters.
        int month = DateUtils.getMonthOfDate(declareDate);
        DynamicObjectCollection tdsObjects = TdsTaxSourceServiceHelper.queryFcsTdsTaxSourceByFilter("tdm_tds_basic_info", new QFilter[]{orgQFilter, q1});
        DynamicObjectCollection fcscjObjects = TdsTaxSourceServiceHelper.queryFcsTdsTaxSourceByFilter("tdm_fcs_basic_info", new QFilter[]{orgQFilter, q1});
        DynamicObjectCollection fcsczObjects = TdsTaxSourceServiceHelper.queryFcsTdsTaxSourceByFilter("tdm_house_rental_info", new QFilter[]{orgQFilter, q1});
        List<Map<String, Object>> result = new ArrayList<>();
        // 根据申报月份获取本期的计税时间点
        List<String> taxTimePoints = FcsUtils.getTaxTimePoints(month);
        // Enum values other than the three handled here leave dynamicObjects null, and both loops
        // then skip them.
        for (FcsTypeEnum fcsTypeEnum : FcsTypeEnum.values()) {
            DynamicObjectCollection dynamicObjects = null;
            if (FcsTypeEnum.FCS_BY_PRICE == fcsTypeEnum) {
                dynamicObjects = fcscjObjects;
            } else if (FcsTypeEnum.FCS_BY_HIRE == fcsTypeEnum) {
                dynamicObjects = fcsczObjects;
            } else if (FcsTypeEnum.TDS == fcsTypeEnum) {
                dynamicObjects = tdsObjects;
            }
            for (String taxtimepoint : taxTimePoints) {
                // Stripping the suffixes turns a time point into its tax limit, for example
                // yearbefore becomes year.
                String taxlimit = taxtimepoint.replace("before", "").replace("after", "");
                // Derives the tax period for this time point and the declaration date; if either
                // bound comes back null, the time point is skipped.
                Map<String, Date> dateMap = PbtDeclareUtil.getDateMap(declareDate, taxlimit, taxtimepoint, 0);
                Date skssqq = dateMap.get("skssqq");
                Date skssqz = dateMap.get("skssqz");
                if (dynamicObjects != null && skssqq != null && skssqz != null){
                    List<DynamicObject> fcsTdsObjects = dynamicObjects.stream().filter(s -> {
                        // Whether a source counts in this period is decided entirely by the
                        // helper, using its type, time point, month and period bounds.
                        return TdsTaxSourceServiceHelper.filterFcsTdsObjects(s, fcsTypeEnum, taxtimepoint, month, skssqq, skssqz, null);
                    }).collect(Collectors.toList());
                    for (DynamicObject fcsTdsObject : fcsTdsObjects) {
                        TaxableListDto taxableListDto = new TaxableListDto();
                        // Land sources are tagged with the urban land use tax category, and both
                        // property types with the property tax category.
                        if (fcsTypeEnum == FcsTypeEnum.TDS) {
                            taxableListDto.setTaxcatetory(TaxableListEnum.CZTDSYS.getBaseTaxId());
                        } else {
                            taxableListDto.setTaxcatetory(TaxableListEnum.FCS.getBaseTaxId());
                        }
                        taxableListDto.setOrg(fcsTdsObject.getLong("org"));
                        taxableListDto.setTaxauthority(fcsTdsObject.getLong("taxauthority"));
                        taxableListDto.setSkssqq(skssqq);
                        taxableListDto.setSkssqz(skssqz);
                        taxableListDto.setMonth(declareDate);
                        result.add(taxableListDto.transformToMap());
                    }
                }
            }

            // A source already matched in the periodic pass can match again here, and
            // removeRepeatedResult collapses such duplicates.
            for (String taxtimepoint : TAX_TIME_POINTS_LIST_BY_YEAR) {
                Date skssqq = null;
                Date skssqz = null;
                if ("yearbefore".equals(taxtimepoint)) {
                    // For a declaration date in year Y, yearbefore spans the first to the last day
                    // of Y.
                    skssqq = DateUtils.getFirstDateOfYear(declareDate);
                    skssqz = DateUtils.getLastDateOfYear(declareDate);
                } else if ("yearafter".equals(taxtimepoint)) {
                    // yearafter steps back one year, so the same date in year Y gives the whole of
                    // year Y-1.
                    Date lastYear = DateUtils.addYear(declareDate, -1);
                    skssqq = DateUtils.getFirstDateOfYear(lastYear);
                    skssqz = DateUtils.getLastDateOfYear(lastYear);
                }
                if (dynamicObjects != null && skssqq != null && skssqz != null) {
                    // Effectively final copies are needed because the lambda cannot capture the
                    // reassigned skssqq and skssqz.
                    Date finalSkssqq = skssqq;
                    Date finalSkssqz = skssqz;
                    List<DynamicObject> fcsTdsObjectsByYear = dynamicObjects.stream().filter(s -> {
                        return TdsTaxSourceServiceHelper.filterFcsTdsObjectsByYear(s, fcsTypeEnum, taxtimepoint, null, month, finalSkssqq, finalSkssqz, null);
                    }).collect(Collectors.toList());
                    for (DynamicObject fcsTdsObject : fcsTdsObjectsByYear) {
                        TaxableListDto taxableListDto = new TaxableListDto();
                        if (fcsTypeEnum == FcsTypeEnum.TDS) {
                            taxableListDto.setTaxcatetory(TaxableListEnum.CZTDSYS.getBaseTaxId());
                        } else {
                            taxableListDto.setTaxcatetory(TaxableListEnum.FCS.getBaseTaxId());
                        }
                        taxableListDto.setOrg(fcsTdsObject.getLong("org"));
                        taxableListDto.setTaxauthority(fcsTdsObject.getLong("taxauthority"));
                        taxableListDto.setSkssqq(skssqq);
                        taxableListDto.setSkssqz(skssqz);
                        taxableListDto.setMonth(declareDate);
                        result.add(taxableListDto.transformToMap());
                    }
                }
            }
        }
        // Duplicates can also come from several sources of one org and authority sharing a
        // category and period.
        return removeRepeatedResult(result);
    }


    /**
     * Keeps the first map for each combination of org, tax authority, category, start and end, so
     * one org with two property-tax sources in the same period yields one row; the input order is
     * preserved.
     */
    private List<Map<String, Object>> removeRepeatedResult(List<Map<String, Object>> result) {
        List<Map<String, Object>> list = new ArrayList<>(result.size());
        Set<String> set = new HashSet<>(result.size());
        for (Map<String, Object> map : result) {
            String key = String.format("%d_%d_%d_%s_%s",
                    map.get("org"),
                    map.get("taxauthority"),
                    map.get("taxcatetory"),
                    DateUtils.format((Date) map.get("skssqq")),
                    DateUtils.format((Date) map.get("skssqz")));
            if (set.contains(key)) {
                continue;
            }
            list.add(map);
            set.add(key);
        }
        return list;
    }
}
