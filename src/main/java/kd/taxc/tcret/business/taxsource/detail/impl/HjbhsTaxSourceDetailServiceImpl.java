/*
 * Builds the environmental-protection tax source detail for one declaration id as a map of entity
 * key to row maps. It first reads the taxpayer's org and its tax-main settings. It then reads the
 * air/water, solid-waste and noise detail rows, each turned into a plain map by setProperty. Last,
 * it looks up pollution base records using the numbers and ids gathered from those detail rows, so
 * that lookup has to run after the three detail queries. The filled map is logged as JSON and
 * returned.
 */
package kd.taxc.tcret.business.taxsource.detail.impl;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.YbnsrServiceHelper;
import kd.taxc.bdtaxr.common.helper.bd.admindivision.AdminDivisionDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.collections.CollectionUtils;

public class HjbhsTaxSourceDetailServiceImpl extends AbstractTaxSourceDetailServiceImpl {
    private static final Log logger = LogFactory.getLog(HjbhsTaxSourceDetailServiceImpl.class);

    private static final String TDM_POLLUTION_AIR_WATER = "tdm_pollution_air_water";
    private static final String TDM_SOLID_WASTE_INFO = "tdm_solid_waste_info";
    private static final String TDM_NOISE_INFO = "tdm_noise_info";
    private static final String POLLUTION_BASEDATA = "tcret_pollution_basedata";

    @Override
    protected void dealField(DynamicObject obj, Map<String, Object> temp, String fields) {

    }


    @Override
    public Map<String, List<Map<String, Object>>> queryTaxSourceDetailBySbbId(Long sbbId) {
        Map<String, List<Map<String, Object>>> map = new HashMap<>(8);
        // A null or zero id skips every query and returns an empty map.
        if (sbbId != null && sbbId != 0) {
            DynamicObject nsrxx = YbnsrServiceHelper.queryYbnsrWithId(String.valueOf(sbbId));
            if (nsrxx != null) {
                // The taxpayer record found for the id supplies the org whose tax-main settings
                // are added under taxmain. If no record is found, taxmain is left out but the
                // detail queries still run.
                Long orgid = nsrxx.getLong("org");
                queryTaxMain(orgid, map);
            }
            queryAirWaterInfoDetail(map, sbbId);
            querySolidInfoDetail(map, sbbId);
            queryNoiseInfoDetail(map, sbbId);
            // Must come after the three detail queries, because it reads their number and
            // sourcenumber values out of the map.
            queryPollutionBasedata(map);
            logger.info("环境保护税税源明细：" + SerializationUtils.toJsonString(map));
            return map;
        }
        return map;
    }

    /**
     * Adds a one-element list under taxmain. It holds four flags taken from the first hjbhsentity
     * row of the first tax-main record returned for the org. Nothing is added when the call fails,
     * returns no records, or the record has no hjbhsentity rows.
     */
    private void queryTaxMain(Long orgid, Map<String, List<Map<String, Object>>> map) {
        Map<String, Object> taxMainMap = new HashMap<>(16);
        String acsb = "";
        String cshygc = "";
        String cxwsjzclcs = "";
        String shljjzclcs = "";
        TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainHjbhsByOrgId(Collections.singletonList(orgid));
        if (taxResult.isSuccess() && !EmptyCheckUtils.isEmpty(taxResult.getData())) {
            DynamicObject taxMain = taxResult.getData()
                    .get(0);
            if (EmptyCheckUtils.isEmpty(taxMain.getDynamicObjectCollection("hjbhsentity"))) {
                return;
            }
            DynamicObject hjbhsentity = taxMain.getDynamicObjectCollection("hjbhsentity")
                    .get(0);
            taxMainMap.put("acsb", hjbhsentity.get("hjbhs_acsb"));
            taxMainMap.put("cshygc", hjbhsentity.get("hjbhs_cshygc"));
            taxMainMap.put("cxwsjzclcs", hjbhsentity.get("hjbhs_cxwsjzclcs"));
            taxMainMap.put("shljjzclcs", hjbhsentity.get("hjbhs_shljjzclcs"));
            List<Map<String, Object>> list = new ArrayList<>(16);
            list.add(taxMainMap);
            map.put("taxmain", list);
        }
    }

    /**
     * 查询污染源基础信息
     *
     * @param map
     */
    private void queryPollutionBasedata(Map<String, List<Map<String, Object>>> map) {
        // Returns when none of the earlier steps added anything. If only taxmain is present, it
        // goes on with empty id and number lists.
        if (map == null || map.isEmpty()) {
            return;
        }
        List<Object> sourceids = new ArrayList<>(16);
        List<Object> sourcenumbers = new ArrayList<>(16);
        // Air/water and solid-waste rows are matched to base records by their number field. Noise
        // rows are matched by the sourcenumber reference value, which is compared with the base
        // record id. For example, an air/water row numbered W1 and a noise row referring to id 42
        // give sourcenumbers [W1] and sourceids [42].
        List<Object> taxSourceNumberAirWater = map.get(TDM_POLLUTION_AIR_WATER) == null ? new ArrayList<>(0)
                : map.get(TDM_POLLUTION_AIR_WATER).stream()
                .map(e -> e.get("number"))
                .collect(Collectors.toList());
        List<Object> taxSourceNumberSolidWaste = map.get(TDM_SOLID_WASTE_INFO) == null ? new ArrayList<>(0)
                : map.get(TDM_SOLID_WASTE_INFO).stream()
                .map(e -> e.get("number"))
                .collect(Collectors.toList());
        List<Object> taxSourceIdNoise = map.get(TDM_NOISE_INFO) == null ? new ArrayList<>(0)
                : map.get(TDM_NOISE_INFO).stream()
                .map(e -> e.get("sourcenumber"))
                .collect(Collectors.toList());

        if (!CollectionUtils.isEmpty(taxSourceNumberAirWater)) {
            sourcenumbers.addAll(taxSourceNumberAirWater);
        }
        if (!CollectionUtils.isEmpty(taxSourceNumberSolidWaste)) {
            sourcenumbers.addAll(taxSourceNumberSolidWaste);
        }
        if (!CollectionUtils.isEmpty(taxSourceIdNoise)) {
            sourceids.addAll(taxSourceIdNoise);
        }
        // A base record is returned when its id is in sourceids or its number is in sourcenumbers.
        // Entry-level columns are selected under aliases that become the map keys in setProperty.
        DynamicObjectCollection collection = QueryServiceHelper.query(POLLUTION_BASEDATA, "pwxkznum.number as pwxkznum,scjyszx,sthjzgbm,number,pfknum,name,startdate,enddate,entryentity.wrwlb as wrwlb,entryentity.wrwlb.projectname as wrwlbprojectname,entryentity.wrwmc as wrwmc,entryentity.wrwmc.projectname as wrwmcprojectname,entryentity.zszm as zszm,entryentity.zszm.projectname as zszmprojectname,entryentity.wrwpfljsff as wrwpfljsff,entryentity.wrwpfljsff.projectname as wrwpfljsffprojectname", new QFilter[]{new QFilter("id", "in", sourceids).or(new QFilter("number", "in", sourcenumbers))});
        // When nothing matches, the tcret_pollution_basedata key is not added.
        if (CollectionUtils.isEmpty(collection)) {
            return;
        }
        List<Map<String, Object>> hbsData = new ArrayList<>(8);
        for (DynamicObject obj : collection) {
            Map<String, Object> temp = setProperty(obj);
            hbsData.add(temp);
        }
        map.put(POLLUTION_BASEDATA, hbsData);
    }

    /**
     * 查询废气、废水明细信息
     *
     * @param map
     * @param sbbId
     */
    private void queryAirWaterInfoDetail(Map<String, List<Map<String, Object>>> map, Long sbbId) {
        // Selects all air/water rows for the declaration, with referenced items flattened into
        // aliased columns such as wrwlbprojectname and jmxzdmhxmmcnumber.
        DynamicObjectCollection collection = QueryServiceHelper.query(TDM_POLLUTION_AIR_WATER, "number,month,name,wrwlb,wrwlb.projectname as wrwlbprojectname,swrzl,swrzl.projectname as swrzlprojectname,wrwmc,wrwmc.projectname as wrwmcprojectname,wrwmc.number as wrwmcnumber,wrwzszm,wrwzszm.projectname as wrwzszmprojectname,wrwpfljsff,wrwpfljsff.projectname as wrwpfljsffprojectname,emissions,scndz,yjndz,zgndz,wrwpfl,wrwdlz,wrwdls,jmxzdmhxmmc,jmxzdmhxmmc.number as jmxzdmhxmmcnumber,jmxzdmhxmmc.name as jmxzdmhxmmcname,jmxzdmhxmmc.policyname as jmxzdmhxmmcpolicyname,jmxzdmhxmmc.policycaluse as jmxzdmhxmmcpolicycaluse,dwse,ynse,jmse,bqyjse,bqybtse,jsjc,cwxs,pwxs,templatefrom,qcwrwdw,constructionarea,characteristiccoefficien", new QFilter[]{new QFilter("sbbid", QCP.equals, sbbId)});
        // With no rows, the key is not added to the map. That also means these rows contribute no
        // numbers to the base-data lookup.
        if (CollectionUtils.isEmpty(collection)) {
            return;
        }
        List<Map<String, Object>> hbsData = new ArrayList<>(8);
        for (DynamicObject obj : collection) {
            Map<String, Object> temp = setProperty(obj);
            // monthvalue holds the month number taken from the month date. It is added next to the
            // formatted date string that setProperty already stored under month.
            if (obj.getDate("month") != null) {
                temp.put("monthvalue", DateUtils.getMonthOfDate(obj.getDate("month")));
            }
            hbsData.add(temp);
        }
        map.put(TDM_POLLUTION_AIR_WATER, hbsData);
    }

    /**
     * 查询固体废物明细信息
     *
     * @param map
     * @param sbbId
     */
    private void querySolidInfoDetail(Map<String, List<Map<String, Object>>> map, Long sbbId) {
        // Same pattern as the air/water query: rows for the declaration, with the deduction item's
        // number, name and policy fields flattened into aliased columns.
        DynamicObjectCollection collection = QueryServiceHelper.query(TDM_SOLID_WASTE_INFO, "number,month,pfkname,wrwlb,wrwlb.projectname as wrwlbprojectname,wrwmc,wrwmc.name as wrwmcname,wrwzszm,wrwzszm.projectname as wrwzszmprojectname,bydtfwcsl,bygtfwccl,bygtfwczl,bygtfwzhlyl,wrwpfl,taxdeduction,taxdeduction.number as taxdeductionnumber,taxdeduction.name as taxdeductionname,taxdeduction.policyname as taxdeductionpolicyname,taxdeduction.policycaluse as taxdeductionpolicycaluse,dwse,ynse,jmse,bqyjse,bqybtse", new QFilter[]{new QFilter("sbbid", QCP.equals, sbbId)});
        if (CollectionUtils.isEmpty(collection)) {
            return;
        }
        List<Map<String, Object>> hbsData = new ArrayList<>(8);
        for (DynamicObject obj : collection) {
            Map<String, Object> temp = setProperty(obj);
            if (obj.getDate("month") != null) {
                temp.put("monthvalue", DateUtils.getMonthOfDate(obj.getDate("month")));
            }
            hbsData.add(temp);
        }
        map.put(TDM_SOLID_WASTE_INFO, hbsData);
    }

    /**
     * 查询噪声明细信息
     *
     * @param map
     * @param sbbId
     */
    private void queryNoiseInfoDetail(Map<String, List<Map<String, Object>>> map, Long sbbId) {
        // Noise rows carry entryentity columns, and sourcenumber is both selected as a raw
        // reference and expanded into number and name. queryPollutionBasedata later reads the raw
        // value.
        DynamicObjectCollection collection = QueryServiceHelper.query(TDM_NOISE_INFO, "sourcenumber,sourcenumber.number as number,sourcenumber.name as name,month,zyproduction,entryentity.zysd as zysd,entryentity.jcfbs as jcfbs,entryentity.cbfbs as cbfbs,entryentity.cbbzswt as cbbzswt,entryentity.cbbzswtrate as cbbzswtrate,entryentity.lcyszycb as lcyszycb,entryentity.lcyszycbrate as lcyszycbrate,entryentity.dwse as dwse,entryentity.jsyj as jsyj,entryentity.ynse as ynse,entryentity.bqyjse as bqyjse,entryentity.bqybtse as bqybtse", new QFilter[]{new QFilter("sbbid", QCP.equals, sbbId)});
        if (CollectionUtils.isEmpty(collection)) {
            return;
        }
        List<Map<String, Object>> hbsData = new ArrayList<>(8);
        for (DynamicObject obj : collection) {
            Map<String, Object> temp = setProperty(obj);
            if (obj.getDate("month") != null) {
                temp.put("monthvalue", DateUtils.getMonthOfDate(obj.getDate("month")));
            }
            hbsData.add(temp);
        }
        map.put(TDM_NOISE_INFO, hbsData);
    }

    /**
     * Copies every property of a query row into a map keyed by property name, which is the select
     * alias where one was given.
     */
    private Map<String, Object> setProperty(DynamicObject obj) {
        Map<String, Object> temp = new HashMap<>();
        DynamicObjectType dynamicObjectType = obj.getDynamicObjectType();
        DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
        for (IDataEntityProperty property : properties) {
            String key = property.getName();
            // A property whose declared type is Timestamp or a supertype of it is stored as the
            // string from DateUtils.format. Decimals are stored through toPlainString, so 1.2E+3
            // becomes "1200", and a null decimal stays null. Everything else is stored unchanged.
            if (property.getPropertyType().isAssignableFrom(Timestamp.class)) {
                temp.put(key, DateUtils.format(obj.getDate(key)));
            } else if (property.getPropertyType().isAssignableFrom(BigDecimal.class)) {
                temp.put(key, obj.getBigDecimal(key) != null ? obj.getBigDecimal(key).toPlainString() : null);
            } else {
                temp.put(key, obj.get(key));
            }
            // scjyszx holds an administrative-division id. Its path names are joined with "/" into
            // scjyszxname, so a path of ["A", "B"] becomes "A/B". This makes one service call for
            // each row that has this column, which only the base-data query selects.
            if ("scjyszx".equals(key)) {
                Long id = obj.getLong(key);
                TaxResult<Map> scjyszx = AdminDivisionDataServiceHelper.getPathNameByIds(Collections.singletonList(id));
                if (scjyszx != null && scjyszx.isSuccess() && scjyszx.getData() != null) {
                    List scjyszxList = (List) scjyszx.getData().get(id);
                    if (CollectionUtils.isNotEmpty(scjyszxList)) {
                        temp.put("scjyszxname", scjyszxList.stream().collect(Collectors.joining("/")));
                    }
                }
            }
        }
        return temp;
    }
}
